package app.timebar

import app.ui4.BaseControl
import gl.particles.Vector2
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor
import kotlin.math.max

/**
 * The day's time line under the forecast: a ruler of hours, the temperature ticks, the weather
 * icons and a cursor at the selected time. Time runs left to right (mirrored for right-to-left
 * languages) between leftMargin and width - leftMargin.
 *
 * For today the bar is in full-day mode: it starts at the current hour, hoursVisible hours fill
 * the inner width and the range runs on past midnight into tomorrow. For any other day it shows
 * that day from midnight to midnight.
 */
class TimeBar(val location: Location, val momentModel: MomentModel) : BaseControl() {
    /** The selected time, a copy of the timeline's moment kept in step by its owner. */
    @get:JvmName("moment")
    val moment: Moment = Moment()

    fun getMoment(): Moment = moment

    var leftMargin = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    /** The least width of one hour; the bar never packs hours tighter than this. */
    var hourWidth = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    var todaySkin: DisplayObject? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidateLayout()
        }

    var todayBackSkin: DisplayObject? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidateLayout()
        }

    var tomorrowSkin: DisplayObject? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidateLayout()
        }

    val hoursBar: TimeRuler
    val minorBar: MinorTicksBar
    val weatherLayer: WeatherLayer
    val cursor: CursorView

    private var hoursVisible = 24f
    private var nowPosition = Float.NaN
    private var minorLimitDays = -1
    private var tickOffset = false

    /** The time line as it stood when the finger went down: a drag moves along that line. */
    private var dragStartMs = 0L
    private var dragHourWidth = 1f

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleCursorUpdate()
            invalidateLayout()
        }
    }

    init {
        name = "TimeBar"
        hoursBar = TimeRuler(this)
        minorBar = MinorTicksBar(this)
        weatherLayer = WeatherLayer(this)
        cursor = CursorView(this)
        addChild(hoursBar)
        addChild(weatherLayer)
        addChild(minorBar)
        addChild(cursor)
        moment.onChange.add(momentListener)
        isInteractive = true
    }

    /**
     * A press or a drag along the bar moves the selected time to the finger; the bar's owner hands
     * the moment's change on to the timeline.
     */
    override fun handleMotion(event: PixiEvent): Boolean {
        if (event.isDown) {
            dragStartMs = visibleStartMs
            dragHourWidth = hourScale()
        }
        if (event.isDown || event.isMove) {
            val x = mirrorX(globalToLocal(Vector2(event.x, event.y)).coords[0])
            moment.setLocalTimeMs(dragStartMs + ((x - leftMargin) / dragHourWidth * HOUR_MS).toLong())
        }
        return super.handleMotion(event)
    }

    /** The theme skins the bar (its cursor's parts) under this name before the cursor joins the stage. */
    override fun getStyleName(): String = "TimeBar"

    val isRtl: Boolean
        get() = Strings.rtl

    /** Today is shown from the current hour on; other days from midnight to midnight. */
    val isFullDayMode: Boolean
        get() = moment.isToday

    /** In full-day mode, whether the visible range runs past midnight into tomorrow. */
    val isWrappingDay: Boolean
        get() = isFullDayMode && endOfToday < xToTime(getWidth() - leftMargin)

    /** Local time at the left end of the time line. */
    val visibleStartMs: Long
        get() {
            if (!isFullDayMode) return moment.dayStart
            val now = moment.currentLocalTime
            val hourStart = now - now % HOUR_MS
            if (nowPosition.isNaN()) return hourStart
            // The current time stands at nowPosition, so the line starts that far before it.
            return now - ((nowPosition - leftMargin) / hourScale() * HOUR_MS).toLong()
        }

    /** Local time of the coming midnight. */
    val endOfToday: Long
        get() = moment.todayStart + DAY_MS

    fun getHoursVisibleValue(): Float = hoursVisible

    fun setHoursVisible(hours: Int) {
        if (hoursVisible == hours.toFloat()) return
        hoursVisible = hours.toFloat()
        invalidateLayout()
    }

    /** The x where the current time stands in full-day mode, as the panel beside the bar asks. */
    fun setNowPosition(x: Float) {
        if (nowPosition == x) return
        nowPosition = x
        invalidateLayout()
    }

    /** How many days ahead the temperature ticks go; -1 for no limit. */
    fun setMinorLimit(days: Int) {
        if (minorLimitDays == days) return
        minorLimitDays = days
        minorBar.invalidateLayout()
    }

    fun getMinorLimit(): Int = minorLimitDays

    /** Whether the hour ticks start half an hour in, leaving room for the cap at the left end. */
    fun setTickOffset(value: Boolean) {
        if (tickOffset == value) return
        tickOffset = value
        invalidateLayout()
    }

    fun getTickOffset(): Boolean = tickOffset

    /** Width of one hour on the line. */
    private fun hourScale(): Float {
        val inner = getWidth() - 2 * leftMargin
        val hours = if (isFullDayMode) hoursVisible else 24f
        if (inner <= 0f || hours <= 0f) return max(hourWidth, 1f)
        return max(hourWidth, inner / hours)
    }

    fun timeToX(time: Long): Float {
        return leftMargin + (time - visibleStartMs).toFloat() / HOUR_MS * hourScale()
    }

    fun xToTime(x: Float): Long {
        return visibleStartMs + ((x - leftMargin) / hourScale() * HOUR_MS).toLong()
    }

    /** Turns a left-to-right x into the x to draw at, for right-to-left languages too. */
    fun mirrorX(x: Float): Float = if (isRtl) getWidth() - x else x

    /** Puts the cursor at the selected time. */
    fun handleCursorUpdate() {
        val x = mirrorX(timeToX(moment.localTime))
        cursor.x = floor(x - cursor.getWidth() / 2)
        cursor.y = 0f
        cursor.setSize(cursor.getWidth(), getHeight())
    }

    /** Goes back to the current time and redraws the ruler. */
    fun reset() {
        ResetAndRefreshTask(this).invoke()
    }

    /**
     * Shows the time of the location with this id, selecting it unless the bar shows it already.
     * Called on the main thread, so it reads the location's main-thread id.
     */
    fun setLocationId(id: String) {
        if (location.mainId != id) location.select(id)
    }

    override fun onValidate() {
        val w = getWidth()
        val h = getHeight()
        if (w == 0f || h == 0f) return
        val dayEndX = mirrorX(timeToX(endOfToday))
        if (isFullDayMode) {
            val today = todaySkin
            val tomorrow = tomorrowSkin
            val splitX = if (isWrappingDay) dayEndX.coerceIn(0f, w) else if (isRtl) 0f else w
            if (today != null) {
                today.x = if (isRtl) splitX else 0f
                today.y = 0f
                DisplayUtil.setSizeIfResizable(today, if (isRtl) w - splitX else splitX, h)
                today.isVisible = true
            }
            if (tomorrow != null) {
                tomorrow.isVisible = isWrappingDay
                tomorrow.x = if (isRtl) 0f else splitX
                tomorrow.y = 0f
                DisplayUtil.setSizeIfResizable(tomorrow, if (isRtl) splitX else w - splitX, h)
            }
            todayBackSkin?.isVisible = false
        } else {
            todaySkin?.isVisible = false
            tomorrowSkin?.isVisible = false
            todayBackSkin?.let {
                it.isVisible = true
                it.x = 0f
                it.y = 0f
                DisplayUtil.setSizeIfResizable(it, w, h)
            }
        }
        // Weather icons on top, then the temperature ticks, then the hours ruler at the bottom.
        weatherLayer.x = 0f
        weatherLayer.y = 0f
        weatherLayer.setSize(w, weatherLayer.getHeight())
        hoursBar.x = 0f
        hoursBar.y = h - hoursBar.getHeight()
        hoursBar.setSize(w, hoursBar.getHeight())
        minorBar.x = 0f
        minorBar.y = hoursBar.y - minorBar.getHeight()
        minorBar.setSize(w, minorBar.getHeight())
        weatherLayer.invalidateLayout()
        minorBar.invalidateLayout()
        hoursBar.invalidateLayout()
        handleCursorUpdate()
    }

    override fun doDispose() {
        moment.onChange.remove(momentListener)
        super.doDispose()
    }

    private companion object {
        const val HOUR_MS = 3600000L
        const val DAY_MS = 24 * HOUR_MS
    }
}
