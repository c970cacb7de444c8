/*
 * Describes a small clock widget's RemoteViews content, built as a ForecastCell from the moment,
 * location and weather of a MomentModel. buildRemoteViews picks a layout from theme, header flag
 * and size, then sets the background, time, date or GMT text, location title, weather icon and
 * click intents. setSize must run before buildRemoteViews, because the big-layout choice reads the
 * stored width and height. viewConfiguration is lateinit and must be assigned before either call.
 * The TickTimer path (initControllers, start, the tick handlers) fires updateEvent just after each
 * minute and day boundary, but only when useControllers is true, and here it is false.
 */
package app.widget.clock

import app.widget.PendingIntentProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import v4.AppContext
import v4.Logger
import clockwidget.SmallClockConfigurator
import app.core.DebugFlags
import app.core.Log2
import app.android.DeviceUtils
import app.android.DimenUtils
import app.android.PendingIntents
import app.android.ResourceUtils
import forecast.ForecastCell
import forecast.WidgetStyle
import i18n.DateNames
import i18n.Strings
import app.widget2.WidgetIconHelper
import remoteviews.WidgetRemoteViewsBuilder
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.time.Moment
import app.startup.Host
import style.WidgetStyles
import app.time.TimeFormatHolder
import app.time.TimeTextUtils
import app.time.TimeUtils
import app.image.Checks
import yo.app.R
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetController
import yo.widget.WidgetSettings.WidgetTheme
import java.util.Locale

/**
 * The moment and location are read from momentModel once, at construction, and are not re-read
 * afterwards.
 */
class ClockSmallViewController(private val momentModel: MomentModel) {
    lateinit var viewConfiguration: WidgetStyle
    /**
     * These timers are created only by initControllers when useControllers is true; start and
     * dispose check the same flag, because touching an unassigned lateinit property throws.
     */
    private lateinit var dateController: TickTimer
    private lateinit var clockController: TickTimer
    private var widthPx: Int = 0
    private var heightPx: Int = 0
    private var customStyle: WidgetStyles.CellColors? = null
    var actionsEnabled: Boolean = false
    var primaryActionBuilder: PendingIntentProvider? = null
    var secondaryActionBuilder: PendingIntentProvider? = null
    var translucent: Boolean = false
    var backgroundResId: Int = 0
    private var logTag: String = "ClockSmallViewController"
    val updateEvent: EventDispatcher2 = EventDispatcher2()

    /**
     * While this is false, initControllers and start return early, and buildRemoteViews takes the
     * SmallClockConfigurator branch instead of writing time and date text itself.
     */
    private val useControllers: Boolean = false

    private val context: Context = AppContext.getInstance().getContext()
    private val moment: Moment = momentModel.moment
    private val location: Location = momentModel.location

    /**
     * In debug mode the tag becomes this object's toString, so log lines from different instances
     * can be told apart.
     */
    init {
        if (DebugFlags.debugMode) {
            logTag = toString()
        }
    }

    private fun scheduleDateTimer() {
        if (!moment.isLive()) {
            return
        }
        val localTime = moment.localTime
        // rest is the milliseconds left until local midnight; for example, localTime % 86400000 =
        // 86000000 gives rest 400000 and dt 400100, so the tick lands 100 ms after the day
        // changes.
        val rest = 86400000L - localTime % 86400000L
        val dt = rest + 100
        logDebug("updateDateTimerInterval: next tick after %d", dt)
        dateController.updateInterval(dt)
    }

    /**
     * Date pattern for the first widget line, best fitting the current locale.
     */
    private fun formatDate(): String {
        // Returns a locale-ordered pattern, not formatted text; buildRemoteViews hands it to
        // cell.setDateFormat.
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd")
        var result = ""
        result += pattern
        return result
    }

    private fun isBigLayout(heightPx: Int): Boolean {
        // provide supposed limit for small 1x1 widget
        val thresholdDp = 72
        // Heights under 72 dp always give the small layout, and the width rule is checked only
        // above that.
        val thresholdPx = DimenUtils.dpToPx(context, thresholdDp)
        if (heightPx < thresholdPx) {
            return false
        }

        // estimate layout width and check if screen is wide enough to host one-line big layout altogether with header and widget bar
        val availableWidthDp = if (!viewConfiguration.shortLabels) {
            // Without short labels, the config button's touch width is subtracted; if it were 48
            // dp, widths of 252 dp or more would qualify.
            300 - ResourceUtils.getDimensionDp(context.resources, R.dimen.widget_config_button_touch_width)
        } else {
            300
        }
        return DimenUtils.pxToDp(context, widthPx) >= availableWidthDp
    }

    private fun logDebug(s: String, vararg os: Any?) {
        if (Logger.debugEnabled) {
            Logger.debug(logTag, s, *os)
        }
    }

    private fun onClockTick() {
        logDebug("onClockControllerTick")
        // Rescheduling happens before listeners run, so the next interval is measured from this
        // tick's time.
        scheduleClockTimer()
        updateEvent.fire()
    }

    private fun onDateTick() {
        logDebug("onDateControllerTick")
        scheduleDateTimer()
        updateEvent.fire()
    }

    /**
     * Provide a tiny icon offset depending on the weather
     */
    private fun getWeatherIconOffset(weather: MomentWeather, isNight: Boolean): Int {
        // A new picker is made on each call; its offset is added to WidgetIconHelper's base
        // resource id.
        return WeatherIconPicker().pickNativeIconOffset(weather, isNight)
    }

    private fun scheduleClockTimer() {
        if (!moment.isLive()) {
            return
        }
        val localTime = moment.localTime
        // whole seconds left in the current minute, then the rest of the current second
        val secondsLeft = 60L - TimeUtils.getSeconds(localTime)
        // For example, at second 42 and 300 ms, secondsLeft is 18 and dt = 17*1000 + (700 + 100) =
        // 17800, which fires 100 ms after the next whole minute.
        val dt = (secondsLeft - 1L) * 1000L + (1000L - localTime % 1000L + 100)
        logDebug("updateClockTimerInterval: next tick after %d", dt)
        clockController.updateInterval(dt)
    }

    fun dispose() {
        logDebug("dispose")
        // Listeners are removed first, so no updateEvent fires after dispose even if a timer is
        // still pending.
        updateEvent.removeAll()
        if (useControllers) {
            clockController.cancel()
        }
        if (useControllers) {
            dateController.cancel()
        }
    }

    fun getCustomStyle(): WidgetStyles.CellColors? {
        return customStyle
    }

    fun setCustomStyle(customStyle: WidgetStyles.CellColors?) {
        this.customStyle = customStyle
    }

    fun buildRemoteViews(): ForecastCell? {
        val cell = WidgetRemoteViewsBuilder()
        cell.setDeviceTheme(viewConfiguration.themeType === WidgetTheme.THEME_DEVICE)
        var clockCoreLayoutResId = R.layout.clock_small_widget_layout
        // Later assignments win: the device theme overrides the bold header layout, and a big size
        // swaps in the 58 variants in the same priority order.
        if (viewConfiguration.showHeader) clockCoreLayoutResId = R.layout.clock_small_widget_layout_bold
        if (viewConfiguration.themeType === WidgetTheme.THEME_DEVICE) clockCoreLayoutResId =
            R.layout.clock_small_widget_layout_device_theme
        val isBigLayout = isBigLayout(heightPx)
        if (isBigLayout) {
            clockCoreLayoutResId = R.layout.clock_small_widget_layout_58
            if (viewConfiguration.showHeader) clockCoreLayoutResId = R.layout.clock_small_widget_layout_58_bold
            if (viewConfiguration.themeType === WidgetTheme.THEME_DEVICE) clockCoreLayoutResId =
                R.layout.clock_small_widget_layout_58_device_theme
        }
        cell.setLayoutId(clockCoreLayoutResId)
        cell.backgroundResId = if (viewConfiguration.roundedCorners) {
            R.drawable.small_widget_background
        } else {
            R.drawable.small_widget_square_background
        }
        // A positive backgroundResId replaces the rounded or square drawable chosen just above.
        if (backgroundResId > 0) {
            cell.backgroundResId = backgroundResId
        }
        var bgColor: Int
        var alpha: Float

        val locationId = location.resolvedId
        val widgetLocationId = Host.widgetSelectionController.locationId
        val homeLocationId = Host.model.locationManager.resolveHomeId()
        // A location counts as selected only if it is the widget's chosen location and is not the
        // home location; it then gets a fixed color at alpha 0.8.
        val selected = Checks.equalsSafe(locationId, widgetLocationId) && locationId != homeLocationId
        bgColor = viewConfiguration.bgColor
        alpha = viewConfiguration.alpha
        if (selected) {
            alpha = .8f
            bgColor = -0xee814f
        }
        cell.backgroundColor = bgColor
        cell.backgroundAlpha = alpha
        // A custom style overrides both the configured colors and the selected highlight.
        if (customStyle != null) {
            cell.backgroundColor = customStyle!!.color
            cell.backgroundAlpha = customStyle!!.alpha
        }
        cell.textColor = viewConfiguration.fontColor
        val timeFormat = TimeFormatHolder.format
        val timeMs = moment.localTime
        var timeString = timeFormat.formatTimeFull(timeMs, false, false)
        // A null time string becomes empty, so the cell never receives null.
        if (timeString == null) {
            timeString = ""
        }
        val amPmMarker = timeFormat.amPmMarker(timeMs)
        // The AM/PM view is shown only when the marker text is non-empty.
        val hasAmPm = !TextUtils.isEmpty(amPmMarker)
        cell.setAmPmVisible(hasAmPm)
        if (useControllers) {
            cell.setTimeText(timeString)
            cell.setAmPmText(amPmMarker)
            // The day-of-week value is shifted down by one to index the weekday array, while the
            // month value indexes the month array unchanged.
            val sdi = TimeUtils.getDayOfWeek(timeMs) - 1
            val days = DateNames.getWeekdayNames()
            val weekday = days[sdi]
            val date = TimeUtils.getDayOfMonth(timeMs)
            val sma = TimeUtils.getMonth(timeMs)
            val months = DateNames.getMonthNames()
            val month = months[sma]
            cell.setDateText(
                TimeTextUtils.formatLongDate(
                    weekday,
                    month,
                    date.toString() + "",
                    Strings.resolveLanguage(Strings.getCurrentLocale())
                )
            )
        } else {
            val configurator = SmallClockConfigurator(context)
            configurator.height = heightPx
            configurator.width = widthPx
            configurator.big = isBigLayout
            configurator.controlsVisible = viewConfiguration.shortLabels
            configurator.configure(cell)
            val hourOffset = moment.timeZone
            // The offset in hours adds the local GMT correction only when the moment is not in the
            // device zone; for example, timeZone 2 and a correction of 60 minutes give 3.0.
            val dayLightSavingHourOffset = if (moment.isDeviceTimeZone()) 0f else TimeUtils.getLocalGmtCorrectionMinutes()
                .toFloat() / 60
            val gmt = TimeTextUtils.formatGmt(hourOffset + dayLightSavingHourOffset)
            cell.setGmtText(gmt)
            Log2.info("ClockSmallViewController, gmtString=$gmt, timeZone=${hourOffset + dayLightSavingHourOffset}, isDeviceTimeZone=${moment.isDeviceTimeZone()}, localGmtCorrectionMinutes=${TimeUtils.getLocalGmtCorrectionMinutes()}")
            val dateString = formatDate()
            cell.setDateFormat(dateString)
        }
        // A missing location info discards the whole cell and returns null, so callers must handle
        // a null result.
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info == null) {
            Log2.severe("WidgetController.updateRemoteViews(), info is null, locationId=$locationId, skipped")
            return null
        }
        cell.setLocationTitle(info.formatTitle())
        val w = momentModel.weather
        cell.setTemperatureText(WeatherUtil.formatTemperature(w, false, false))
        var bigTextVisibility = View.VISIBLE
        // Weather is hidden when there is no data or it has expired, and the icon is then left
        // unset.
        if (!w.have || w.isExpired) {
            bigTextVisibility = View.INVISIBLE
        }
        cell.setWeatherVisible(bigTextVisibility == View.VISIBLE)
        cell.setTypeface(viewConfiguration.typeface)
        if (bigTextVisibility == View.VISIBLE) {
            val isNight = momentModel.isNight
            // The icon id is the base resource id plus a per-weather offset, so the icon resources
            // must sit in that order after the base.
            val k = WidgetIconHelper.getIconResId() + getWeatherIconOffset(w, isNight)
            cell.setWeatherIconResId(k)
        }
        val NON_TRANSPARENT = 255
        val SEMI_TRANSPARENT = 51
        cell.setShortLabels(viewConfiguration.shortLabels)
        // Alpha runs from 0 to 255, so translucent content is drawn at 51/255, which is 20 %.
        cell.setContentAlpha(if (translucent) SEMI_TRANSPARENT else NON_TRANSPARENT)
        // Click intents are attached only in normal mode; a translucent or action-disabled widget
        // gets none.
        if (!translucent && actionsEnabled) {
            // normal mode, full control for the widget
            cell.setWidgetClickIntent(
                WidgetController.createUpdatePendingIntent(context, viewConfiguration.iconSize, location.id, 6)
            )
            //time
            val timeRequestCode = ++WidgetController.requestCounter
            cell.setTimeClickIntent(
                PendingIntents.getActivityPendingIntent(context, timeRequestCode, DeviceUtils.getAlarmsIntent(), 0)
            )
            //date
            val intent = Intent(Intent.ACTION_VIEW)
            intent.component = ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity")
            // The date click is set only when some activity resolves this calendar intent;
            // otherwise the date stays non-clickable.
            if (DeviceUtils.isIntentResolvable(context, intent)) {
                val dateRequestCode = ++WidgetController.requestCounter
                cell.setDateClickIntent(PendingIntents.getActivityPendingIntent(context, dateRequestCode, intent, 0))
            }
            // Copying the mutable properties into locals lets the null checks smart-cast them.
            val primaryActionBuilder = primaryActionBuilder
            if (primaryActionBuilder != null) {
                cell.setPrimaryAction(primaryActionBuilder.build())
            }
            val secondaryActionBuilder = secondaryActionBuilder
            if (secondaryActionBuilder != null) {
                cell.setSecondaryAction(secondaryActionBuilder.build())
            }
        }
        return cell
    }

    fun initControllers() {
        // Must be called before start when useControllers is true, since start uses both timers
        // directly.
        if (!useControllers) return
        dateController = TickTimer()
        clockController = TickTimer()
    }

    /**
     * The size is only stored here; the big-layout result is used only for the log line and is
     * recomputed in buildRemoteViews.
     */
    fun setSize(width: Int, height: Int, isPortrait: Boolean) {
        widthPx = width
        heightPx = height
        val isBigLayout = isBigLayout(height)
        Logger.debug(logTag, "setSize: w=%d, h=%d, port=%b, big=%b", width, height, isPortrait, isBigLayout)
    }

    fun start() {
        logDebug("start")
        if (!useControllers) return
        // Each listener reschedules its own timer and then fires updateEvent, so ticks chain
        // minute by minute and day by day.
        dateController.tickEvent.addListener {
            onDateTick()
        }
        clockController.tickEvent.addListener {
            onClockTick()
        }
        // The first intervals are set before each timer starts, aligning the first tick to the
        // coming boundary.
        scheduleDateTimer()
        dateController.start()
        scheduleClockTimer()
        clockController.start()
    }

    companion object
}
