/*
 * Holds the render state of a small inspector cell and turns it into RemoteViews.
 * SmallWidgetDataBuilder fills the public fields along with the inherited color, alpha, image and
 * text-color fields, then buildRemoteViews draws the background, icon, three text lines and tap
 * action. With deviceTheme set, all background and text colouring is skipped so the layout's own
 * styling applies.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.widget2.WidgetIconHelper;

import forecast.ForecastCell;

import widget.RemoteViewUtils;

import yo.app.R;

public class SmallInspectorWidget extends ForecastCell {
    public String iconName;
    public int iconResource;
    public String temperatureText;
    public String windText;
    public String feelsLikeText;
    public PendingIntent clickIntent;
    public boolean showWeatherIcon;
    public boolean deviceTheme;

    public SmallInspectorWidget() {
        setLayoutId(R.layout.small_inspector_layout);
    }

    /**
     * A null text leaves the layout's existing text, but the colour is still applied; ORing
     * 0xff000000 makes it opaque, e.g. 0x336699 becomes 0xff336699.
     */
    private void setTextWithColor(RemoteViews views, int viewId, String text) {
        if (text != null) {
            views.setTextViewText(viewId, text);
        }

        if(!deviceTheme) {
            views.setTextColor(viewId, 0xff000000 | textColor);
        }
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        if(!deviceTheme) {
            // The background colour is cleared so that only the drawable, scaled to 0..255 alpha
            // and tinted with the opaque colour, shows.
            views.setInt(R.id.widget_background, "setBackgroundColor", 0);
            views.setImageViewResource(R.id.widget_background, imageResId);

            RemoteViewUtils.setImageAlpha(views, R.id.widget_background, (int) (alpha * 0xff));
            RemoteViewUtils.setColorFilter(views, R.id.widget_background, 0xff000000 | color);
        }
        // INVISIBLE instead of GONE keeps the icon's space so the text does not shift.
        views.setViewVisibility(R.id.weather_icon, showWeatherIcon ? View.VISIBLE : View.INVISIBLE);
        if (showWeatherIcon) {
            WidgetIconHelper.INSTANCE.setIconSet(views, R.id.weather_icon, iconName, iconResource);
        }
        setTextWithColor(views, R.id.temperature, temperatureText);
        setTextWithColor(views, R.id.top, windText);
        setTextWithColor(views, R.id.bottom, feelsLikeText);


        views.setOnClickPendingIntent(R.id.root, clickIntent);
        return views;
    }
}
