package app.windows

import astro.RiseSet
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.time.Timer
import yo.lib.mp.model.location.LocationInfo
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class WindowLightController(capacity: Int) : DisplayObjectContainer() {
    companion object {
        private const val ROOM_LIFE_PERIOD: Long = 600000
    }

    private var moment: Moment? = null
    private var location: LocationInfo? = null
    private var twilight: RiseSet? = null
    private var playing = false
    private val tickTimer = Timer(1000, 1)
    private val minuteTimer = Timer(60000, 1)
    var mode: Int = WindowSheet.MODE_TWO_SLOTS
    val windowSheet: WindowSheet = WindowSheet(capacity)
    private var seasonFlag = Float.NaN
    private var sunsetOverride = Float.NaN
    private var sunriseOverride = Float.NaN
    private var lastDayTime: Long = 0

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            onTimerTick(o as Timer)
        }
    }

    private val minuteListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            onMinuteTick(o as Timer)
        }
    }

    private val renderCallback = { updateBrightness() }

    init {
        addChild(windowSheet)
        tickTimer.event.addEventListener(momentListener)
        minuteTimer.event.addEventListener(minuteListener)
    }

    private fun applyPlayState() {
        tickTimer.setEnabled(playing)
        minuteTimer.setEnabled(playing)
    }

    private val momentChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            onMomentChange(o as Moment)
        }
    }

    private fun onMomentChange(value: Moment) {
        refresh()
    }

    private fun onMinuteTick(value: Timer) {
        updateDay()
    }

    private fun onTimerTick(value: Timer) {
        val m = getMoment() ?: return
        // Brightness only follows the tick while the moment is live; in every case the window
        // pattern advances by one room and a new random period is set.
        if (m.isLive()) {
            updateBrightness()
        }
        advanceWindows(1)
        updateTimerInterval()
    }

    // Weight in [0, 1] of hour x inside [a - k, b + k] on a 24-hour clock, ramping over 2k at both edges.
    private fun twilightWeight(x: Float, a: Float, b: Float, k: Float): Float {
        // Hours are on a 24-hour clock, so a window that starts before midnight is shifted up by
        // 24 to keep the left edge in [0, 24).
        var leftCross = a - k
        var rightCross = b + k
        var value = 0f
        var time = x
        if (leftCross < 0f) {
            leftCross += 24f
        }
        // A window that wraps past midnight, such as sunset 18 to sunrise 6, gets its right edge
        // pushed past 24 so that leftCross < rightCross.
        if (rightCross < leftCross) {
            rightCross += 24f
        }
        // Hours before the left edge are moved into the shifted range; with a = 18, b = 6, k = 1,
        // hour 3 becomes 27 and lies inside 17..31.
        if (time < leftCross) {
            time += 24f
        }
        if (leftCross < time && time < rightCross) {
            val range = k * 2f
            val r1 = rightCross - time
            val r2 = time - leftCross
            // The right ramp is checked first, so when the window is shorter than 4k the falling
            // edge wins over the rising one.
            if (r1 < range) {
                value = 1f
                value *= r1 / range
            } else if (r2 < range) {
                value = 1f
                value *= r2 / range
            } else {
                value = 1f
            }
        }
        return value
    }

    private fun getLocalHour(): Float {
        return TimeUtils.hourOf((moment ?: throw IllegalStateException("Required value was null.")).localTime)
    }

    private fun getTwilightAngle(): Float {
        return 1.8333333f
    }

    private fun getSunsetHour(): Float {
        if (!sunsetOverride.isNaN()) {
            return sunsetOverride
        }
        return if (mode == WindowSheet.MODE_CELL_POWER) {
            if (seasonFlag == 1f) 17f else 18f
        } else {
            22.5f
        }
    }

    private fun getSunriseHour(): Float {
        if (!sunriseOverride.isNaN()) {
            return sunriseOverride
        }
        return if (mode == WindowSheet.MODE_CELL_POWER) {
            if (seasonFlag == 1f) 11f else 9f
        } else {
            8f
        }
    }

    private fun refresh() {
        updateDay()
    }

    private fun updateDay() {
        val location = location ?: return
        val m = moment ?: return
        val t = m.localTime
        // A zero local time is reported and skipped rather than used to compute a day number and
        // season.
        if (t == 0L) {
            CrashReporting.instance.recordException(IllegalStateException("date is NaN"))
            return
        }
        // Twilight times and the season flag are only recomputed when the local day changes, while
        // brightness is refreshed on every call.
        if (TimeUtils.dayNumber(lastDayTime) != TimeUtils.dayNumber(t)) {
            this.lastDayTime = t
            this.seasonFlag = TimeUtils.seasonValue(t)
            updateTwilightTimes()
        }
        updateBrightness()
        updateTimerInterval()
    }

    private fun updateTimerInterval() {
        var delay: Long
        val litRooms = windowSheet.getLitRoomCount()
        if (litRooms != 0) {
            // The tick period is a random delay within ROOM_LIFE_PERIOD / litRooms, so more lit
            // rooms cycle faster; 10 lit rooms give up to 60000 ms.
            delay = (Random.nextFloat() * (ROOM_LIFE_PERIOD / litRooms.toFloat()).toLong()).toLong()
        } else {
            delay = 0
        }
        // Zero lit rooms, or a random draw that truncates to 0, fall back to a 5-minute tick so
        // the timer never gets a zero period.
        if (delay == 0L) {
            delay = 300000
        }
        tickTimer.setPeriod(delay)
        tickTimer.reset()
        tickTimer.start()
    }

    private fun advanceWindows(count: Int) {
        windowSheet.setRoomIndexOffset((windowSheet.getRoomIndexOffset() + count))
    }

    private fun updateTwilightTimes() {
        val s = location ?: return
        this.twilight = RiseSet(s.earthPosition, lastDayTime, s.timeZone.toDouble(), "civilianTwilight")
    }

    private fun updateBrightness() {
        val twilight = twilight ?: return
        val t = getLocalHour()
        var twilightLevel = twilightWeight(t, twilight.setHours.toFloat(), twilight.riseHours.toFloat(), getTwilightAngle())
        // The day factor never drops below 0.1, so some rooms stay lit inside the twilight window
        // even outside the sunrise/sunset hours.
        val dayFactor = max(0.1f, twilightWeight(t, getSunriseHour(), getSunsetHour(), 2f))
        // In MODE_TWO_SLOTS the day factor is capped at 0.4, so at most 40% of capacity lights up;
        // with capacity 50 and full twilight that is 20 rooms.
        if (mode == WindowSheet.MODE_TWO_SLOTS) {
            twilightLevel *= min(dayFactor, 0.4f)
        } else {
            twilightLevel *= dayFactor
        }
        windowSheet.setLitRoomCount((windowSheet.getCapacity() * twilightLevel).roundToInt())
    }

    protected override fun doBeforeChildrenDispose() {
        windowSheet.dispose()
    }

    protected override fun doDispose() {
        // The moment listener is removed before setMoment(null) and both timers are stopped before
        // their listeners are removed, so no callback reaches a disposed controller.
        moment?.onChange?.removeEventListener(momentChangeListener)
        setMoment(null)
        tickTimer.stop()
        tickTimer.event.removeEventListener(momentListener)
        minuteTimer.stop()
        minuteTimer.event.removeEventListener(minuteListener)
    }

    protected override fun doStageAdded() {
        requireStage().renderer.onBeforeRender.add(renderCallback)
    }

    override fun doStageRemoved() {
        requireStage().renderer.onBeforeRender.remove(renderCallback)
    }

    fun getMoment(): Moment? {
        return moment
    }

    fun setPlay(play: Boolean) {
        if (playing == play) {
            return
        }
        this.playing = play
        applyPlayState()
    }

    fun setLocation(newLocation: LocationInfo?) {
        // Locations are compared by id, so passing another object with the same id does nothing;
        // two nulls also match.
        if (location?.id == newLocation?.id) {
            return
        }
        location = newLocation
        updateDay()
        updateTwilightTimes()
        updateBrightness()
    }

    fun setMoment(newMoment: Moment?) {
        val m = moment
        // Compared by identity, so re-setting the same Moment does not re-register the listener.
        if (m === newMoment) {
            return
        }
        if (m != null) {
            m.onChange?.removeEventListener(momentChangeListener)
        }
        this.moment = newMoment
        if (newMoment != null) {
            newMoment.onChange?.addEventListener(momentChangeListener)
        }
        refresh()
    }

    fun setAirVector(vAir: FloatArray) {
        windowSheet.setColorTransform4(vAir)
    }
}
