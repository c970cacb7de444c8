/*
 * Builds the model of a forecast app widget: a ForecastContainer with a row of day cells, an
 * optional row of time cells and an optional extra section, which buildRemoteViews turns into
 * RemoteViews. setSize decides from the widget size which rows fit, and setSettings supplies the
 * style. buildModel must run after both, because buildLayout reads the stored size and settings to
 * choose layouts, cell widths and cell counts. Each day cell is then filled with colors,
 * background, date, interpolated temperature, icon and click intent. onReceive and
 * onLocationUpdated move the shared Moment from incoming intents and events, then push the change
 * through the MomentModel.
 */
package forecast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.android.DimenUtils;
import app.core.DebugFlags;
import app.forecast.widget.ForecastIntentFactory;
import app.forecast.widget.ItemIntentSource;
import app.forecast.widget.RemoteViewsUpdater;
import app.image.Checks;
import app.location4.WidgetSelectionController;
import app.resources2.DimenIds;
import app.startup.Host;
import app.startup.MomentChangeEvent;
import app.telemetry.CrashReporting;
import app.time.TimeUtils;
import app.units.UnitSystems;
import app.widget.inspector.SmallWidgetDataBuilder;
import clockwidget.DigitWidthMeasurer;
import clockwidget.LayoutSizeAccumulator;
import clockwidget.SmallClockConfigurator;
import i18n.DateNames;
import i18n.Strings;
import yo.lib.mp.model.ui.YoColor;
import rs.lib.mp.event.EventDispatcher2;
import rs.lib.mp.time.Moment;
import style.WidgetStyles;
import v4.AppContext;
import v4.Logger;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings.WidgetTheme;

public class ForecastViewController {
    public boolean isBottomAligned;
    /**
     * Width thresholds in dp: isWideEnough requires narrowWidthDp, isLargeCell compares against
     * wideWidthDp, and shouldShowSection needs more than wideWidthDp + 70 (212 dp with the
     * defaults).
     */
    public int narrowWidthDp = 115;
    public int wideWidthDp = 142;
    /**
     * Listeners are fired by fireUpdate and all removed by release.
     */
    public EventDispatcher2 updateEvent = new EventDispatcher2();
    /**
     * showTitle gates the additional section in buildModel; showDividers feeds the rounded-corner
     * condition shared by fillCell and applyBackground.
     */
    public boolean showTitle = true;
    public boolean showDividers = true;
    /**
     * Uses the runtime class name only when verbose logging is on, otherwise a fixed tag.
     */
    private final String logTag = DebugFlags.verboseLogging ? getClass().getSimpleName() : "ForecastViewController";
    private Context context;
    private final Moment moment;
    private final MomentModel momentModel;
    private final Location location;
    /**
     * Held in pixels, whatever setSize's parameter names say; -1 until the first setSize call, and
     * on API 31+ reduced by twice the system widget inner radius.
     */
    private int widthPx = -1;
    /**
     * Widget height in pixels after setSize removes padding; it is also handed to each day cell as
     * its dayIndex.
     */
    private int widgetHeight;
    /**
     * Index of the highlighted day, 0 being today; it matters only while the time row is visible,
     * since otherwise every day cell counts as selected.
     */
    private int selectedDay;
    private boolean interactionEnabled = true;
    private boolean isAdditionalSectionVisible;
    private ForecastIntentFactory itemProvider;
    /**
     * Compact mode adds a buttons cell when the time row is hidden and turns on the time-row
     * header.
     */
    private boolean isCompact;
    private RemoteViewsUpdater clickListener;
    /**
     * Rebuilt by buildLayout on each buildModel call; fillCell, applyBackground and the time-row
     * builder read it afterwards.
     */
    private CellLayout cellLayout;
    private final SmallWidgetDataBuilder actionHandler;
    private boolean visible;
    private boolean refreshing;
    private Date lastUpdate;
    private DigitWidthMeasurer headerHelper;
    private final WeatherIconPicker iconPicker;
    private ForecastTimeViewController rowsBuilder;
    private LayoutSizeAccumulator dayMeasurer;
    private SmallClockConfigurator textMeasurer;
    private WidgetStyle settings;
    private List cells;
    /**
     * When true, fillWeather shows a fixed 25 in place of real temperatures.
     */
    private boolean useFixedTemperature;
    private ItemIntentSource widgetConfig;
    /**
     * Whether the time-cell row fits; recomputed by setSize and consulted by most layout and fill
     * decisions.
     */
    private boolean timeRowVisible;

    /**
     * Every helper shares the Moment and Location taken from the given model, so moving the moment
     * in onReceive changes what all of them render.
     */
    public ForecastViewController(MomentModel momentModel) {
        timeRowVisible = true;
        context = AppContext.getInstance().getContext();

        lastUpdate = new Date();
        cells = new ArrayList();
        this.momentModel = momentModel;
        moment = momentModel.moment;
        location = momentModel.location;
        headerHelper = new DigitWidthMeasurer(context);
        rowsBuilder = new ForecastTimeViewController(moment, location);
        actionHandler = new SmallWidgetDataBuilder(momentModel, location);
        iconPicker = new WeatherIconPicker();
        dayMeasurer = new LayoutSizeAccumulator(AppContext.getInstance().getContext());
        textMeasurer = new SmallClockConfigurator(AppContext.getInstance().getContext());
    }

    /**
     * Starts from the style's own alpha and background color. Only when the time row is shown and
     * WidgetController.updatesEnabled is off does it switch to per-cell colors from
     * WidgetStyles.resolve, where isFirst picks the variant.
     */
    private void applyColors(boolean isFirst, ForecastCell cell) {
        cell.alpha = settings.alpha;
        cell.color = settings.bgColor;
        if (timeRowVisible && !WidgetController.updatesEnabled) {
            WidgetStyles.CellColors style = WidgetStyles.resolve(settings, isFirst);
            cell.alpha = style.alpha;
            cell.color = style.color;
        }
    }

    /**
     * Recomputes cellLayout from the current size, settings and forecast, so it must follow
     * setSize and setSettings. Day cell width is first measured from padding, icon size and a
     * sample temperature, then replaced by fixed or measured widths for large cells.
     */
    private void buildLayout() {
        CellLayout cellLayout = new CellLayout();
        dayMeasurer.clear();
        dayMeasurer.addDimension(8, 0, true);
        dayMeasurer.addSize(context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_icon_size), 0, true);
        String str = headerHelper.measureWidestDigit();
        // Two widest digits plus a plus sign or a degree mark, matching formatTemperature, which
        // appends the degree sign only when the unit system shows no plus sign.
        str = str + str;
        if (UnitSystems.getCurrent().isPlusSignShown()) {
            str = "+" + str;
        } else {
            str = str + "°";
        }
        dayMeasurer.addText(context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_temperature_size), str, true);
        dayMeasurer.addDimension(2, 0, true);
        // Must be read before measureTodayHeight, which clears and reuses the same dayMeasurer.
        int dayCellWidth = dayMeasurer.getWidth();
        int todayWidth = measureTodayHeight();
        int heightDp = DimenUtils.pxToDp(context, widgetHeight);
        int layoutLiveDayCell = R.layout.forecast_widget_live_day_cell_smaller;
        int layoutDayCell = R.layout.forecast_widget_day_cell_smaller;
        int layoutTimeCell = R.layout.forecast_widget_time_cell_smaller;
        int timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_widget_narrow_view_time_cell_width);
        boolean isCellVisible = timeRowVisible;
        // The height is what isLargeCell tests, so large layouts need a height of at least
        // wideWidthDp or a hidden time row.
        boolean isLargeCell = isLargeCell(heightDp);
        if (isLargeCell) {
            layoutLiveDayCell = R.layout.forecast_widget_live_day_cell;
            layoutDayCell = R.layout.forecast_widget_day_cell;
            layoutTimeCell = R.layout.forecast_widget_time_cell;
            dayCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            // On API 31+ the large day cell is as wide as the larger of icon plus spacing and the
            // measured date text.
            if (Build.VERSION.SDK_INT >= 31) {
                int iconCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_day_cell_icon_size) + context.getResources().getDimensionPixelSize(DimenIds.dimen06);
                int measureDateHeight = measureDateHeight();
                dayCellWidth = Math.max(iconCellWidth, measureDateHeight);
            }
            timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        }
        // Without a time row, day cells switch to layouts that omit the time bar, whatever their
        // size.
        if (!isCellVisible) {
            layoutLiveDayCell = R.layout.forecast_widget_live_day_cell_no_time_bar;
            layoutDayCell = R.layout.forecast_widget_day_cell_no_time_bar;
        }
        int max = location.weather.forecast.findForecastDayCount();
        // With no forecast days reported, up to six day cells are allowed (index 5 plus today).
        int maxDayIndex = (max > 0 ? max - 1 : 5);
        // Counts the cells that fit after the today cell and, in compact mode without a time row,
        // after the buttons cell; capped at maxDayIndex, then +1 for today. Example: widthPx 1000,
        // todayWidth 200, dayCellWidth 150, 7 forecast days gives min(800 / 150 = 5, 6) + 1 = 6
        // cells.
        int numberOfDayCells = Math.min((widthPx - todayWidth - (isCompact && !isCellVisible ? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0)) / dayCellWidth, maxDayIndex) + 1;
        // Time cells are clamped to 3..9. Example with timeCellWidth 120 and no header button:
        // width 1000 gives 8, 2000 gives 9, 200 gives 3.
        int numberTimeCells = Math.max(Math.min((widthPx - (isCellVisible && rowsBuilder.isHeaderEnabled() ? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0)) / timeCellWidth, 9), 3);
        boolean loggingEnabled = Logger.enabled;
        cellLayout.timeCellCount = numberTimeCells;
        // max is reused as the selection color; ORing with -16777216 sets the alpha byte to 0xFF,
        // making the brand color fully opaque.
        max = -16777216 | YoColor.BRAND_COLOR;
        cellLayout.initialized = true;
        if (settings.themeType == WidgetTheme.THEME_LIGHT) {
            max = -5302016;
        } else if (settings.themeType == WidgetTheme.THEME_CUSTOM) {
            // Custom themes derive the selection color from the font color by setting hue to 0
            // (red) and raising saturation and value to at least 0.7; a white font (s 0, v 1)
            // becomes s 0.7, v 1.
            float[] hsv = new float[3];
            Color.colorToHSV(settings.fontColor, hsv);
            hsv[0] = 0.0f;
            hsv[1] = Math.max(hsv[1], 0.7f);
            hsv[2] = Math.max(hsv[2], 0.7f);
            max = Color.HSVToColor(hsv);
        }

        cellLayout.selectedColor = max;
        cellLayout.containerLayoutId = R.layout.forecast_widget_layout;
        cellLayout.liveDayCellLayoutId = layoutLiveDayCell;
        cellLayout.dayCellLayoutId = layoutDayCell;
        cellLayout.stretchCells = true;
        cellLayout.timeCellLayoutId = layoutTimeCell;
        cellLayout.dayCellWidth = dayCellWidth;
        // todayCellWidth is set only for large cells with a time row; buildModel passes it to the
        // TodayCell as the cap on its location-name width.
        if (isLargeCell && isCellVisible) {
            cellLayout.todayCellWidth = todayWidth;
        }
        cellLayout.dayCellCount = numberOfDayCells;
        this.cellLayout = cellLayout;
    }

    /**
     * Applies the layout, sizing hints, colors and background shared by all day cells; only the
     * first cell must be a TodayCell, which buildModel guarantees.
     */
    private void fillCell(boolean isFirst, int i, int count, ForecastDayCell cell) {
        boolean isSelectedCell = (i == this.selectedDay) && timeRowVisible;
        cell.setLayoutId(isFirst ? this.cellLayout.liveDayCellLayoutId : this.cellLayout.dayCellLayoutId);
        // The widget height travels as dayIndex, and 75 or -1 as themeIndex; TodayCell.fillDay
        // compares the two to decide whether to shrink its text.
        cell.setDayIndex(this.widgetHeight);
        cell.setThemeIndex(timeRowVisible ? -1 : 75);
        cell.setBackgroundColor(0);
        cell.setUseImage(this.settings.configured);
        cell.textColor = this.settings.fontColor;
        cell.weatherIcon = this.settings.typeface;
        cell.setSelectedTextColor(this.cellLayout.selectedColor);
        // Same condition as applyBackground's rounded flag, so highlighting and rounded drawables
        // go together.
        cell.setHighlighted(this.settings.roundedCorners && ((!this.isAdditionalSectionVisible && this.showDividers) || (this.isBottomAligned && !timeRowVisible)));
        cell.setShowSeparator(this.cellLayout.showSeparator);
        if (isFirst) {
            TodayCell todayCell = (TodayCell) cell;
            todayCell.setTodayDateVisible(true);
            todayCell.setLocationVisible(timeRowVisible);
        }
        // With alpha at or below 0.02 the flag is inverted, except for a selected first cell.
        // Example at alpha 0: unselected day 2 gets true, selected day 2 gets false, selected day
        // 0 gets true. With higher alpha the flag is simply isSelectedCell.
        applyColors((this.settings.alpha <= 0.02f && (!isFirst || !isSelectedCell)) ? !isSelectedCell : isSelectedCell, cell);
        applyBackground(cell, i, count);
    }

    /**
     * Today uses the current weather; other days use the forecast interval containing 15:00 local
     * time, with the temperature interpolated toward the next interval. It returns without
     * touching the cell when no interval or no weather data exists.
     */
    private void fillWeather(boolean first, long gmt, ForecastDayCell row) {
        long intervalGmt;
        YoNumber temperature;
        WeatherInterval interval;
        MomentWeather weather = null;
        float timeZone = this.location.getInfo().getTimeZone();
        ForecastWeather forecastWeather;
        if (first) {
            weather = location.weather.current.weather;
            temperature = weather.temperature;
        } else {
            forecastWeather = location.weather.forecast;
            // 15:00 local time of the day, expressed as GMT
            intervalGmt = TimeUtils.truncateToDay(gmt) + ((long) ((15.0f - timeZone) * 3600000.0f));
            // Example: time zone +3 gives day start + 12 h GMT, which is 15:00 local.
            interval = forecastWeather.findForecastIntervalForGmt(intervalGmt);
            if (interval == null) {
                return;
            }

            weather = interval.getWeather();
            temperature = new YoNumber();
            temperature.setValue(weather.temperature.getValue());
            // The interpolation factor is the share of this interval already elapsed at
            // intervalGmt: for 12:00–15:00 and a target of 13:30 it is 0.5. An interval with no
            // next keeps its own value.
            if (interval.next != null) {
                temperature.interpolate(interval.next.getWeather().temperature,
                        (float) (intervalGmt - interval.getStart()) / (interval.getEnd() - interval.getStart()));
            }
        }

        if (!weather.have) {
            return;
        }
        if (useFixedTemperature) {
            temperature = new YoNumber();
            temperature.setValue(25.0f);
        }
        // Expired weather shows '?' and hides the icon, but an icon offset is still picked.
        String format = formatTemperature(temperature, weather.isExpired());
        if (!weather.have || weather.isExpired()) {
            row.setIconVisible(false);
        }
        row.setTemperatureText(format);
        row.iconOffset = iconPicker.pickNativeIconOffset(weather, false);
    }

    /**
     * Only the first and last cells get rounded drawables. In compact mode without a time row
     * buildModel passes a count one higher, so the appended buttons cell, not the last day cell,
     * takes the right-hand rounded edge (see fillTodayCell).
     */
    private void applyBackground(ForecastDayCell cell, int i, int count) {
        int defaultResId = R.drawable.widget_rect_background;
        boolean rounded = this.settings.roundedCorners && ((!this.isAdditionalSectionVisible && this.showDividers) || (this.isBottomAligned && !timeRowVisible));
        int resId = defaultResId;
        if (rounded) {
            // Top-rounded when a time row sits below, bottom-rounded when bottom-aligned, and
            // rounded along that whole side otherwise.
            if (i == 0) {
                resId = timeRowVisible ? R.drawable.widget_rect_background_left_top_rounded : this.isBottomAligned ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background_left_rounded;
            } else if (i == count - 1 && !this.isCompact) {
                resId = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : this.isBottomAligned ? R.drawable.widget_rect_background_right_bottom_rounded : R.drawable.widget_rect_background_right_rounded;
            } else if (i == count - 1 && isCompact) {
                resId = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : R.drawable.widget_rect_background_right_rounded;
            }
        }
        cell.imageResId = resId;
    }

    /**
     * The value must pass isWideEnough and also exceed wideWidthDp + 70 dp in pixels; 0 passes the
     * first test but fails the second.
     */
    private boolean shouldShowSection(int widthDp) {
        return isWideEnough(widthDp) && widthDp > DimenUtils.dpToPx(context, this.wideWidthDp + 70);
    }

    /**
     * Styles the compact buttons cell as the right end of the row; applyColors(false) gives it the
     * non-first color variant.
     */
    private void fillTodayCell(ForecastCell todayCell) {
        if (settings.roundedCorners) {
            todayCell.imageResId = R.drawable.widget_rect_background_right_top_rounded;
        } else {
            todayCell.imageResId = R.drawable.widget_rect_background;
        }

        todayCell.setUseImage(settings.configured);
        applyColors(false, todayCell);
    }

    /**
     * Returns '?' for expired data, a reported error or NaN, and records NaN as an exception.
     * Otherwise it returns the unit-system text, with a degree sign only when no plus sign is
     * shown.
     */
    private String formatTemperature(YoNumber number, boolean isExpired) {
        String str;
        float value = number.getValue();
        String str2 = "?";
        if (isExpired || number.getError() != null) {
            str = str2;
        } else if (Float.isNaN(value)) {
            CrashReporting.recordException(new IllegalStateException("temperature value is NaN"));
            str = str2;
        } else {
            str = UnitSystems.format("temperature", value, false);
            if (!UnitSystems.getCurrent().isPlusSignShown()) {
                str = str + "°";
            }
        }
        return str;
    }

    /**
     * Base padding is 2 dp, plus a 4 dp shadow width for the device theme or when updates are
     * enabled. shadow returns three times the sum and takes precedence over apply, which returns
     * twice it. Example at density 1 with shadow: 18, 12, or 2 when neither flag is set.
     */
    private int getPadding(boolean apply, boolean shadow) {
        int padding = DimenUtils.dpToPx(context, 2);
        int shadowWidth = (this.settings.themeType == WidgetTheme.THEME_DEVICE || WidgetController.updatesEnabled) ? DimenUtils.dpToPx(context, 4) : 0;
        if (shadow) {
            return (shadowWidth + padding) * 3;
        }
        if (apply) {
            return (shadowWidth + padding) * 2;
        }
        return padding;
    }

    /**
     * Returns a width: the wider of today's formatted date and '+00' at the live-cell date size,
     * plus 6 dp.
     */
    private int measureDateHeight() {
        int dateWidth;
        int maxWidth;
        int padding;
        dayMeasurer.clear();
        String dateFormat = Strings.getDateFormat(Strings.getLocale());
        dayMeasurer.addText(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), DateNames.format(this.moment.getCurrentLocalTime(), dateFormat),
                true);
        dateWidth = dayMeasurer.getWidth();
        dayMeasurer.clear();
        dayMeasurer.addText(context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), "+00", true);
        int signWidth = dayMeasurer.getWidth();
        padding = DimenUtils.dpToPx(this.context, 6);
        maxWidth = Math.max(dateWidth, signWidth);
        return maxWidth + padding;
    }

    private String formatDate(long timestamp) {
        return DateNames.format(timestamp, Strings.getDateFormat(Strings.getLocale()));
    }

    /**
     * Also returns a width: the wider of today's date and the localized 'Today' label, plus 6 dp;
     * buildLayout subtracts it from widthPx for the today cell.
     */
    private int measureTodayHeight() {
        dayMeasurer.clear();
        String dateFormat = Strings.getDateFormat(Strings.getLocale());
        dayMeasurer.addText(
                context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size),
                DateNames.format(moment.getCurrentLocalTime(), dateFormat),
                true
        );
        int dateWidth = dayMeasurer.getWidth();
        dayMeasurer.clear();
        dayMeasurer.addText(
                context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size),
                Strings.localize("Today"),
                true
        );
        return DimenUtils.dpToPx(context, 6) + Math.max(dateWidth, dayMeasurer.getWidth());
    }

    /**
     * 0, an unknown size, counts as wide enough; any other value is compared against narrowWidthDp
     * converted to pixels.
     */
    private boolean isWideEnough(int widthDp) {
        if (widthDp == 0 || widthDp >= DimenUtils.dpToPx(context, narrowWidthDp)) {
            return true;
        }
        return false;
    }

    /**
     * False only when the value is below wideWidthDp and the time row is visible; without a time
     * row every cell counts as large.
     */
    private boolean isLargeCell(int cellWidthDp) {
        if (cellWidthDp < wideWidthDp) {
            if (timeRowVisible) {
                return false;
            }
        }
        return true;
    }

    private void logDebug(String format, Object... args) {
        Logger.debugf(logTag, format, args);
    }

    /**
     * Sets the day label, weekend coloring, weather and click intent. Without a time row every
     * cell is treated as selected for its intent.
     */
    private void fillDayCell(boolean isTodayCell, int dayOffset, long gmt, ForecastDayCell cell) {
        TodayCell todayCell;
        boolean isSelectedCell = false;
        if (timeRowVisible) {
            if (dayOffset == selectedDay) {
                isSelectedCell = true;
            }
        } else {
            isSelectedCell = true;
        }

        DebugFlags debugFlags = DebugFlags.instance;
        // 15:00 of the day at dayOffset
        long startOfDay = TimeUtils.getDayStart(gmt) + 54000000 + ((long) 86400000 * ((long) dayOffset));
        long timestamp = 0;
        // Only the today cell with a time row shows the current date and the location; its intent
        // timestamp stays 0, while other cells pass their 15:00 timestamp.
        if (isTodayCell && timeRowVisible) {
            todayCell = (TodayCell) cell;
            String dateFormat = Strings.getDateFormat(Strings.getLocale());
            cell.setDayName(DateNames.format(gmt, dateFormat));
            todayCell.setLocationName(location.getInfo().formatTitle());
        } else {
            cell.setDayName(formatDate(startOfDay));
            timestamp = startOfDay;
        }

        cell.setUseSelectedColor(location.getInfo().isWeekend(startOfDay));
        fillWeather(isTodayCell, startOfDay, cell);
        // With interaction off or no factory set, the cell gets no click intent.
        if (interactionEnabled && itemProvider != null) {
            cell.setClickIntent(itemProvider.createIntent(dayOffset, isSelectedCell, location.getInfo(), timestamp));
        }
    }

    /**
     * Compact mode also enables the time-row header, whose button width buildLayout subtracts
     * before counting time cells.
     */
    public void setCompact(boolean compact) {
        isCompact = compact;
        rowsBuilder.setHeaderEnabled(compact);
    }

    /**
     * The values are handled as pixels: they are compared with dpToPx thresholds and logged
     * through pxToDp. Returns false only when both equal the stored values.
     */
    public boolean setSize(int widthDp, int heightDp) {
        if (widthPx == widthDp && widgetHeight == heightDp) {
            return false;
        }
        widthPx = widthDp;
        widgetHeight = heightDp;
        // On API 31+ the width loses the system inner corner radius on both sides.
        if (Build.VERSION.SDK_INT >= 31 && widthDp > 0) {
            widthPx -= context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius) * 2;
        }

        // Example at density 1 with no shadow: height 300 tests 296 for the time row (>= 115) and
        // 294 for the section (> 212). Both pass, so widgetHeight becomes 300 - 4 - 6 = 290.
        timeRowVisible = isWideEnough(heightDp - getPadding(true, false));
        isAdditionalSectionVisible = shouldShowSection(heightDp - getPadding(true, true));
        if (timeRowVisible) {
            widgetHeight -= getPadding(true, false);
            if (isAdditionalSectionVisible) {
                widgetHeight -= getPadding(true, true);
            }
        }

        Logger.infof(logTag, "setSize: widthDp=%d, heightDp=%d, timeRowVisible=%b, myIsAdditionalSectionVisible=%b",
                DimenUtils.pxToDp(context, widthDp), DimenUtils.pxToDp(context, heightDp), timeRowVisible, isAdditionalSectionVisible);
        return true;
    }

    public void setWidgetConfig(ItemIntentSource intentSource) {
        widgetConfig = intentSource;
        rowsBuilder.setTemperatureBarProvider(intentSource);
    }

    public void setSettings(WidgetStyle override) {
        settings = override;
    }

    /** Drops the update listeners, so a view replaced by a new render no longer triggers redraws. */
    public void release() {
        updateEvent.removeAll();
    }

    /**
     * Notifies everything registered on updateEvent; release removes those listeners.
     */
    public void fireUpdate() {
        updateEvent.fire();
    }

    /**
     * 78 dp converted to pixels.
     */
    public int getMinWidgetHeight() {
        return DimenUtils.dpToPx(context, 78);
    }

    /**
     * Builds a fresh model on each call, so every render reflects the current size, settings and
     * moment.
     */
    public RemoteViews buildRemoteViews() {
        return buildModel().buildRemoteViews();
    }

    /**
     * buildLayout must run first because everything below reads cellLayout. The time-row builder
     * gets the container only when the time row is shown, and it is built last so it sees the
     * final settings.
     */
    public ForecastCell buildModel() {
        rowsBuilder.setSunPositionEnabled(interactionEnabled);
        actionHandler.setEnabled(interactionEnabled);
        ForecastContainer container = new ForecastContainer();

        int dayCount;
        boolean isTodayCell;
        ForecastDayCell cell;
        long timestamp;

        container.clearCells();
        buildLayout();
        container.setLayoutId(cellLayout.containerLayoutId);
        container.setTimeBarVisible(timeRowVisible);
        if (timeRowVisible) {
            rowsBuilder.setContainer(container);
        }
        actionHandler.styleData = settings;
        actionHandler.layoutData = cellLayout;

        timestamp = moment.getCurrentLocalTime();
        cells.clear();

        int count = cellLayout.dayCellCount;
        // The first cell is always a TodayCell; fillCell and fillDayCell cast it.
        for (dayCount = 0; dayCount < count; dayCount++) {
            isTodayCell = dayCount == 0;
            if (isTodayCell) {
                cell = new TodayCell();
                ((TodayCell) cell).setMaxWidth(cellLayout.todayCellWidth);
            } else {
                cell = new ForecastDayCell();
            }

            // Hidden cells (device theme) skip setting their own text and selection colors when
            // rendered, as TodayCell shows.
            cell.setHidden(settings.themeType == WidgetTheme.THEME_DEVICE);
            cell.setSelected(!timeRowVisible || dayCount == selectedDay);

            // The count is one higher in compact mode without a time row, so applyBackground
            // leaves the last day cell square for the buttons cell.
            fillCell(isTodayCell, dayCount, isCompact && !timeRowVisible ? cellLayout.dayCellCount + 1 : cellLayout.dayCellCount, cell);
            fillDayCell(isTodayCell, dayCount, timestamp, cell);
            container.addDayCell(cell);
        }

        // The buttons cell is appended only in compact mode without a time row, and it carries the
        // click listener.
        if (isCompact && !timeRowVisible) {
            ForecastButtonsCell buttonsCell = new ForecastButtonsCell();
            buttonsCell.setHidden(settings.themeType == WidgetTheme.THEME_DEVICE);
            fillTodayCell(buttonsCell);
            buttonsCell.setListener(clickListener);
            container.addDayCell(buttonsCell);
        }

        if (timeRowVisible) {
            rowsBuilder.setSunPositionEnabled(interactionEnabled);
            rowsBuilder.setSettings(cellLayout);
            rowsBuilder.setTheme(settings);
            ForecastTimeViewController forecastTimeViewController = rowsBuilder;
            // count is reused as a flag: 1 when alpha is at or below 0.02. Low-res mode results
            // when alpha is above that or today is selected; for example, alpha 0 with day 2
            // selected renders at full resolution.
            count = settings.alpha <= 0.02f ? 1 : 0;
            isTodayCell = selectedDay == 0;
            forecastTimeViewController.setLowRes(count == 0 || isTodayCell);
            rowsBuilder.build();
        }

        // The extra section appears only when setSize found room for it and showTitle is on.
        if (showTitle && isAdditionalSectionVisible) {
            container.setAdditionalCell(actionHandler.buildWidgetData());
        }

        return container;
    }

    /**
     * Requires a locationId extra, and target id 7 goes to the data builder instead. Otherwise the
     * moment moves to the given date, else to the given time, else back to live; then an optional
     * item id is stored and the change is propagated.
     */
    public void onReceive(Intent intent) {
        long localDay;
        BaseBundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        if (locationId == null) {
            return;
        }

        if (7 == extras.getInt("extra_target_id")) {
            actionHandler.onLocationIntent(intent);
            return;
        }

        long localTime;
        String date = extras.getString("date");
        localDay = TimeUtils.parseDate(date);
        String time = extras.getString("time");
        localTime = TimeUtils.parseTime(time);
        Logger.info(logTag, "onReceive: dateText=" + date + ", timeText=" + time);
        Logger.info(logTag, "onReceive: date=" + localDay + ", localTime=" + localTime);
        Moment moment = this.moment;
        if (localDay != 0) {
            // setLocalDay runs only when the day differs or the day part is not 'day'.
            if (TimeUtils.dayDelta(moment.getLocalTime(), localDay) != 0 || !"day".equals(moment.dayPart)) {
                moment.setLocalDay(localDay);
            }
        } else if (localTime != 0) {
            moment.setLocalTime(localTime);
        } else if (!moment.isLive()) {
            moment.goLive();
        }

        WidgetSelectionController controller = Host.INSTANCE.getWidgetSelectionController();
        // -1 marks an absent item id; a present one is stored under settings.iconSize.
        if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
            controller.putSparseValue(settings.iconSize, intent.getExtras().getInt("extra_item_id"));
        }

        // The selection controller is updated first, then the moment dispatches its change, then
        // the model is invalidated and reapplied so it recomputes from the moved moment.
        controller.update(locationId, moment);
        moment.dispatchChange();

        momentModel.invalidateAll();
        momentModel.apply();
    }

    public boolean isTimeRowVisible() {
        return timeRowVisible;
    }

    /**
     * An event for this location, matched by id or resolved id, copies its moment. Any other event
     * returns this moment to live and dispatches the change.
     */
    public void onLocationUpdated(MomentChangeEvent event) {
        Moment moment = momentModel.moment;
        Location location = this.location;
        if (Checks.equalsSafe(location.getId(), event.widgetName)
                || Checks.equalsSafe(location.getResolvedId(), event.widgetName)) {
            moment.assign(event.moment);
        } else {
            moment.goLive();
            moment.dispatchChange();
        }
    }

    /**
     * The same listener serves the compact buttons cell and the time-row header.
     */
    public void setClickListener(RemoteViewsUpdater listener) {
        clickListener = listener;
        rowsBuilder.setHeaderListener(listener);
    }

    public void setItemProvider(ForecastIntentFactory factory) {
        this.itemProvider = factory;
    }

    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
        logDebug("setInteractionEnabled: %b", Boolean.valueOf(enabled));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the owning widget is reloading the weather that these cells show. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        logDebug("setRefreshing: %b", Boolean.valueOf(refreshing));
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * The index is matched against day offsets in buildModel; 0 is the today cell.
     */
    public void setSelectedDay(int day) {
        logDebug("setSelectedDay: %d", Integer.valueOf(day));
        selectedDay = day;
    }
}
