/*
 * Fills a ForecastContainer's time bar with one cell per hour slot of the moment's day, plus an
 * optional header cell. build() first captures the icon base and the moment's local time.
 * updateParams then asks the configurator for the cell count and time step, computes a GMT
 * timestamp for each cell into cellInfos, and derives currentHourIndex and sunIndex. Each cell is
 * then styled, filled with a time label, temperature and weather icon, optionally given a graph
 * intent, and appended to the container. setSettings, setTheme and setContainer must be called
 * before build, which uses all three without null checks.
 */
package forecast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import astro.MoonEphemeris;
import app.image.Checks;
import app.forecast.widget.RemoteViewsUpdater;
import app.forecast.widget.ItemIntentSource;
import app.widget2.WidgetIconHelper;
import ongoing.notification.ForecastTimeBarView;
import rs.lib.mp.time.Moment;
import style.WidgetStyles;
import time.TimeFormatter;
import app.time.TimeUtils;
import app.units.UnitSystems;
import v4.Logger;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;

/**
 * Builds the time bar cells of a forecast widget: time labels,
 * temperatures and weather icons for the hours of a day.
 */
public class ForecastTimeViewController {
    
    private ForecastContainer container;

    private CellLayout settings;
    private WidgetStyle theme;

    private final WeatherIconPicker iconPicker;

    /**
     * Holds one Timestamp per cell with its GMT time; applyPrecipitation may move a cell's time
     * forward to a rain start.
     */
    private List cellInfos;
    private int cellCount;
    /**
     * Index of the cell that holds the present hour, or -1 when the moment is not within the
     * cached day.
     */
    private int currentHourIndex;

    private ForecastTimeLineConfigurator paramsFactory = new ForecastTimeLineConfigurator();
    private BitmapTextureTasks params;
    private boolean previewMode = false;

    private WeatherIntervalPicker intervalPicker = new WeatherIntervalPicker();

    private final Moment moment;

    private final Location location;

    /**
     * Set to the configurator's start hour; indexForTime measures times from it.
     */
    private long sunriseTime;

    private boolean headerEnabled;
    
    private MoonEphemeris sunCalculator;

    /**
     * The cell to highlight for a non-live moment without a day part, or -1.
     */
    private int sunIndex;

    private int weatherIdBase;

    private boolean sunPositionEnabled;

    private ItemIntentSource temperatureBarProvider;

    private long localTimeMillis;

    private boolean lowRes;

    private RemoteViewsUpdater headerListener;

    public ForecastTimeViewController(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;
        iconPicker = new WeatherIconPicker();
        sunCalculator = new MoonEphemeris();
        intervalPicker.setWeatherIntervalsProvider((start, end) -> {
            return findIntervals(start, end);
        });
    }

    private void updateParams() {
        cellCount = 0;
        sunriseTime = 0;
        long geoTime = TimeUtils.getLocalNow(location.getInfo().getTimeZone());

        paramsFactory.defaultCellCount = getNoonHour();
        paramsFactory.setToday(moment.isWithinCachedDay());
        paramsFactory.setMaxCellCount(settings.timeCellCount);
        // Rounding can reach 24 after 23:30, so the hour is clamped to 23, e.g. 23.6 becomes 23.
        int nowHour = Math.round(TimeUtils.getDayHours(geoTime));
        if (nowHour == 24) nowHour = 23;
        paramsFactory.setNowHour(nowHour);
        params = paramsFactory.configure();

        if (Logger.verboseEnabled) Logger.log("ForecastTimeViewController", "updateParams: maxCellCount=%d, cellCount=%d", paramsFactory.getMaxCellCount(), params.getCellCount());

        Checks.checkTrue(params.getCellCount() <= settings.timeCellCount, "Cell count can't be grater than max");

        cellCount = params.getCellCount();
        int step = params.getCellTimeStep();
        sunriseTime = params.getStartHour();
        Checks.checkFalse(step == 0, "Not initilized");

        cellInfos = new ArrayList(cellCount);
        for(int i = 0; i < cellCount; i++) {
            long time = cellTime(i);
            cellInfos.add(new Timestamp(time));
        }

        currentHourIndex = -1;

        // if present and within day
        if (moment.isWithinCachedDay()) {
            long geoTimeMs = TimeUtils.getLocalNow(moment.getTimeZone());
            int geoHour = TimeUtils.getHour(geoTimeMs);
            currentHourIndex = 0;
            // Before noon the current hour is cell 0. After noon the index is the hours past noon
            // divided by the step, e.g. 15.5 h with step 2 gives (3.5 / 2) = 1.
            if (geoHour >= getNoonHour()) {
                float geoTimeHours = TimeUtils.getDayHours(geoTimeMs);
                currentHourIndex = (int)((geoTimeHours - getNoonHour()) / (float)step);
            }
        }

        sunIndex = -1;
        // True when the moment has no day part set.
        boolean dayPart = moment.dayPart == null;
        if (dayPart && !moment.isLive()) {
            float sunTimeH = TimeUtils.getDayHours(localTimeMillis);
            sunIndex = indexForTime(sunTimeH);
        }

    }

    private void applyColors(boolean selected, ForecastCell cell) {

        // Later assignments win: the resolved style comes first, then the theme's own values when
        // updates are enabled, then the fixed selected alpha and color.
        WidgetStyles.CellColors value = WidgetStyles.resolve(theme, lowRes);
        cell.alpha = value.alpha;
        cell.color = value.color;

        if (WidgetController.updatesEnabled) {
            cell.alpha = theme.alpha;
            cell.color = theme.bgColor;
        }
        
        if (selected) {
            cell.alpha = 0.8F;
            cell.color = 0x117EB1;
        }
    }

    private void applyCellGraph(IntPair cell, int index) {
        long temperatureTime = 0;

        // Cells at or before the current hour pass time 0. Later cells pass their local time, and
        // the last one is moved to 23.983334 h, i.e. 23:59.
        if (index > currentHourIndex) {
            long startGmt = ((Timestamp)cellInfos.get(index)).timestamp;
            long localTime = TimeUtils.gmtToLocal(startGmt, location.getInfo().getTimeZone());
            if (index == cellCount - 1) {
                localTime = TimeUtils.setDayHours(localTime, 23.983334F);
            }
            temperatureTime = localTime;
        }

        // A cell counts as selected when it is the current hour and no sun index is set, or when
        // it is the sun index.
        boolean selected = (index == currentHourIndex && sunIndex == -1) || index == sunIndex;
        ItemIntentSource itemIntentSource = temperatureBarProvider;
        if (itemIntentSource != null) {
            cell.itemIntent = itemIntentSource.createIntent(index, selected, location.getInfo(), temperatureTime);
        }
    }

    private void applyCellStyle(int index, IntPair cell) {
        cell.useImage = theme.configured;

        // This is stricter than in applyCellGraph: only the sun index, and only after the current
        // hour, gets the selected colors.
        boolean selected = (index > currentHourIndex) && (sunIndex == index);
        applyColors(selected, cell);
        cell.highlighted = selected;
        int v = R.drawable.widget_rect_background;
        // With a header, the header takes the rounded left-bottom corner, so the first cell stays
        // square.
        if (theme.roundedCorners && (index == 0) && !headerEnabled) {
            v = R.drawable.widget_rect_background_left_bottom_rounded;
        }
        else if (theme.roundedCorners && (index == cellCount - 1)) {
            v = R.drawable.widget_rect_background_right_bottom_rounded;
        }
        cell.backgroundResId = v;
        cell.setLayoutId(settings.timeCellLayoutId);

        boolean gadgetTheme = Objects.equals(theme.themeType, WidgetSettings.WidgetTheme.THEME_DEVICE);
        if (gadgetTheme) {
            cell.currentHour = currentHourIndex == index;
        }

        if (!gadgetTheme) {
            int textColor = theme.fontColor;
            cell.fontColor = textColor;
            float alpha = WidgetStyles.resolve(theme, lowRes).alpha;
            // The dimmed text alpha is round(min(1 - alpha, 0.9) * 255) for a background alpha up
            // to 0.4, e.g. 0.2 gives 204 and 0.05 gives 230; above 0.4 it is 128. It replaces the
            // top byte of the font color.
            int a = alpha <= 0.4f ? Math.round(Math.min(1 - alpha, 0.9f) * 255) : 128;
            int color = (textColor & 0xffffff) | (a << 24);
            cell.dimmedFontColor = color;
        }

        cell.typeface = theme.typeface;
    }

    private int getNoonHour() {
        return 12;
    }

    private void applyHeaderStyle(ForecastCell cell) {
        if (theme.roundedCorners) {
            cell.imageResId = R.drawable.widget_rect_background_left_bottom_rounded;
        }
        else {
            cell.imageResId = R.drawable.widget_rect_background;
        }
        cell.setUseImage(theme.configured);
        // applyColors, which resolves with lowRes, then replaces these values.
        WidgetStyles.CellColors value = WidgetStyles.resolve(theme, true);
        cell.alpha = value.alpha;
        cell.color = value.color;
        applyColors(false, cell);
    }

    private String buildTemperatureText(int index) {

        float temperature = Float.NaN;
        MomentWeather mw;

        // On today, the current-hour cell uses the live reading, dropped when expired. Later
        // cells, or any cell on another day, look up the forecast at the cell's GMT time. Earlier
        // cells stay NaN and get no text.
        if (moment.isWithinCachedDay() && (index == currentHourIndex)) {
            mw = location.weather.current.weather;
            temperature = mw.temperature.getValue();
            if (mw.isExpired()) temperature = Float.NaN;
        }
        else if (!moment.isWithinCachedDay() || (index >= currentHourIndex)) {
            long gmt = ((Timestamp)cellInfos.get(index)).timestamp;
            temperature = location.weather.forecast.findTemperatureForGmt(gmt);
        }

        if (Float.isNaN(temperature)) return null;

        // Preview text applies only after the NaN check, so cells without data still show nothing.
        if (previewMode) return "+25";

        return formatTemperature(temperature);
    }

    private long cellTime(int index) {
        float timezone = location.getInfo().getTimeZone();

        long localTime = TimeUtils.getDayStart(localTimeMillis);
        boolean today = moment.isWithinCachedDay();
        // The slot's hour of day comes from ForecastTimeBarView; the last slot is pinned to 23.99
        // h so it stays inside the same local day.
        float timeOfDay = ForecastTimeBarView.cellHour(index, params, today, location.getInfo());
        if (index == cellCount - 1) {
            timeOfDay = 23.99f;
        }
        long calculated = TimeUtils.setDayHours(localTime, timeOfDay);

        // The local day start plus the hour is built in local time, then converted to GMT with the
        // location's zone.
        return TimeUtils.localToGmt(calculated, timezone);
    }

    private CharSequence buildTimeLabel(int index) {
        // Past cells get an empty label and the current one gets a filled circle; index 0 before
        // the current hour is also empty.
        if (index < currentHourIndex && index > 0) return "";
        if (index == currentHourIndex) return "\u25CF";
        if (index == 0 && index < currentHourIndex) return "";

        long st = ((Timestamp)cellInfos.get(index)).timestamp;
        long lt = TimeUtils.gmtToLocal(st, location.getInfo().getTimeZone());
        TimeFormatter formatter = new TimeFormatter();
        long hour = TimeUtils.getHour(lt);
        // A last cell at 23:xx reads as the end of the day: 24:00 in 24-hour mode, otherwise the
        // following full hour.
        if (index == cellCount - 1 && hour == 23) {
            // 23:30 => 24:00
            if (formatter.is24Hour()) {
                return "24:00";
            }
            lt = TimeUtils.floorToHour(lt);
            lt += 60 * 60 * 1000;
        }
        return formatter.formatLabel(lt);
    }

    private String formatTime(float hour) {
        TimeFormatter formatter = new TimeFormatter();
        long today = TimeUtils.getToday();
        long time = TimeUtils.setDayHours(today, hour);
        String result = formatter.format(time, false, true);
        boolean full24Hours = formatter.is24Hour();
        // In 24-hour mode hour 24 is labelled 24:00 explicitly. In 12-hour mode a time on hour 0
        // is relabelled as its hour plus the AM/PM marker.
        if (full24Hours) {
            if (hour == 24) {
                result = "24:00";
            }
        }
        else {
            int hourOfDay = TimeUtils.getHour(time);
            if (TimeUtils.getHour(time) == 0) {
                result = formatter.formatHour(time);
                if (hourOfDay < 12) {
                    result += " " + formatter.formatAmPm(time);
                }
                else {
                    result += ":00";
                }
            }
        }
        
        return result;
    }

    private String formatTemperature(float celsius) {
        String s = UnitSystems.format("temperature", celsius, false);
        if (!UnitSystems.getCurrent().isDegreeSignOmitted()) {
            s += "°";
        }
        return s;
    }

    /**
     * Supplies forecast intervals to intervalPicker through the provider set in the constructor.
     */
    private List findIntervals(Long start, Long end) {
        return location.weather.forecast.findForecastIntervals(start, end);
    }

    private boolean isNight(int index) {
        LocationInfo locationInfo = location.getInfo();
        long gmt = ((Timestamp)cellInfos.get(index)).timestamp;
        sunCalculator.setTime(gmt);
        // Night means the sun's topocentric altitude at the cell's GMT time is below the horizon
        // for the location.
        double altitude = sunCalculator.topocentricPosition(locationInfo.getEarthPosition()).altitude;
        return altitude < 0;
    }

    private int indexForTime(float timeH) {
        // 23.983334 h is 23:59; from that time on, the last cell is used.
        if (timeH >= 23.983334F) return cellCount - 1;
        if (!moment.isWithinCachedDay()) {
            // Other days spread 24 hours over the cells, e.g. 12 h with 9 cells gives 12 / 24 * 8
            // = 4.
            return (int)(timeH / 24 * (cellCount - 1));
        }

        if (timeH < sunriseTime && sunriseTime <= getNoonHour()) {
            return 0;
        }
        
        // For today, the fraction of time between the start hour and midnight is mapped onto the
        // cells from firstIndex to the last. For example, start 6, time 9 and 9 cells give 3 / 18
        // * 7, truncated to 1, plus 1, which is cell 2. After noon firstIndex moves past the
        // current hour.
        float dayHours = 24 - sunriseTime;
        float dayTime = timeH - sunriseTime;
        float d = (float)(dayTime) / dayHours;
        int firstIndex = 1;
        int lastIndex = cellInfos.size() - 1;
        if (timeH > getNoonHour()) {
            firstIndex = currentHourIndex + 1;
        }
        int unitCellCount = lastIndex - firstIndex;
        return (int)(d * unitCellCount) + firstIndex;
    }

    private void applyPrecipitation(int index, IntPair cell) {
        
        // The time label is set before the early returns, so every filled cell gets one.
        cell.timeLabel = buildTimeLabel(index);
        
        if (index <= currentHourIndex) return;
        
        if (index == cellCount - 1) return;
        
        Timestamp info = (Timestamp)cellInfos.get(index);
        long gmt = info.timestamp;

        WeatherInterval interval = getWeatherInterval(index);
        if (interval == null) return;
        MomentWeather momentWeather = interval.getWeather();
        
        boolean rain = momentWeather.sky.precipitation.isRain();
        if (!rain && !momentWeather.sky.precipitation.isHail()) {
            return;
        }
        
        long start = interval.getStart();
        // Only an interval that starts after the cell's time moves the cell. Its timestamp becomes
        // the interval start, which the later temperature and icon lookups then use, and the label
        // shows that start time.
        if (start <= gmt) return;
        info.timestamp = start;
        
        cell.timeLabel = formatTime(TimeUtils.getDayHours(TimeUtils.gmtToLocal(start, location.getInfo().getTimeZone())));

    }

    private WeatherInterval getWeatherInterval(int index) {
        List cellInfos = this.cellInfos;
        return intervalPicker.findIntervalForCell(cellInfos, index);
    }

    private int toIconId(String iconId, boolean night) {
        // A null name gives -1.
        if (iconId == null) return -1;
        return iconPicker.convertForDayTime(iconId, night);
    }

    private void applyWeatherIcon(IntPair cell, int index) {
        boolean isCurrentHour = index == currentHourIndex;
        if (index < currentHourIndex) return;
        boolean isNight = isNight(index);
        String weatherIcon = null;
        // Today's current-hour cell shows the live weather. Other cells use the forecast interval
        // picked for the cell, and when no interval is found the icon stays unset.
        if (moment.isWithinCachedDay() && isCurrentHour) {
            MomentWeather momentWeather = location.weather.current.weather;
            weatherIcon =  iconPicker.pickWeatherId(momentWeather);
        }
        else {
            WeatherInterval interval = getWeatherInterval(index);
            if (interval == null) return;
            MomentWeather momentWeather = interval.getWeather();
            weatherIcon =  iconPicker.pickWeatherId(momentWeather);
        }

        if (weatherIcon == null) return;

        int iconId = toIconId(weatherIcon, isNight);
        // Icon ids are offsets from the icon helper's base resource id captured in build.
        cell.weatherIconId = weatherIdBase + iconId;
    }

    private void fillCell(int index, IntPair cell) {
        // Precipitation runs first because it can move the cell's timestamp, which the temperature
        // and icon lookups read.
        if (index < currentHourIndex) return;

        applyPrecipitation(index, cell);

        cell.temperatureText = buildTemperatureText(index);
        
        applyWeatherIcon(cell, index);
    }

    public void setSettings(CellLayout settings) {
        this.settings = settings;
    }

    public void build() {
        weatherIdBase = WidgetIconHelper.INSTANCE.getIconResId();
        // localTimeMillis must be set before updateParams, because cellTime and indexForTime read
        // it.
        localTimeMillis = moment.getLocalTime();
        updateParams();

        // The header is added first, so it leads the time bar row.
        if (headerEnabled) {
            ForecastButtonsCell headerCell = new ForecastButtonsCell();
            headerCell.setHidden(Objects.equals(theme.themeType, WidgetSettings.WidgetTheme.THEME_DEVICE));
            applyHeaderStyle(headerCell);
            headerCell.setListener(headerListener);
            container.addTimeBarCell(headerCell);
        }

        int count = cellCount;
        for (int i = 0; i < count; i++) {
            IntPair cell = new IntPair();
            boolean gadgetTheme = Objects.equals(theme.themeType, WidgetSettings.WidgetTheme.THEME_DEVICE);
            cell.deviceTheme = gadgetTheme;
            applyCellStyle(i, cell);
            fillCell(i, cell);
            // Graph intents go only to the current and later cells, and only when sun position is
            // enabled.
            if (i >= currentHourIndex && sunPositionEnabled) {
                applyCellGraph(cell, i);
            }
            container.addTimeBarCell(cell);
        }
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public void setContainer(ForecastContainer container) {
        this.container = container;
    }

    public void setHeaderListener(RemoteViewsUpdater listener) {
        this.headerListener = listener;
    }

    public void setSunPositionEnabled(boolean value) {
        this.sunPositionEnabled = value;
    }

    public void setLowRes(boolean lowRes) {
        this.lowRes = lowRes;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    public void setTemperatureBarProvider(ItemIntentSource provider) {
        this.temperatureBarProvider = provider;
    }

    public void setTheme(WidgetStyle theme) {
        this.theme = theme;
    }
}
