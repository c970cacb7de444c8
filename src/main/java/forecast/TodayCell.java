/*
 * Renders the first day cell of the forecast row, labeled with the localized 'Today'. When the
 * location is visible, which fillCell sets while the time row is shown, it shows the location name
 * and the date. Otherwise it renders like a compact day cell with temperature and weather icon.
 * Both paths then set the background, click intent, selection color, selector and an optional cap
 * on the location-name width.
 */
package forecast;

import android.view.View;
import android.widget.RemoteViews;

import app.android.DimenUtils;
import app.widget2.WidgetIconHelper;
import i18n.Strings;
import widget.RemoteViewUtils;
import yo.app.R;

public class TodayCell extends ForecastDayCell {
    /**
     * Pixel cap on the location name, taken from cellLayout.todayCellWidth; 0 or less leaves it
     * uncapped.
     */
    private int maxWidth;
    private boolean todayDateVisible;
    private boolean locationVisible;
    private String locationName;

    private void applyTodayLayout(RemoteViews remoteViews) {
        remoteViews.setTextViewText(R.id.today_name, Strings.localize("Today"));
        remoteViews.setViewVisibility(R.id.today_name, 0);
        remoteViews.setTextViewText(R.id.location_name, locationName);
        remoteViews.setViewVisibility(R.id.location_name, locationVisible ? View.VISIBLE : View.GONE);
        // today_date shows dayName, which fillDayCell sets to the current date.
        remoteViews.setViewVisibility(R.id.today_date, !todayDateVisible ? View.GONE : View.VISIBLE);
        if (todayDateVisible) {
            remoteViews.setTextViewText(R.id.today_date, dayName);
            applyTextColor(remoteViews, R.id.today_date);
        }

        // Hidden cells (device theme) keep the layout's text colors.
        if (!hidden) {
            remoteViews.setTextColor(R.id.location_name, textColor);
            remoteViews.setTextColor(R.id.today_name, textColor);
        }
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        if (locationVisible) {
            applyTodayLayout(remoteViews);
        } else {
            fillDay(remoteViews);
        }

        applyDayBackground(remoteViews, selected);
        if (clickIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        // Hidden cells get no selection background.
        if (selected && !hidden) {
            RemoteViewUtils.setBackgroundColor(remoteViews, R.id.day, backgroundColor);
        }

        addSelector(remoteViews);
        if (maxWidth > 0) {
            remoteViews.setInt(R.id.location_name, "setMaxWidth", maxWidth);
        }

        return remoteViews;
    }

    /**
     * dayIndex holds the widget height in pixels and themeIndex a dp threshold (75 when there is
     * no time row). Below that height the today label and the temperature use the smaller
     * configured text sizes; at density 2, a height of 120 is under 150, so the sizes shrink.
     */
    protected void fillDay(RemoteViews remoteViews) {
        int height = dayIndex;
        int minHeight = DimenUtils.dpToPx(context, themeIndex);
        boolean isTallEnough = height >= minHeight;
        remoteViews.setTextViewText(R.id.today_name, Strings.localize("Today"));
        if (!isTallEnough) {
            RemoteViewUtils.setTextSizeDip(remoteViews, R.id.today_name, dayNameTextSize);
        }

        remoteViews.setViewVisibility(R.id.today_name, 0);
        applyTextColor(remoteViews, R.id.today_name);
        // day_name is GONE because the 'Today' label takes its place.
        remoteViews.setViewVisibility(R.id.day_name, 8);
        remoteViews.setTextViewText(R.id.day_temperature, temperatureText);
        if (!hidden) {
            remoteViews.setTextColor(R.id.day_temperature, textColor);
        }

        remoteViews.setViewVisibility(R.id.day_temperature, 0);
        if (!isTallEnough) {
            RemoteViewUtils.setTextSizeDip(remoteViews, R.id.day_temperature, temperatureTextSize);
        }

        // When weather is missing or expired the icon is INVISIBLE rather than GONE, so the cell
        // keeps its width.
        int iconVisibility = iconVisible ? View.VISIBLE : 4;
        remoteViews.setViewVisibility(R.id.day_weather_icon, iconVisibility);
        if (iconVisibility == 0) {
            String iconSet = weatherIcon;
            WidgetIconHelper widgetIconHelper = WidgetIconHelper.INSTANCE;
            // The drawn icon is the set's base resource plus the offset picked by
            // WeatherIconPicker.
            widgetIconHelper.setIconSet(remoteViews, R.id.day_weather_icon, iconSet, widgetIconHelper.getIconResId() + iconOffset);
        }
    }

    public void setLocationName(String name) {
        locationName = name;
    }

    public void setMaxWidth(int width) {
        maxWidth = width;
    }

    public void setTodayDateVisible(boolean visible) {
        this.todayDateVisible = visible;
    }

    public void setLocationVisible(boolean visible) {
        this.locationVisible = visible;
    }
}
