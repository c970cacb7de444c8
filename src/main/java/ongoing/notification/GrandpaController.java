package ongoing.notification;

import android.content.Context;
import android.widget.RemoteViews;

import app.forecast.widget.ForecastIntentFactory;
import app.forecast.widget.ItemIntentSource;
import app.time.TimeUtils;
import rs.lib.mp.time.Moment;
import app.units.UnitSystems;
import forecast.ForecastDayCell;
import i18n.DateNames;
import i18n.Strings;
import widget.RemoteViewUtils;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.ui.YoColor;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;

/**
 * Builds the forecast row of the expanded ongoing notification: one cell per day (the first one
 * live when the config asks for current weather), as many as fit the width, at most maxItems,
 * and under it the selected day's time bar (ForecastTimeBarView).
 */
public class GrandpaController {
    /** The brand colour, without alpha; callers force it opaque. */
    public static int baseColor = YoColor.BRAND_COLOR;
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private final Context context;
    private final Location location;
    private final LocationInfo info;
    private final NotificationLayoutConfig config;
    private final ForecastIntentFactory itemIntentFactory;
    private final ItemIntentSource timeIntentSource;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private boolean freeLicense;
    private int width = -1;
    private int maxItems = 8;
    private int selectedItem;

    public GrandpaController(Context context, Location location, LocationInfo info, NotificationLayoutConfig config,
                             ForecastIntentFactory itemIntentFactory, ItemIntentSource timeIntentSource) {
        this.context = context;
        this.location = location;
        this.info = info;
        this.config = config;
        this.itemIntentFactory = itemIntentFactory;
        this.timeIntentSource = timeIntentSource;
    }

    /** With a free license every cell leads to the live target (the store), and only the live weather is shown. */
    public void setFreeLicense(boolean freeLicense) {
        this.freeLicense = freeLicense;
    }

    /** Row width in pixels; -1 means unknown, then maxItems cells are built. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /** The selected item index (0 is the first cell); the caller passes the item chosen in the notification. */
    public void setMaxWidth(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    private int getItemCount() {
        int count = maxItems;
        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        if (width > 0 && cellWidth > 0) count = Math.min(count, width / cellWidth);
        return Math.max(count, 1);
    }

    private int getTextColor() {
        return config.secondaryColor != null ? config.secondaryColor : config.fallbackColor;
    }

    public RemoteViews createBigView() {
        RemoteViews views = new RemoteViews(context.getPackageName(), config.layout);
        views.removeAllViews(R.id.forecast_row1);
        if (config.backgroundColor != null) RemoteViewUtils.setBackgroundColor(views, R.id.forecast_row1, config.backgroundColor);
        long now = info.getTime();
        long dayStart = TimeUtils.getDayStart(now);
        int count = getItemCount();
        int selected = Math.min(selectedItem, count - 1);
        for (int i = 0; i < count; i++) {
            boolean live = i == 0 && config.showCurrentWeather;
            int dayOffset = config.showCurrentWeather ? i : i + 1;
            // A day is shown by its weather at 15:00 local time.
            long time = live ? now : dayStart + dayOffset * DAY + 15 * HOUR;
            ForecastDayCell cell = new ForecastDayCell();
            cell.setLayoutId(live ? config.liveDayCellLayout : config.dayCellLayout);
            cell.weatherIcon = config.colorAttr;
            cell.textColor = getTextColor();
            cell.setSelectedTextColor(config.baseColor);
            cell.setUseSelectedColor(info.isWeekend(time));
            cell.setSelected(i == selected);
            cell.setBackgroundColor(config.baseColor);
            cell.setDayName(config.showDayNames ? DateNames.format(time, Strings.getDateFormat(Strings.getLocale())) : "");
            MomentWeather weather = live ? location.weather.current.weather : findWeather(time);
            if (freeLicense && !live) weather = null;
            fillWeather(cell, weather);
            cell.setClickIntent(itemIntentFactory.createIntent(i, live || freeLicense, info, time));
            views.addView(R.id.forecast_row1, cell.buildRemoteViews());
        }
        // The selected day's hours come from the notification's time bar: today's with the now
        // marker, another day's at 15:00; with a free license it offers the full version instead.
        Moment moment = new Moment(0L, info.getTimeZone());
        if (!(selected == 0 && config.showCurrentWeather)) {
            moment.setLocalDay(dayStart + (config.showCurrentWeather ? selected : selected + 1) * DAY);
        }
        TimeBarStyle style = new TimeBarStyle();
        style.nowColorIndex = config.timeCellLayout;
        style.themeName = config.colorAttr;
        style.textColor = getTextColor();
        style.offerColor = config.baseColor;
        ForecastTimeBarView timeBar = new ForecastTimeBarView(context, moment, location, style, timeIntentSource);
        timeBar.setWidth(width);
        timeBar.setLocked(freeLicense);
        timeBar.update(views);
        return views;
    }

    /** The forecast weather of the interval holding the given local time, or null. */
    private MomentWeather findWeather(long localTime) {
        // Local time to GMT by the location's time zone (hours).
        long gmt = localTime - (long) (info.getTimeZone() * HOUR);
        WeatherInterval interval = location.weather.forecast.findForecastIntervalForGmt(gmt);
        return interval == null ? null : interval.getWeather();
    }

    private void fillWeather(ForecastDayCell cell, MomentWeather weather) {
        boolean have = weather != null && weather.have && !weather.isExpired();
        cell.setIconVisible(have);
        cell.setTemperatureText(have ? formatTemperature(weather) : "?");
        if (have) cell.iconOffset = iconPicker.pickNativeIconOffset(weather, false);
    }

    private static String formatTemperature(MomentWeather weather) {
        float value = weather.temperature.getValue();
        if (Float.isNaN(value)) return "?";
        String text = UnitSystems.format("temperature", value, false);
        return UnitSystems.getCurrent().isDegreeSignOmitted() ? text : text + "°";
    }
}
