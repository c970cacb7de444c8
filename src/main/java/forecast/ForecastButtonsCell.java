/*
 * Builds the header cell of a forecast time bar from a fixed layout. It paints the cell
 * background, then lets an optional listener fill in the views, and shows the configuration view
 * only below API level 31.
 */
package forecast;

import android.os.Build;
import android.widget.RemoteViews;

import app.forecast.widget.RemoteViewsUpdater;
import widget.RemoteViewUtils;
import yo.app.R;

public class ForecastButtonsCell extends ForecastCell {
    private RemoteViewsUpdater listener;

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_buttons_cell_layout);
        applyBackground(views, false);
        if (listener != null) {
            listener.updateViews(views);
        }
        RemoteViewUtils.setVisibility(views, R.id.configuration, Build.VERSION.SDK_INT < 31);
        return views;
    }

    public void setListener(RemoteViewsUpdater listener) {
        this.listener = listener;
    }

    protected void applyBackground(RemoteViews views, boolean isDayColor) {
        if (hidden) {
            return;
        }
        int bg = R.id.cell_background;
        if (useImage) {
            float a = alpha;
            // In image mode the plain color is cleared to transparent and alpha 0..1 becomes
            // 0..255 (0.5 gives 127). The color is forced opaque, so the tint itself carries no
            // transparency.
            views.setInt(bg, "setBackgroundColor", 0x00000000);
            int ai = (int) (255 * a);
            RemoteViewUtils.setImageAlpha(views, bg, ai);
            int color = 0xff000000 | this.color;
            RemoteViewUtils.setColorFilter(views, bg, color);
            views.setImageViewResource(bg, imageResId);
        }
        else {
            RemoteViewUtils.setBackgroundColor(views, R.id.cell_container, color);
        }
    }
}
