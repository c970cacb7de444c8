/*
 * Renders one icon cell into RemoteViews: a time label, an optional description, an optional icon
 * from a named icon set and a tinted background image, with a click intent on the whole cell.
 * buildRemoteViews applies time, description and icon, then the background through applyCell,
 * which subclasses may override. On API 31+ the accent flags switch text and placeholder
 * backgrounds to the system accent or dynamic colors.
 */
package forecast;

import android.app.PendingIntent;
import android.os.Build;
import android.widget.RemoteViews;

import app.widget2.WidgetIconHelper;
import widget.RemoteViewUtils;
import yo.app.R;

public class IconCell extends ForecastCell {
    public int iconIndex;
    public CharSequence timeText;
    public Integer timeColor;
    public CharSequence descriptionText;
    public Integer descriptionColor;
    public String iconName;
    public PendingIntent clickIntent;
    public int iconResource;
    public boolean isPlaceholder = false;
    public boolean timeAccent = false;
    public boolean descriptionAccent = false;
    public boolean backgroundAccent = false;

    /**
     * A null description makes the text INVISIBLE, so it keeps its space. The accent color is
     * applied after the explicit color, so on API 31+ the accent wins.
     */
    private void applyDescription(RemoteViews remoteViews) {
        if (descriptionText != null) {
            remoteViews.setTextViewText(R.id.t, descriptionText);
            Integer num = descriptionColor;
            if (num != null) {
                remoteViews.setTextColor(R.id.t, num.intValue());
            }
            if (descriptionAccent) {
                if (Build.VERSION.SDK_INT >= 31) {
                    remoteViews.setColorAttr(R.id.t, "setTextColor", android.R.attr.colorAccent);
                }
            }
            remoteViews.setViewVisibility(R.id.t, 0);
        }
        else {
            remoteViews.setViewVisibility(R.id.t, 4);
        }
    }

    private void applyTime(RemoteViews remoteViews) {
        // Only an empty string hides the time as GONE; null leaves the view visible.
        remoteViews.setViewVisibility(R.id.time, !"".equals(timeText) ? 0 : 8);
        remoteViews.setTextViewText(R.id.time, timeText);
        Integer num = timeColor;
        if (num != null) {
            remoteViews.setTextColor(R.id.time, num.intValue());
        }
        if (timeAccent) {
            if (Build.VERSION.SDK_INT >= 31) {
                remoteViews.setColorAttr(R.id.time, "setTextColor", android.R.attr.colorAccent);
            }
        }
    }

    private void applyIcon(RemoteViews remoteViews) {
        boolean hasIcon;
        // An iconIndex of 0 or less means no icon; the view becomes INVISIBLE rather than GONE, so
        // it keeps its space.
        if (iconIndex > 0) {
            hasIcon = true;
        }
        else {
            hasIcon = false;
        }
        remoteViews.setViewVisibility(R.id.i, hasIcon ? 0 : 4);
        if (hasIcon) {
            WidgetIconHelper.INSTANCE.setIconSet(remoteViews, R.id.i, iconName, iconIndex);
        }
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        applyTime(remoteViews);
        applyDescription(remoteViews);
        applyIcon(remoteViews);
        applyCell(remoteViews);
        remoteViews.setOnClickPendingIntent(R.id.cell, clickIntent);
        // Non-placeholder cells also get background color 0 on the cell view, on top of the tinted
        // image set by applyCell.
        if (!isPlaceholder) {
            RemoteViewUtils.setBackgroundColor(remoteViews, R.id.cell, 0);
        }
        return remoteViews;
    }

    protected void applyCell(RemoteViews remoteViews) {
        int cellId = R.id.cell;
        // Placeholders keep the layout's background unless they are accented on API 31+. Other
        // cells scale alpha from 0..1 to 0..255 (0.5 gives 127) and tint iconResource with the
        // color forced opaque.
        if (isPlaceholder) {
            if (backgroundAccent) {
                if (Build.VERSION.SDK_INT >= 31) {
                    remoteViews.setColor(cellId, "setBackgroundColor", R.color.dynamic_selector_color);
                }
            }
        }
        else {
            remoteViews.setInt(cellId, "setAlpha", (int) (alpha * 255));
            remoteViews.setInt(cellId, "setColorFilter", color | -16777216);
            remoteViews.setImageViewResource(cellId, iconResource);
        }
    }
}
