/*
 * Builds the RemoteViews for the large clock widget from the location's moment model, its weather
 * and the widget settings. Callers set widgetInfos, the widths and the actions, then call
 * buildRemoteViews. That method picks a layout variant and fills in the clock, date, alarm,
 * location title, weather and buttons, then wraps the result when the device theme is used. The
 * clock and date views receive a time zone and a format pattern, so they keep time on their own. A
 * second path, guarded by clockOnly, writes the clock and date text directly and relies on two
 * TickTimers, created in initViews and started in startUpdates, which reschedule themselves to the
 * next minute and the next day and fire changeEvent.
 */
package app.widget.clock

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.android.DeviceUtils
import app.android.DimenUtils
import app.android.DimensionExtensions
import app.android.PendingIntents
import app.core.DebugFlags
import i18n.DateNames
import i18n.Strings
import app.resources2.DimenIds
import app.time.DateLabelBuilder
import app.time.TimeServices
import app.time.TimeUtils
import app.widget.PendingIntentProvider
import app.widget.WidgetLocationHolder
import app.widget4.WidgetRenderer
import clockwidget.ClockTextSizeCalculator
import clockwidget.ClockViewParams
import clockwidget.ClockViewParamsBuilder
import clockwidget.NextAlarmTextProvider
import clockwidget.TextWidthMeasurer
import math.MathUtils
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.time.Moment
import v4.AppContext
import v4.Logger
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetSettings
import widget.RemoteViewUtils

/**
 * Each buildRemoteViews call inflates fresh RemoteViews, except for the shared emptyViews instance
 * returned when the location has no resolved id.
 */
class ClockBigViewController(private val model: WidgetLocationHolder) : GrandpaController() {
    private val context: Context = AppContext.instance.get().context
    /**
     * Must be assigned before buildRemoteViews runs; as a lateinit property, reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var widgetInfos: WidgetSettings
    @set:JvmName("setAvailableWidthProperty") var availableWidth = 0
    /**
     * Assigning width as a property leaves isWide unchanged; only the setWidth function recomputes
     * it.
     */
    @set:JvmName("setWidthProperty") var width = 0
    @set:JvmName("setFlagUnusedProperty") var flagUnused = false
    /**
     * True when width is at least 145 dp converted to pixels; it selects the 145 layouts and the
     * 64 dp clock font.
     */
    private var isWide = false
    @set:JvmName("setConfigurationActionProperty") var configurationAction: PendingIntentProvider? = null
    @set:JvmName("setRefreshActionProperty") var refreshAction: PendingIntentProvider? = null
    private val layoutHelper: ClockViewParamsBuilder = ClockViewParamsBuilder(context)
    /**
     * Created once and returned as it is whenever the location id is unresolved.
     */
    private val emptyViews: RemoteViews = RemoteViews(context.packageName, yo.app.R.layout.empty_layout)
    @JvmField
    var changeEvent: EventDispatcher2 = EventDispatcher2()

    private var logTag = "ClockBigViewController"
    /**
     * Fixed at false, so buildRemoteViews fills the views from layoutHelper params, and initViews
     * and startUpdates return before creating or starting any timer.
     */
    private val clockOnly = false
    private val textMeasure: TextWidthMeasurer = TextWidthMeasurer(context)

    /**
     * Meant to fire at each local day boundary to refresh the date; null until initViews and again
     * after dispose.
     */
    private var dateTimer: TickTimer? = null

    /**
     * Meant to fire just after each minute boundary; it has the same lifecycle as dateTimer.
     */
    private var clockTimer: TickTimer? = null

    private val clockLayout: ClockTextSizeCalculator = ClockTextSizeCalculator(context)

    init {
        // In debug builds the tag becomes this object's toString() text, so log lines from
        // separate instances can be told apart.
        if (DebugFlags.debug) {
            logTag = toString()
        }
    }

    /**
     * The weekday array is indexed by dayOfWeek - 1, so a dayOfWeek of 1 reads index 0, while the
     * month array takes the month value directly. The day of month is passed as plain digits, and
     * a null current language throws IllegalStateException.
     */
    private fun buildDateText(): String {
        val localTime: Long = model.momentModel.moment.localTime
        return DateLabelBuilder.build(
            DateNames.weekdayNames()[TimeUtils.dayOfWeek(localTime) - 1],
            DateNames.monthNames()[TimeUtils.month(localTime)],
            "" + TimeUtils.dayOfMonth(localTime),
            Strings.localeOf(checkNotNull(Strings.currentLanguage()))
        )
    }

    /**
     * Same as buildDateText but with short weekday names; used when the alarm text has to share
     * the date line.
     */
    private fun buildShortDateText(): String {
        val localTime: Long = model.momentModel.moment.localTime
        return DateLabelBuilder.build(
            DateNames.shortWeekdayNames()[TimeUtils.dayOfWeek(localTime) - 1],
            DateNames.monthNames()[TimeUtils.month(localTime)],
            "" + TimeUtils.dayOfMonth(localTime),
            Strings.localeOf(checkNotNull(Strings.currentLanguage()))
        )
    }

    private fun log(message: String) {
        if (v4.Logger.enabled) v4.Logger.debug(logTag, message)
    }

    /**
     * Reschedules before dispatching because TickTimer restarts with whatever interval is set
     * during the dispatch, so the next minute's delay is already in place when the timer resumes.
     */
    private fun onClockTick() {
        log("onClockControllerTick")
        scheduleClockTick()
        changeEvent.dispatch()
    }

    /**
     * Same order as onClockTick: the next day's delay is set before listeners run.
     */
    private fun onDateTick() {
        log("onDateControllerTick")
        scheduleDateTick()
        changeEvent.dispatch()
    }

    /**
     * Both timers are null-checked, so this also works when initViews never created them.
     */
    override fun dispose() {
        log("dispose")
        changeEvent.removeAll()
        dateTimer?.cancel()
        dateTimer = null
        clockTimer?.cancel()
        clockTimer = null
    }

    /**
     * Always reports the intent as unhandled.
     */
    override fun handleIntent(intent: Intent): Boolean {
        return false
    }

    /**
     * Returns emptyViews before any layout is inflated when the location has no resolved id;
     * otherwise it needs widgetInfos set and, for the wide variants, a prior setWidth.
     */
    fun buildRemoteViews(): RemoteViews {
        // The size goes to layoutHelper first so that buildViewParams below computes text sizes
        // for the current widths.
        layoutHelper.setSize(availableWidth, width)
        val locationId = model.location.resolvedId ?: return emptyViews

        val locationTitle = LocationInfoCollection.get(locationId).formatTitle()
        layoutHelper.momentModel = model.momentModel

        // get layout to start with
        var layoutId = yo.app.R.layout.clock_widget_layout
        // Later checks override earlier ones, so the device theme wins over bold: a wide, bold
        // widget with the device theme gets clock_widget_layout_145_device_theme.
        if (widgetInfos.boldFont) layoutId = yo.app.R.layout.clock_widget_layout_bold
        if (widgetInfos.theme === WidgetSettings.WidgetTheme.THEME_DEVICE) layoutId = yo.app.R.layout.clock_widget_layout_device_theme
        if (isWide) {
            layoutId = yo.app.R.layout.clock_widget_layout_145
            if (widgetInfos.boldFont) layoutId = yo.app.R.layout.clock_widget_layout_145_bold
            if (widgetInfos.theme === WidgetSettings.WidgetTheme.THEME_DEVICE) layoutId = yo.app.R.layout.clock_widget_layout_145_device_theme
        }

        var row1 = RemoteViews(context.packageName, layoutId)
        // Device-theme layouts keep their own background; only other themes get the settings
        // background, which also depends on whether this is the home location.
        if (widgetInfos.theme !== WidgetSettings.WidgetTheme.THEME_DEVICE) {
            WidgetRenderer.applyBackground(row1, R.id.widget_background, widgetInfos, model.isHomeLocation)
        }

        // Starts as the upper location-name view; the params branch may switch it to the view
        // below the clock.
        var obsoleteViewId = R.id.location_name
        if (!clockOnly) {
            // layoutHelper receives the location title as its date text before the params are
            // built.
            layoutHelper.setDateText(locationTitle)
            val params: ClockViewParams = layoutHelper.buildViewParams()
            // AM/PM is shown only when the device is not set to 24-hour time.
            RemoteViewUtils.setVisibility(row1, R.id.ampm, !DateFormat.is24HourFormat(context))
            // The clock, AM/PM and date views all get the GMT zone string from params, so they
            // show the time at that location rather than the device's local time.
            row1.setString(R.id.ampm, "setTimeZone", params.gmtString)
            applyTextColor(row1, R.id.ampm)
            row1.setString(R.id.clock, "setTimeZone", params.gmtString)
            applyTextColor(row1, R.id.clock)
            // Text size and vertical padding come from the calculated params; the AM/PM size is
            // passed in raw pixels.
            var p = params.baseClockParams.timeParams
            RemoteViewUtils.setTextSize(row1, R.id.clock, p.textSize)
            row1.setViewPadding(R.id.clock, 0, p.topPadding, 0, p.bottomPadding)
            p = params.baseClockParams.amPmParams
            row1.setViewPadding(R.id.ampm, 0, p.topPadding, 0, p.bottomPadding)
            row1.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_PX, p.textSize.toFloat())
            // The date text is set as the view's format pattern for both 12- and 24-hour modes, so
            // the view renders it against the current time in the given zone.
            row1.setCharSequence(R.id.date, "setFormat24Hour", params.dateText)
            row1.setCharSequence(R.id.date, "setFormat12Hour", params.dateText)
            row1.setString(R.id.date, "setTimeZone", params.gmtString)
            applyTextColor(row1, R.id.date)
            // When params.big is true, the title moves below the clock and location_name is
            // hidden; otherwise location_name_below is hidden.
            obsoleteViewId = if (params.big) R.id.location_name_below else R.id.location_name
            RemoteViewUtils.setVisibility(row1, if (!params.big) R.id.location_name_below else R.id.location_name, false)

            // With an alarm, the alarm row replaces the two empty gap views; without one, the gaps
            // are shown and the alarm row is hidden.
            RemoteViewUtils.setVisibility(row1, R.id.alarm_container, params.hasNextAlarm)
            RemoteViewUtils.setVisibility(row1, R.id.underline_box_top_empty_gap, !params.hasNextAlarm)
            RemoteViewUtils.setVisibility(row1, R.id.underline_box_bottom_empty_gap, !params.hasNextAlarm)
            if (params.hasNextAlarm) {
                setTextWithColor(row1, R.id.alarm_time, params.nextAlarmText)
                RemoteViewUtils.setColorFilter(row1, R.id.alarm_icon, widgetInfos.textColor)
                // Tapping the alarm row launches the intent from DeviceUtils.getAlarmsIntent.
                val pendingIntent = PendingIntents.getActivityPendingIntent(context, 0, DeviceUtils.getAlarmsIntent(), 0)
                row1.setOnClickPendingIntent(R.id.alarm_container, pendingIntent)
            }
        } else {
            // This path writes static clock and date text, which the timers refresh through
            // changeEvent.
            updateDateViews(row1)
            updateClockViews(row1)
        }

        // Runs on both paths: it shows whichever title view was chosen and writes the title into
        // it.
        RemoteViewUtils.setVisibility(row1, obsoleteViewId, true)
        setTextWithColor(row1, obsoleteViewId, locationTitle)

        // weather
        val weather: MomentWeather = model.momentModel.weather
        val temp = WeatherUtil.formatTemperature(weather, false, false)
        // A result of exactly "?" counts as invalid weather: the icon is hidden and the wind text
        // is replaced by "?".
        val isTemperatureValid = "?" != temp
        setTextWithColor(row1, R.id.temperature, temp)
        WidgetRenderer.applyMomentIcon(row1, R.id.weather_icon, widgetInfos.resolveIconSet(context), model.momentModel)
        RemoteViewUtils.setVisibility(row1, R.id.weather_icon, isTemperatureValid)
        // Wind reads as the speed text, then a space and the short direction when there is one;
        // for example, speed "5" with direction "NW" gives "5 NW".
        var wind = WeatherUtil.formatWindSpeed(weather)
        val direction = WeatherUtil.formatShorterWindDirection(weather)
        if (!TextUtils.isEmpty(direction)) wind += " " + direction
        if (!isTemperatureValid) {
            wind = "?"
        }
        setTextWithColor(row1, R.id.wind, wind)

        // own buttons
        val info = model.info
        // Controls appear only if the location info asks for them, and the configuration view is
        // hidden from API 31 (Android S) onward.
        RemoteViewUtils.setVisibility(row1, R.id.buttons_container, info.isShowControls)
        WidgetRenderer.applyConfigButtons(row1, widgetInfos, flagUnused)
        RemoteViewUtils.setVisibility(row1, R.id.configuration, Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        // Click handlers are attached only for the actions that were set.
        configurationAction?.let { row1.setOnClickPendingIntent(R.id.btn_configuration, it.build()) }
        refreshAction?.let { row1.setOnClickPendingIntent(R.id.btn_refresh, it.build()) }
        // Device-theme layouts are nested inside a fresh empty_layout root, and that root is
        // returned instead.
        if (widgetInfos.theme === WidgetSettings.WidgetTheme.THEME_DEVICE) {
            val root = RemoteViews(context.packageName, yo.app.R.layout.empty_layout)
            root.addView(R.id.empty_layout_root, row1)
            row1 = root
        }

        return row1
    }

    /**
     * In the clockOnly path this must run before startUpdates, which checks that both timers are
     * non-null.
     */
    fun initViews(widgetController: ClockWidgetController) {
        if (!clockOnly) return
        dateTimer = TickTimer()
        clockTimer = TickTimer()
    }

    fun setConfigurationAction(configurationAction: PendingIntentProvider?) {
        this.configurationAction = configurationAction
    }

    fun setWidth(width: Int) {
        this.width = width
        // Example: at density 2.0, 145 dp is 290 px, so a width of 300 is wide and a width of 280
        // is not.
        isWide = width >= MathUtils.toIntRoundedFloat(DimensionExtensions.dpToPx(145, context))
    }

    fun setRefreshAction(refreshAction: PendingIntentProvider?) {
        this.refreshAction = refreshAction
    }

    fun setFlagUnused(flagUnused: Boolean) {
        this.flagUnused = flagUnused
    }

    fun setAvailableWidth(availableWidth: Int) {
        this.availableWidth = availableWidth
    }

    /**
     * Writes the formatted local time. If the AM/PM marker is non-empty, it also shows and sizes
     * that marker. The font starts at 48 dp, or 64 dp when wide, and clockLayout then fits the
     * text size and padding; AM/PM is fitted at a third of that size.
     */
    private fun updateClockViews(remoteViews: RemoteViews) {
        val moment: Moment = model.momentModel.moment
        val timePattern = TimeServices.formatter()

        // update clock
        val localTime: Long = moment.localTime
        var text = timePattern.formatTime(localTime, false, false)
        remoteViews.setTextViewText(R.id.clock, text)
        setTextWithColor(remoteViews, R.id.clock, text)
        var amPm = timePattern.getAmPm(localTime)
        var showAmPm = "" != amPm

        if (DebugFlags.debug) {
            amPm = "AM"
            showAmPm = true
        }

        // update layout for just clock
        var clockFontSize = DimenUtils.dpToPx(context, 48)
        if (isWide) clockFontSize = DimenUtils.dpToPx(context, 64)
        RemoteViewUtils.setTextSize(remoteViews, R.id.clock, clockFontSize)
        val clockPadding = DimenUtils.dpToPx(context, 2)
        val clockLayoutParams = clockLayout.calculate(0, clockFontSize, text, clockPadding)
        RemoteViewUtils.setTextSize(remoteViews, R.id.clock, clockLayoutParams.textSize)
        remoteViews.setViewPadding(R.id.clock, 0, clockLayoutParams.topPadding, 0, clockLayoutParams.bottomPadding)
        remoteViews.setViewVisibility(R.id.ampm, if (showAmPm) View.VISIBLE else View.GONE)
        if (showAmPm) {
            setTextWithColor(remoteViews, R.id.ampm, amPm)
            val ampmLayoutParams = clockLayout.calculate(0, clockFontSize / 3, amPm, clockPadding)
            RemoteViewUtils.setTextSize(remoteViews, R.id.ampm, ampmLayoutParams.textSize)
            remoteViews.setViewPadding(R.id.ampm, 0, ampmLayoutParams.topPadding, 0, ampmLayoutParams.bottomPadding)
        }
        if (v4.Logger.enabled) v4.Logger.info("ClockController, updated with text: $text")
    }

    /**
     * Shows the full date first. If there is a next alarm, it sums the gap, the short date and the
     * alarm text measured at the date font size, and keeps the alarm only when that sum plus
     * clockWidth stays below availableWidth, switching the date to its short form.
     */
    private fun updateDateViews(remoteViews: RemoteViews) {
        // update date
        val dateText = buildDateText()
        setTextWithColor(remoteViews, R.id.date, dateText)

        // update alarm
        var alarmText = NextAlarmTextProvider.getNextAlarmText(context)
        var showAlarm = !TextUtils.isEmpty(alarmText)
        if (showAlarm && alarmText != null) {
            val gap = context.resources.getDimensionPixelSize(DimenIds.dimen06)
            val clockWidth = gap + context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            var fontSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            if (!isWide) fontSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
            val shortDateText = buildShortDateText()
            textMeasure.textSize = fontSize
            val dateWidth = gap + textMeasure.measureWidth(shortDateText) + textMeasure.measureWidth(alarmText)
            // When the sum reaches availableWidth, the alarm is hidden and the full date written
            // above stays.
            showAlarm = clockWidth + dateWidth < availableWidth // clock space
            if (showAlarm) setTextWithColor(remoteViews, R.id.date, shortDateText)
        }
        remoteViews.setViewVisibility(R.id.alarm_container, if (showAlarm) View.VISIBLE else View.GONE)
        if (showAlarm) {
            setTextWithColor(remoteViews, R.id.alarm_time, alarmText)
            RemoteViewUtils.setColorFilter(remoteViews, R.id.alarm_icon, widgetInfos.textColor)
            val pendingIntent: PendingIntent = PendingIntents.getActivityPendingIntent(context, 0, DeviceUtils.getAlarmsIntent(), 0)
            remoteViews.setOnClickPendingIntent(R.id.alarm_container, pendingIntent)
        }
    }

    /**
     * Does nothing when the moment is not live, which leaves the previous interval in place.
     */
    private fun scheduleClockTick() {
        val momentModel = model.momentModel
        val moment = momentModel.moment
        if (!moment.isLive()) return
        val localTime = moment.localTime
        // delay until the start of the next minute, plus 100 ms
        val secondTime = (60 - TimeUtils.second(localTime) - 1).toLong() * 1000 + 1000 - localTime % 1000 + 100
        log("updateClockTimerInterval: next tick after $secondTime")
        clockTimer?.updateInterval(secondTime)
    }

    private fun scheduleDateTick() {
        val momentModel = model.momentModel
        val moment = momentModel.moment
        if (!moment.isLive()) return
        val daySeconds = 24 * 60 * 60 * 1000L
        // Delay to the next whole-day multiple of localTime plus 100 ms; for example, at
        // 86,000,000 ms into the day the delay is 400,000 + 100 = 400,100 ms.
        val delay = daySeconds - moment.localTime % daySeconds + 100
        log("updateDateTimerInterval: next tick after $delay")
        dateTimer?.updateInterval(delay)
    }

    /**
     * Each interval is set before start, so TickTimer creates its Timer with the computed delay
     * instead of the default 1000 ms. Call this once: every call adds another tick listener to
     * each timer.
     */
    fun startUpdates() {
        log("start")
        if (!clockOnly) return
        checkNotNull(dateTimer)
        scheduleDateTick()
        dateTimer?.tickEvent?.add { onDateTick() }
        dateTimer?.start()
        checkNotNull(clockTimer)
        clockTimer?.tickEvent?.add { onClockTick() }
        scheduleClockTick()
        clockTimer?.start()
    }

    protected fun applyTextColor(rv: RemoteViews, id: Int) {
        // ORing with 0xFF000000 forces full alpha, so a settings colour with transparency still
        // draws opaque; the device theme keeps the layout's own colours.
        if (widgetInfos.theme !== WidgetSettings.WidgetTheme.THEME_DEVICE) rv.setTextColor(id, widgetInfos.textColor or 0xFF_000_000.toInt())
    }

    /**
     * Every text written through here also gets the settings colour, unless the device theme is
     * used.
     */
    protected fun setTextWithColor(rv: RemoteViews, id: Int, text: String?) {
        rv.setTextViewText(id, text)
        applyTextColor(rv, id)
    }
}
