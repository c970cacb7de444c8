/*
 * Renders a horizontal row of forecast cells into a RemoteViews layout, each with a time label, a
 * weather icon and a temperature, plus an optional sky-colored background and a trial-offer
 * overlay. update drives the whole pass: it captures the moment's local time, builds the cells and
 * their GMT times in computeCells, then inflates one cell layout per index and fills weather,
 * time, temperature, background, tint and click intent, and finally applies the icons in
 * updateIcons. The per-cell helpers read shared state (cells, cellTimes, timeline, currentIndex,
 * localTime), so they depend on computeCells having run first in the same pass.
 */
package ongoing.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import app.android.ContextExtensions;
import app.android.PendingIntents;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

import rs.lib.mp.time.Moment;

import app.options.NotificationOptions;
import app.time.TimeFormat;
import app.time.TimeFormatHolder;
import app.time.TimeUtils;
import app.units.UnitSystems;
import app.widget2.WidgetIconHelper;
import widget.RemoteViewUtils;
import i18n.Strings;
import app.forecast.widget.ItemIntentSource;
import forecast.ForecastTimeLineConfigurator;
import forecast.BitmapTextureTasks;
import forecast.Timestamp;
import forecast.WeatherIntervalPicker;
import app.resources2.ColorIds;
import app.resources2.MenuIds;
import app.resources2.ViewIds;
import astro.MoonEphemeris;
import v4.Logger;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.icon.WeatherIcon;
import store.StoreNavigator;

public class ForecastTimeBarView {
    public static String LOG_TAG = "ForecastTimeBarView";

    private Context context;
    private ItemIntentSource intentFactory;
    private boolean locked;
    private WeatherIconPicker iconPicker;
    private Cell[] cells;
    /**
     * Index of the cell standing for "now"; it stays -1 unless the moment is within the cached
     * day. Cells below it count as past and get no weather, temperature or click intent.
     */
    private int currentIndex = -1;
    /**
     * Combined with locked and hasNowMarker in isVisible and in the trial-offer decision in
     * update.
     */
    private boolean visibleNow = true;
    private boolean enabled = true;
    private TimeBarStyle style;
    private Moment moment;
    private Location location;
    /**
     * The moment's local time, captured at the start of update; cell times are built from its day
     * start.
     */
    private long localTime;
    /**
     * One instance shared by every isNight call, which resets its time before each query.
     */
    private MoonEphemeris solar;
    private WeatherIntervalPicker intervalFinder;
    private boolean hasNowMarker;
    private BitmapTextureTasks timeline;
    /**
     * One Timestamp (GMT millis) per cell, index-aligned with cells, and handed to the interval
     * picker.
     */
    private List cellTimes;
    /**
     * Pixel width of the row; with the default -1, integer division by any cell width above 1
     * gives 0, so setWidth must come before update.
     */
    private int width = -1;
    private boolean showBackground;
    /**
     * Theme colors read on API 31+; its top value colors the current-cell dot.
     */
    private app.android.Padding accent;
    /**
     * Base resource id added to each converted icon id in updateWeather.
     */
    private int iconBase;

    /**
     * Only stores collaborators and wires the interval picker; nothing is rendered until setWidth
     * and update are called.
     */
    public ForecastTimeBarView(Context context, Moment moment, Location location, TimeBarStyle style, ItemIntentSource intentFactory) {
        this.context = context;
        this.moment = moment;
        this.location = location;
        this.solar = new MoonEphemeris();
        this.intervalFinder = new WeatherIntervalPicker();
        this.intervalFinder.setWeatherIntervalsProvider(new Function2() {
            @Override
            public Object invoke(Object arg0, Object arg1) {
                // The picker passes the start and end of a time range as Longs; the answer comes
                // from this location's forecast.
                return findIntervals((Long)arg0, (Long)arg1);
            }
        });
        this.intentFactory = intentFactory;
        this.iconPicker = new WeatherIconPicker();
        this.style = style;
    }

    /**
     * Runs after every cell has been added, because updateWeather fills iconId and alpha first.
     * Cells whose iconId stayed -1 (past cells, or no interval found) keep the layout's default
     * icon state. Alpha is scaled from 0..1 to 0..255, so 0.5 becomes 127.
     */
    private void updateIcons() {
        if (!this.isVisible()) return;
        TimeBarStyle style = this.style;
        String theme = style.themeName;
        for (int i = 0; i < this.cells.length; i++) {
            Cell cell = this.cells[i];
            int countId = cell.iconId;
            boolean countVisible = countId != -1;
            RemoteViews views = cell.views;
            // Null when the cell was never added to the row.
            if (views == null) continue;
            if (countVisible) {
                views.setViewVisibility(R.id.i, 0);
                WidgetIconHelper.INSTANCE.setIconSet(views, R.id.i, theme, countId);
                RemoteViewUtils.setImageAlpha(views, R.id.i, (int)(cell.alpha * 255));
            }
        }
    }

    /**
     * Rebuilds the timeline, cells and cellTimes from the current time in the moment's zone. The
     * cell count is the smaller of MAX_CELL_COUNT and width / cellWidth; for example, 400 px / 48
     * px gives 8.
     */
    private void computeCells() {
        currentIndex = -1;
        float timeZone = this.moment.getTimeZone();
        long timeInZone = TimeUtils.nowInTimeZone(timeZone);
        long thisHour = TimeUtils.getHours(timeInZone);
        Resources res = context.getResources();
        int cellWidth = res.getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        int cellCount = Math.min(MAX_CELL_COUNT, width / cellWidth);
        ForecastTimeLineConfigurator configurator = new ForecastTimeLineConfigurator();
        configurator.setMaxCellCount(cellCount);
        int nowHour = Math.round(TimeUtils.getDecimalHours(timeInZone));
        // Rounding can give 24 (say 23.6 h), which is pulled back to 23 so the hour stays within
        // the day.
        if (nowHour == 24) nowHour = 23;
        configurator.setNowHour(nowHour);
        configurator.setToday(this.moment.isWithinCachedDay());
        configurator.defaultCellCount = getSpan();
        this.timeline = configurator.configure();
        int deltaHours = this.timeline.getInterval();
        if (this.moment.isWithinCachedDay()) {
            currentIndex = 0;
            // Past the 12-hour span the now cell shifts right: at 15.5 h with a 3-hour interval,
            // (15.5 - 12) / 3 = 1.17, so currentIndex is 1.
            if (thisHour > getSpan()) {
                float currentHour = TimeUtils.getDecimalHours(timeInZone);
                currentIndex = (int)((currentHour - getSpan()) / deltaHours);
            }
        }
        // The array is sized by the configured timeline, which can differ from the requested
        // maximum.
        this.cells = new Cell[this.timeline.getCellCount()];
        this.cellTimes = new ArrayList(this.cells.length);
        for (int i = 0; i < this.cells.length; i++) {
            Cell cell = new Cell();
            long cellTime = this.cellTimeMillis(i);
            this.cellTimes.add(new Timestamp(cellTime));
            // Whole local hour of the cell's GMT time; updateWeather may later replace it with 24
            // or with a rain start hour.
            long cellHour = TimeUtils.getHours(TimeUtils.gmtToLocal(cellTime, timeZone));
            cell.hour = cellHour;
            this.cells[i] = cell;
        }
    }

    private int markerIndex = -1;
    /**
     * Sets markerIndex only when the moment has no dayPart and is not live, mapping the local
     * decimal hour through timeToIndex.
     */
    private void computeNowIndex() {
        this.markerIndex = -1;
        Moment moment = this.moment;
        boolean isFuture = moment.dayPart != null || moment.isLive();
        if (!isFuture) {
            this.markerIndex = timeToIndex(TimeUtils.getDecimalHours(localTime));
        }
    }

    /**
     * Past cells and a disabled view get no click intent. The current cell passes time 0; later
     * cells pass day start plus the cell hour in milliseconds.
     */
    private void setCellClick(RemoteViews views, int index) {
        if (index < currentIndex) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        long time = 0; // now
        if (index > currentIndex) {
            long dayTime = TimeUtils.getDayStart(localTime);
            float hour = cells[index].hour;
            // One minute is taken off the last cell, so an hour of 24 becomes 23.983 h (23:59) and
            // stays on the same day.
            if (index == cells.length - 1) {
                // correct last cell
                hour -= (float)(1.0 / 60.0);
            }
            time = dayTime + (long)(hour * 3600000f);
        }
        PendingIntent pendingIntent = this.intentFactory.createIntent(index, false,  this.location.getInfo(), time);
        views.setOnClickPendingIntent(R.id.cell, pendingIntent);
    }

    /**
     * Create row for item and add to parent.
     */
    private void addCell(RemoteViews parent, Cell cell, int index) {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.style.nowColorIndex);
        // updateWeather must run before updateTime, because it may move cell.hour (to a rain
        // start, or to 24 for the last cell), and updateTime formats that hour.
        updateWeather(views, index);
        updateTime(views, index);
        updateTemperature(views, index);
        if (this.showBackground) {
            addBackground(views, cell, index, this.currentIndex);
        }

        TimeUtils.getDecimalHours(this.localTime);
        tintCells(views);
        setCellClick(views, index);
        // Kept so that updateIcons can set the icon after the whole row is built.
        this.cells[index].views = views;
        parent.addView(R.id.timeBar_row, views);
    }

    private void addBackground(RemoteViews views, Cell cell, int index, int currentIndex) {
        RemoteViews backgroundViews = createBackgroundViews(index, currentIndex);
        // Clearing the holder first keeps repeated updates from stacking background layers.
        views.removeAllViews(R.id.background_holder);
        views.addView(R.id.background_holder, backgroundViews);
    }

    /**
     * Today's current cell uses the live current weather and becomes NaN once that weather has
     * expired. Later cells, and every cell on another day, look up the forecast temperature at the
     * cell's GMT time. Today's past cells keep NaN, and a NaN value hides the text view.
     */
    private void updateTemperature(RemoteViews views, int index) {
        float temperature = Float.NaN;
        if (this.moment.isWithinCachedDay() && index == this.currentIndex) {
            MomentWeather present = this.location.weather.current.weather;
            temperature = present.temperature.getValue();
            if (present.isExpired()) temperature = Float.NaN;
        } else if (!this.moment.isWithinCachedDay() || index >= this.currentIndex) {
            long time = cellTimeMillis(index);
            temperature = this.location.weather.forecast.findTemperatureForGmt(time);
        }

        boolean temperatureSet = !Float.isNaN(temperature);
        // A locked bar that is not visible hides temperatures even when data exists.
        if (!this.isVisible()) {
            temperatureSet = false;
        }
        if (!temperatureSet) {
            views.setViewVisibility(R.id.t, View.INVISIBLE);
            return;
        }

        String temp = formatTemperature(temperature);
        if (this.style.showPlus25) {
            temp = "+25"; // fixed +25 temperature
        }
        views.setTextViewText(R.id.t, temp);

        Integer textColor = this.style.textColor;
        if (textColor != null) {
            views.setTextColor(R.id.t, textColor);
        }
        views.setViewVisibility(R.id.t, View.VISIBLE);
    }

    /**
     * Today's past cells return before any change and keep the layout's text. The current cell
     * shows a dot colored with offerColor, or with the theme accent on API 31+. Text is half
     * transparent before API 31 and opaque from it.
     */
    private void updateTime(RemoteViews views, int index) {
        Cell cell = this.cells[index];
        String time = formatTime(cell.hour);
        if ((index < this.currentIndex) && (index > 0)) time = "";
        // past cells of today are left as they are
        if ((index < this.currentIndex) && (this.moment.isWithinCachedDay())) return;
         Integer textColor = this.style.textColor;
        if (textColor == null) {
            textColor = null;
        }
        boolean isAndroid12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        // the current cell shows a dot instead of the time
        if (index == this.currentIndex) {
            time = "●";
            textColor = this.style.offerColor;
            if (isAndroid12) {
                // theme color
                textColor = accent.top;
            }
        }
        // hide the time view when there is no text
        int visibility = "".equals(time) ? View.GONE : View.VISIBLE;
        views.setViewVisibility(R.id.time, visibility); 
        views.setTextViewText(R.id.time, time);
        if (textColor != null) {
            // Android 12 uses solid theme color
            int alpha = 0x80;
            if (isAndroid12) {
                alpha = 0xFF;
            }
            // Replaces the alpha byte and keeps the RGB bits, so 0xFF336699 becomes 0x80336699
            // before API 31.
            int color = alpha << 24 | textColor & 0x00FFFFFF;
            views.setTextColor(R.id.time, color);
        }
    }

    /**
     * Maps an hour onto the cells in proportion to 25 hours and truncates; 12.5 h with 9 cells
     * gives 4.5, which becomes 4.
     */
    private int timeToIndex(float hour) {
        int index = (int)(hour / 25f * this.cells.length);
        return index;
    }

    private int convertIconId(String id, boolean isNight) {
        // A null id yields -1, the "no icon" value used by Cell.iconId.
        if (id == null) return -1;
        return this.iconPicker.convertForDayTime(id, isNight);
    }

    /**
     * Any hour whose ceiling is 24 (anything above 23.0, e.g. 23.4) is labelled as end of day:
     * "24:00" in 24-hour format, or the next midnight formatted. Other hours are added to today
     * and formatted as an hour label.
     */
    private String formatTime(float hour) {
        TimeFormat timeFormat = TimeFormatHolder.getFormat();
        long today = TimeUtils.today();

        long time;
        if (Math.round(Math.ceil(hour)) == 24L) {
            if (timeFormat.is24Hour()) {
                return "24:00";
            }
            time = TimeUtils.floorToDay(today) + 86400000L;
        }
        else {
            time = TimeUtils.addHours(today, hour);
        }

        return timeFormat.formatHourLabel(time);
    }

    private String formatTemperature(float value) {
        String temp = UnitSystems.format("temperature", value, false);
        // The degree sign is appended unless the current unit system omits it.
        if (UnitSystems.getCurrent().isDegreeSignOmitted()) return temp;
        return temp + "°";
    }

    /**
     * Colors for the base sky layer: the top half takes the previous cell's color and the bottom
     * half this cell's color, both on the opaque drawable. Past cells resolve both lookups to
     * currentIndex, so the past area is painted uniformly in the now cell's color. Here "last"
     * means the current cell.
     */
    private SkyColors skyColorsFor(int index, int currentIndex) {
        boolean past = index < currentIndex;
        boolean first = index == 0;
        boolean last = index == currentIndex;
        int ci = past ? currentIndex : index;
        int currentColor = cellSkyColor(ci);
        int previousIndex = past || last ? currentIndex : first ? 0 : index - 1;
        int previousColor = cellSkyColor(previousIndex);
        SkyColors result = new SkyColors();
        if (previousColor == currentColor) {
            result.topTint = currentColor;
            result.topDrawable = R.drawable.sky_opaque;
        }
        else {
            result.topDrawable = R.drawable.sky_opaque;
            result.topTint = previousColor;
        }
        result.bottomTint = currentColor;
        result.bottomDrawable = R.drawable.sky_opaque;
        return result;
    }

    /**
     * Local day start plus cellHour, converted to GMT with the location's zone. Returns 0 when the
     * day start is 0.
     */
    private long cellTimeMillis(int index) {
        LocationInfo locationInfo = this.location.getInfo();
        float timeZone = locationInfo.getTimeZone();
        long day = TimeUtils.getDayStart(this.localTime);
        BitmapTextureTasks timeline = this.timeline;
        float hour = cellHour(index, timeline, this.moment.isWithinCachedDay(), this.location.getInfo());
        if (index == timeline.getCellCount() - 1) {
            // The last cell is pinned to 23.99 h (23:59:24), so its time stays inside the same
            // day.
            hour = 24 - 0.01f;
        }
        if (day == 0L) return 0;
        return TimeUtils.localToGmt(TimeUtils.addHours(day, hour), timeZone);
    }


    private int cellSkyColor(int cellIndex) {
        MomentWeather state = this.cells[cellIndex].weather;
        // A cell without weather falls back to weather id 1.
        int weatherId = state == null ? 1 : WeatherSkyColors.getWeatherId(state);
        return WeatherSkyColors.getColor(weatherId, this.isNight(cellIndex));
    }

    /**
     * The 12-hour value is used both as the configurator's default cell count and as the hour
     * threshold for moving currentIndex.
     */
    public static int getSpan() {
        return 12;
    }


    public void setWidth(int width) {
        this.width = width;
    }

    private static final int MAX_CELL_COUNT = 9;

    /**
     * Clears the old row, recomputes cells and the now index, sets hasNowMarker (true only when
     * currentIndex >= 0, i.e. today), then renders each cell in index order. After that it decides
     * on the trial-offer overlay and hides the row behind it when shown.
     */
    public void update(RemoteViews rootViews) {
        iconBase = WidgetIconHelper.INSTANCE.getIconResId();

        this.localTime = this.moment.getLocalTime();
        long t = System.currentTimeMillis();

        rootViews.removeAllViews(R.id.timeBar_row);
        computeCells();
        computeNowIndex();
        hasNowMarker = currentIndex >= 0;

        // The accent is read only on API 31+, the same condition under which updateTime reads
        // accent.top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            accent = ContextExtensions.getThemeColors(this.context, android.R.style.Theme_DeviceDefault_DayNight
                , new int[] {android.R.attr.colorAccent});
        }

        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            addCell(rootViews, cell, i);
        }
        updateIcons();

        // The offer appears when locked and either there is no now marker or visibleNow is false,
        // which is the complement of isVisible while locked.
        boolean showTrialOffer = this.locked && (!this.hasNowMarker || !this.visibleNow);
        rootViews.setViewVisibility(R.id.offer, showTrialOffer ? View.VISIBLE : View.GONE);
        if (showTrialOffer) {
            rootViews.setTextViewText(R.id.text, Strings.translate("Available in Full Version"));
            rootViews.setOnClickPendingIntent(R.id.text, this.createOfferIntent());

            if (this.style.textColor != null) {
                rootViews.setTextColor(R.id.text, this.style.textColor);
            }
            if (this.style.backgroundColor != null) {
                RemoteViewUtils.setBackgroundColor(rootViews, R.id.offer_background, this.style.backgroundColor);
            }

            RemoteViewUtils.setVisibility(rootViews, R.id.purchase_text, true);
            rootViews.setTextViewText(R.id.purchase_text, Strings.translate("Buy now!"));
            rootViews.setOnClickPendingIntent(R.id.purchase_text, this.createOfferIntent());
            // The link color is changed only for non-default themes, with a separate color for
            // "night".
            if (!NotificationOptions.theme.equals("default")) {
                int linkColor = ContextCompat.getColor(context, ColorIds.purchaseLink);
                if (NotificationOptions.theme.equals("night")) linkColor = ContextCompat.getColor(context, ColorIds.purchaseLinkNight);
                rootViews.setTextColor(R.id.purchase_text, linkColor);
            }
        }
        // INVISIBLE rather than GONE keeps the row's space under the offer overlay.
        int timeBarVisibility = showTrialOffer ? View.INVISIBLE : View.VISIBLE;
        rootViews.setViewVisibility(R.id.timeBar_row, timeBarVisibility);

        // Builds a fresh set of Cell objects and timestamps after rendering, replacing the ones
        // filled during this pass.
        computeCells();

        if (Logger.debugEnabled) Logger.debug(LOG_TAG, "update: finished in %d ms", System.currentTimeMillis() - t);
    }

    /**
     * Applies the style's background color to a cell.
     */
    protected void tintCells(RemoteViews views) {
        Integer color = this.style.backgroundColor;
        if (color != null) {
            RemoteViewUtils.setBackgroundColor(views, R.id.cell, color);
        }
    }

    /**
     * Layers two views: the base sky from skyColorsFor goes into skyTop/skyBottom, and the
     * overlays from gradientColorsFor go into gradientTop/gradientBottom.
     */
    protected RemoteViews createBackgroundViews(int index, int currentIndex) {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), MenuIds.cellBackground);
        SkyColors top = this.skyColorsFor(index, currentIndex);
        SkyColors bottom = this.gradientColorsFor(index, currentIndex);
        applyTopGradient(views, top);
        if (bottom != null) {
            applyBottomGradient(views, bottom);
        }
        return views;
    }

    /**
     * Overlay colors: the top is tinted with this cell's color when it differs from the previous
     * cell's color, and the bottom with the next cell's color when that differs. Fields left unset
     * stay -1. The last cell's next index is itself, so it never gets a bottom overlay; past cells
     * resolve every lookup to currentIndex.
     */
    private SkyColors gradientColorsFor(int index, int currentIndex) {
        boolean past = index < currentIndex;
        boolean first = index == 0;
        boolean last = index == this.cells.length - 1;
        boolean current = index == currentIndex;
        int ci = past ? currentIndex : index;
        int currentColor = this.cellSkyColor(ci);
        int previousIndex = past || current ? currentIndex : first ? 0 : index - 1;
        int previousColor = cellSkyColor(previousIndex);
        int nextIndex = last ? this.cells.length - 1 : past ? currentIndex : index + 1;
        int nextColor = this.cellSkyColor(nextIndex);
        SkyColors result = new SkyColors();
        if (previousColor != currentColor) {
            result.topTint = currentColor;
            result.topDrawable = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (nextColor != currentColor) {
            result.bottomTint = nextColor;
            result.bottomDrawable = R.drawable.sky_trasp_semi_transp_gradient;
        }
        return result;
    }

    private static void applyBottomGradient(RemoteViews views, SkyColors top) {
        views.setImageViewResource(ViewIds.gradientTop, top.topDrawable);
        RemoteViewUtils.setColorFilterOpaque(views, ViewIds.gradientTop, top.topTint);
        views.setImageViewResource(ViewIds.gradientBottom, top.bottomDrawable);
        RemoteViewUtils.setColorFilterOpaque(views, ViewIds.gradientBottom, top.bottomTint);
    }

    private static void applyTopGradient(RemoteViews views, SkyColors top) {
        views.setImageViewResource(ViewIds.skyTop, top.topDrawable);
        RemoteViewUtils.setColorFilterOpaque(views, ViewIds.skyTop, top.topTint);
        views.setImageViewResource(ViewIds.skyBottom, top.bottomDrawable);
        RemoteViewUtils.setColorFilterOpaque(views, ViewIds.skyBottom, top.bottomTint);
    }

    /**
     * For another day, cells are spread evenly over 0..24 h: with 9 cells, index 2 gives 2 / 8 *
     * 24 = 6. For today, index 0 is the current decimal hour in the location's zone, the last
     * index is 24, and the rest step from the start hour; with start 12 and interval 3, index 2
     * gives 15.
     */
    public static float cellHour(int index, BitmapTextureTasks timeline, boolean today, LocationInfo info) {
        if (!today)
            return (float)index / (float)(timeline.getCellCount() - 1) * 24f;
        if (index == 0) {
            float timeZone = info.getTimeZone();
            return  TimeUtils.getDecimalHours(TimeUtils.nowInTimeZone(timeZone));
        }
        if (index == timeline.getCellCount() - 1)
            return 24f;
        return timeline.getStartHour() + (index - 1) * timeline.getInterval();
    }

    private boolean isVisible() {
        // An unlocked bar is always visible; a locked one needs a now marker and visibleNow.
        return !this.locked || this.hasNowMarker && this.visibleNow;
    }

    /**
     * Points the shared ephemeris at the cell's GMT time and reports night when the topocentric
     * altitude at the location's earth position is below zero.
     */
    private boolean isNight(int cellIndex) {
        LocationInfo info = this.location.getInfo();
        this.solar.setTime(this.cellTimeMillis(cellIndex));
        return this.solar.topocentricPosition(info.getEarthPosition()).altitude < 0d;
    }

    private List findIntervals(Long start, Long end) {
        ForecastWeather forecast = this.location.weather.forecast;
        return forecast.findForecastIntervals(start, end);
    }

    /**
     * Handles only cells at or after currentIndex, which is every cell when currentIndex is -1.
     * Today's current cell uses the live current weather. Other cells use the picker's interval
     * for the cell, and the last cell instead uses the forecast interval at its GMT time and is
     * forced to hour 24. A missing interval returns early and leaves iconId at -1.
     */
    private void updateWeather(RemoteViews views, int index) {
        boolean current = index == this.currentIndex;
        WeatherIconPicker iconPicker = this.iconPicker;
        if (index >= this.currentIndex) {
            boolean night = this.isNight(index);
            Cell cell = this.cells[index];
            MomentWeather state = null;
            String iconId = null;
            boolean hasPrecipitation = false;
            if (this.moment.isWithinCachedDay() && current) {
                state = this.location.weather.current.weather;
                iconId = iconPicker.pickWeatherId(state);
            }
            else {
                ForecastWeather forecast = this.location.weather.forecast;
                Timestamp cellTimestamp = (Timestamp)this.cellTimes.get(index);
                long cellTimeMillis = cellTimestamp.timestamp;
                WeatherInterval interval = this.intervalFinder.findIntervalForCell(this.cellTimes, index);
                boolean last = index == this.cells.length - 1;
                if (last) {
                    interval = forecast.findForecastIntervalForGmt(cellTimeMillis);
                    cell.hour = 24;
                }
                if (interval == null) return;
                state = interval.getWeather();
                hasPrecipitation = state.sky.precipitation.have();
                iconId = iconPicker.pickWeatherId(state);
                boolean rain = state.sky.precipitation.isRain() || state.sky.precipitation.isHail();
                long start = interval.getStart();
                // When rain or hail starts after the cell time, the label moves to the start: a
                // 15:00 cell with rain from 16:30 gets hour 16.5.
                if (!last && rain && start > cellTimeMillis) {
                    long startHourMillis = TimeUtils.gmtToLocal(start, this.location.getInfo().getTimeZone());
                    cell.hour = TimeUtils.getDecimalHours(startHourMillis);
                }
            }
            if (iconId == null) return;
            float alpha = 1f;
            // Precipitation icons are faded by probability through the icon helper's alpha
            // mapping.
            if (WeatherIcon.isPrecipitation(iconPicker.convertForDayTime(iconId, night))) {
                float probability = state.sky.precipitation.probability;
                alpha = WeatherIcon.computePrecipitationChanceAlpha(probability);
            }
            int countId = this.convertIconId(iconId, night);
            cell.iconId = iconBase + countId;
            cell.hasPrecipitation = hasPrecipitation;
            cell.alpha = alpha;
        }
    }

    /**
     * Both offer links share this intent. Request code 31 with FLAG_UPDATE_CURRENT reuses a
     * matching PendingIntent and updates its extras.
     */
    private PendingIntent createOfferIntent() {
        Intent intent = StoreNavigator.storeIntent(this.getContext(), 2);
        return PendingIntents.getActivityPendingIntent(this.getContext(), 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Context getContext() {
        return this.context;
    }

    public void setLocked(boolean lock) {
        // Takes effect on the next update call.
        this.locked = lock;
    }

    /**
     * Mutable per-cell state, recreated by computeCells. iconId -1 means no icon, and alpha ranges
     * 0..1.
     */
    private static class Cell {
        public MomentWeather weather;
        public boolean hasPrecipitation;
        public int iconId = -1;
        public float temperature = Float.NaN;
        public float hour = 0;
        public RemoteViews views;
        public String label = "";
        public float alpha = 1;
    }

    /**
     * A value of -1 marks a tint or drawable left unset.
     */
    private static class SkyColors {
        public int topTint = -1;
        public int topDrawable = -1;
        public int bottomTint = -1;
        public int bottomDrawable = -1;
    }
}
