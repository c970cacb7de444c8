package forecast;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import widget.RemoteViewUtils;
import yo.app.R;

/**
 * One cell of a forecast widget's time row: the time label, the temperature and the weather icon
 * of one hour, over the cell background. A highlighted cell (the hour of the sun position) is drawn
 * in the selected colour of the controller; a click opens itemIntent.
 */
public class IntPair extends ForecastCell {
    public CharSequence timeLabel;
    public String temperatureText;
    /** The icon resource, or 0 for none. */
    public int weatherIconId;
    public PendingIntent itemIntent;

    public boolean highlighted;
    public boolean currentHour;
    /** The device theme draws its own background: the cell then sets none. */
    public boolean deviceTheme;
    public int backgroundResId;

    public int fontColor = 0xffffffff;
    public int dimmedFontColor = 0x80ffffff;
    public String typeface;

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // Past hours and the current hour are dimmed; the hours ahead are drawn in full colour.
        int textColor = currentHour || highlighted ? fontColor : dimmedFontColor;
        views.setTextViewText(R.id.time, timeLabel != null ? timeLabel : "");
        views.setTextColor(R.id.time, textColor);
        views.setTextViewText(R.id.temperature, temperatureText != null ? temperatureText : "");
        views.setTextColor(R.id.temperature, fontColor);
        RemoteViewUtils.setVisibility(views, R.id.weather_icon, weatherIconId > 0);
        if (weatherIconId > 0) {
            views.setImageViewResource(R.id.weather_icon, weatherIconId);
        }

        if (!hidden && !deviceTheme) {
            if (useImage) {
                views.setImageViewResource(R.id.cell_background, backgroundResId);
                RemoteViewUtils.setImageAlpha(views, R.id.cell_background, (int) (255 * alpha));
                RemoteViewUtils.setColorFilter(views, R.id.cell_background, 0xff000000 | color);
            } else {
                RemoteViewUtils.setBackgroundColor(views, R.id.cell_container, color);
            }
        }
        if (itemIntent != null) {
            views.setOnClickPendingIntent(R.id.cell_container, itemIntent);
        }
        return views;
    }
}
