/*
 * Holds one point in time and a time zone offset in hours, and derives local time as gmt plus
 * timeZone × 3,600,000 ms. A live moment reads the current clock on every access. Setting gmt,
 * local time, the hour or the local day fixes the moment and calls invalidate(). A later
 * dispatchChange() fires onChange once and marks the moment valid again. Day checks (isToday,
 * isTomorrow and the rest) compare local time with the current local time in the same zone. The
 * labels are built from those checks.
 */
package rs.lib.mp.time

import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import app.telemetry.CrashReporting
import kotlin.math.floor
import kotlin.math.min

/**
 * With the default gmt of 0 the gmt setter sees no change, so the new moment stays live; a gmt of
 * at least one year makes it fixed.
 */
class Moment(gmt: Long = 0L, timeZone: Float = 0f) {
    /**
     * Local ms of the day chosen by setLocalDay (15:00 of that day); reapplied when the time zone
     * changes while dayPart is set.
     */
    private var localDayStart = 0L
    /**
     * Chooses TimeUtils.deviceNow() over TimeUtils.now() as the clock source for live reads.
     */
    private var deviceTimeZone = false

    /**
     * Stored fixed time; the gmt getter returns it only when the moment is not live.
     */
    private var gmtValue = 0L

    var gmt: Long
        get() {
            // A live moment never returns the stored value; it computes the current time on every
            // read.
            return if (live) {
                computeGmt()
            } else gmtValue
        }
        set(gmt) {
            if (gmtValue != gmt) {
                gmtValue = gmt
                // 31,536,000,000 is 365 × 86,400,000, one year in ms. Smaller values are reported
                // and the setter returns before clearing live, so a live moment stays live.
                if (gmt == 0L || gmt < 31536000000L) {
                    CrashReporting.setLongKey("gmt", this.gmt)
                    CrashReporting.recordException(IllegalStateException("gmt is unexpected, skipped"))
                    return
                }
                // The setter leaves live mode and clears dayPart, but it only invalidates; callers
                // must call dispatchChange() to notify listeners.
                live = false
                dayPart = null
                invalidate()
            }
        }

    /**
     * A fixed moment adds the zone offset directly; for example a timeZone of 2.5 adds 9,000,000
     * ms.
     */
    var localTime: Long
        get() {
            return if (live) {
                computeLocalTime()
            } else gmt + (timeZone * 3600000L).toLong()
        }
        set(localTimeMs) {
            setLocalTimeMs(localTimeMs)
        }

    val localTimeMs: Long
        get() = gmt + (timeZone * 3600000L).toLong()

    /**
     * Hour in the day represented as a float. 12:30 is returned as 12.5
     */
    var localRealHour: Float
        get() {
            // Milliseconds into the local day, divided by one hour; 45,000,000 ms gives 12.5.
            return (localTime % 86400000L).toFloat() / 3600000f
        }
        set(value) {
            // A live moment is first pinned to now, so the new hour lands on the current local
            // day.
            if (live) {
                gmt = if (deviceTimeZone) {
                    TimeUtils.deviceNow()
                } else {
                    TimeUtils.now()
                }
            }

            val dayStartMs = TimeUtils.trimToDay(TimeUtils.gmtToLocal(gmt, timeZone))
            // Hours become whole ms, and min() caps the result at the last ms of the day, so 12.5
            // gives 45,000,000 and 24 or more gives 86,399,999.
            val dayMs = floor(value * 3.6E6).toLong()
            gmt = TimeUtils.localToGmt(dayStartMs + min(dayMs, 86400000L - 1), timeZone)
            // Unlike the plain gmt setter, this path also dispatches the change right away when
            // the result is at least one year.
            if (gmt != 0L && gmt >= 31536000000L) {
                live = false
                dayPart = null
                invalidate()
                dispatchChange()
                return
            }
            CrashReporting.setLongKey("gmt", gmt)
            CrashReporting.recordException(IllegalStateException("gmt is unexpected, skipped"))
        }

    /**
     * Offset in hours; fractional values such as 5.5 are allowed.
     */
    var timeZone = 0f
        set(timeZone) {
            if (timeZone.isNaN()) {
                Log2.error("Moment.set-timeZone(), v=$timeZone")
                return
            }
            if (field == timeZone) return
            // The cached current local time depends on the zone, so it is dropped; this also
            // invalidates the moment.
            resetCache()
            if (localLock && !live) {
                // With localLock on a fixed moment, gmt moves by the old offset minus the new one,
                // so local time is kept; going from 2 to 3 subtracts 3,600,000 ms.
                gmt += ((field - timeZone) * 60 * 60000L).toLong()
            }
            // The field is assigned only after the shift, because the shift reads the old offset.
            field = timeZone
            // A chosen day is re-derived in the new zone, so it stays at 15:00 local.
            if (dayPart != null) {
                applyLocalTime(localDayStart)
            }
        }

    /**
     * A moment with localLock on keeps its local time when the time zone changes
     */
    var localLock = false
        set(localLock) {
            // Only invalidates; the gmt is adjusted later, by the timeZone setter.
            if (field == localLock) return
            invalidate()
            field = localLock
        }

    /**
     * Set to "day" by setLocalDay and cleared by every other change of time.
     */
    @JvmField
    var dayPart: String? = null

    /**
     * Dispatched by dispatchChange() with this moment as the value.
     */
    @JvmField
    var onChange: EventDispatcher
    /**
     * 0 means no cached value.
     */
    private var cachedLocalTime = 0L
    /**
     * Clock time, as a Float, at which cachedLocalTime must be refilled.
     */
    private var cacheExpiry = 0f
    /**
     * When true, time is read from the clock on each access instead of from gmtValue.
     */
    private var live = true

    /**
     * False while a change is waiting to be dispatched.
     */
    private var valid = true


    /**
     * gmt is set before timeZone, so a nonzero zone goes through resetCache() and leaves the new
     * moment invalid until the first dispatchChange().
     */
    init {
        this.gmt = gmt
        this.timeZone = timeZone
        this.onChange = EventDispatcher()
    }

    private fun invalidate() {
        this.valid = false
    }


    fun isDeviceTimeZone(): Boolean {
        return deviceTimeZone
    }

    /**
     * Sets local day.
     *
     * @param d - time (ms) since epoch
     */
    fun setLocalDay(d: Long) {
        // The day's start plus 15 hours, so any d inside a day maps to 15:00 local of that day.
        val dayTimeMs = TimeUtils.getDayStart(d) + 15 * 3600000L
        // A moment already fixed on the same day is left alone; the method never dispatches by
        // itself.
        if (live || dayPart != "day" || localDayStart != dayTimeMs) {
            localDayStart = dayTimeMs
            applyLocalTime(localDayStart)
            // dayPart is set after applyLocalTime, because the gmt setter clears it.
            dayPart = "day"
            invalidate()
        }
    }

    fun isLive(): Boolean {
        return live
    }

    private fun applyLocalTime(localTime: Long) {
        live = false
        // Converts local ms to gmt in the current zone and stores it through the gmt setter.
        val gmt = TimeUtils.localToGmt(localTime, timeZone)
        if (gmt == 0L) {
            CrashReporting.recordException(IllegalStateException("gmt is NaN"))
        }
        // An unchanged gmt returns without invalidating, so no event follows.
        if (this.gmt == gmt) return
        this.gmt = gmt
        invalidate()
    }


    /**
     * Applies local time in ms
     *
     * @param value milliseconds since epoch
     */
    fun setLocalTimeMs(value: Long) {
        // Values below one day are reported but still applied.
        if (value < 86400000L) {
            CrashReporting.setLongKey("localTimeMs", value)
            CrashReporting.recordException(IllegalStateException("localTimeMs less than a day"))
        }
        applyLocalTime(value)
        dayPart = null
        dispatchChange()
    }

    /**
     * Returns true only when a pending change was actually dispatched; several setter calls can be
     * batched into one event.
     */
    fun dispatchChange(): Boolean {
        if (valid) return false
        valid = true
        onChange.dispatch(this)
        return true
    }

    fun assign(moment: Moment?) {
        if (moment == null) {
            Log2.error("Moment.assign(), moment missing")
            return
        }
        if (this == moment) return
        // The other moment's gmt getter gives the current time if it is live; live itself is
        // copied afterwards, so a live source yields a live copy.
        gmt = moment.gmt
        if (!moment.live && (this.gmt == 0L || this.gmt < 31536000000L)) {
            CrashReporting.setLongKey("gmt", this.gmt)
            CrashReporting.recordException(IllegalStateException("gmt is unexpected, skipped"))
        }
        localDayStart = moment.localDayStart
        live = moment.live
        dayPart = moment.dayPart
        deviceTimeZone = moment.deviceTimeZone
        timeZone = moment.timeZone
        localLock = moment.localLock
        // Forces the dispatch even when every copied value was already equal.
        valid = false
        dispatchChange()
    }

    /**
     * Returns the clock reading for a live moment and the stored gmtValue otherwise.
     */
    fun computeGmt(): Long {
        if (live) {
            val gmt = if (deviceTimeZone) {
                TimeUtils.deviceNow()
            } else {
                TimeUtils.now()
            }
            if (gmt == 0L) {
                CrashReporting.recordException(IllegalStateException("gmt is NaN"))
            }
            return gmt
        }
        if (gmt == 0L) {
            CrashReporting.setBoolKey("isLive", live)
            CrashReporting.recordException(IllegalStateException("gmt is NaN"))
        }
        return gmt
    }

    /**
     * @return time in ms, since epoch for start of the current local day..
     */
    val dayStart: Long
        get() {
            val t = computeLocalTime()
            if (t < 31536000000L) {
                CrashReporting.setBoolKey("isLive", live)
                CrashReporting.setStringKey("t", "" + t)
                CrashReporting.recordException(IllegalStateException("t < year"))
            }
            // Values below one day are raised to 86,400,000 before trimming; t = 5,000,000 gives
            // the start of that day.
            return TimeUtils.trimToDay(if (t < 86400000L) 86400000L else t)
        }

    fun computeLocalTime(): Long {
        return TimeUtils.gmtToLocal(computeGmt(), timeZone)
    }

    /**
     * Two live moments are equal when their zones match, whatever the clock reads; fixed moments
     * also need the same gmt.
     */
    public override fun equals(other: Any?): Boolean {
        val moment = other as Moment?
        if (moment == null || live != moment.live) {
            return false
        }
        if (live && timeZone == moment.timeZone) {
            return true
        }
        return if (gmt != moment.gmt || timeZone != moment.timeZone) false else true
    }

    /**
     * Clears dayPart and notifies listeners right away.
     */
    fun goLive() {
        if (live) return
        live = true
        dayPart = null
        invalidate()
        dispatchChange()
    }

    /**
     * Midnight of the current local day, computed with TimeUtils.getLocalNow in this zone.
     */
    val todayStart: Long
        get() = TimeUtils.trimToDay(TimeUtils.getLocalNow(timeZone))

    val isAfterTomorrow: Boolean
        get() {
            // Holds the current local time, not midnight; compareDays works on whole days, so
            // adding one day gives tomorrow.
            val todayStart = TimeUtils.gmtToLocal(if (deviceTimeZone) {
                TimeUtils.deviceNow()
            } else {
                TimeUtils.now()
            }, timeZone)
            return TimeUtils.compareDays(localTime, todayStart + 86400000L) > 0
        }

    /**
     * Matches equals: live moments hash only live and timeZone, fixed ones add gmt.
     */
    override fun hashCode(): Int {
        var result = live.hashCode()
        result = 31 * result + timeZone.toBits()
        if (!live) result = 31 * result + gmt.hashCode()
        return result
    }

    val isBeforeToday: Boolean
        get() {
            val todayStart = TimeUtils.gmtToLocal(if (deviceTimeZone) {
                TimeUtils.deviceNow()
            } else {
                TimeUtils.now()
            }, timeZone)
            // Compares with the current local instant rather than with midnight.
            return localTime < todayStart
        }

    val isToday: Boolean
        get() {
            val todayStart = TimeUtils.gmtToLocal(if (deviceTimeZone) {
                TimeUtils.deviceNow()
            } else {
                TimeUtils.now()
            }, timeZone)
            return TimeUtils.compareDays(localTime, todayStart) == 0L
        }

    val isTomorrow: Boolean
        get() {
            val todayStart = TimeUtils.gmtToLocal(if (deviceTimeZone) {
                TimeUtils.deviceNow()
            } else {
                TimeUtils.now()
            }, timeZone)
            return TimeUtils.compareDays(localTime, todayStart + 86400000L) == 0L
        }

    val dayLabel: String
        get() = when {
            isToday -> Strings.translate("Today")
            isTomorrow -> Strings.translate("Tomorrow")
            else -> TimeUtils.formatDay(localTime)

        }

    val fullLabel: String
        // Gets the full label: day of the week, tomorrow or today, a comma, and the time, eg "Monday, 12:00" or "Tomorrow 12:00"
        get() {
            val dayLabel: String = this.dayLabel
            val timeLabel: String = this.timeLabel
            return if (isToday || isTomorrow) {
                "$dayLabel $timeLabel"
            } else "$dayLabel, $timeLabel"
        }

    val timeLabel: String
        get() = TimeUtils.formatTime(localTime) ?: "?"

    val isWithinCachedDay: Boolean
        get() = TimeUtils.compareDays(localTime, currentLocalTime) == 0L

    val currentLocalTime: Long
        get() {
            // cacheExpiry starts at 0, so the first read always fills the cache.
            if (!cacheExpiry.isNaN()) {
                if (cacheExpiry <= Clock.now()) {
                    cachedLocalTime = 0L
                }
            }
            if (cachedLocalTime == 0L) {
                cachedLocalTime = TimeUtils.gmtToLocal(if (deviceTimeZone) {
                    TimeUtils.deviceNow()
                } else {
                    TimeUtils.now()
                }, timeZone)
                // the cached value expires at the end of the local day
                val msLeftInDay = 86400000L - cachedLocalTime % 86400000L
                // The expiry is the end of the local day; at 18:00 local, 21,600,000 ms remain.
                cacheExpiry = Clock.now().toFloat() + msLeftInDay
                TimeUtils.trimToDay(cachedLocalTime)
            }
            return cachedLocalTime
        }

    /**
     * Also invalidates, so the next dispatchChange() fires.
     */
    fun resetCache() {
        invalidate()
        cachedLocalTime = 0L
    }

    fun setDeviceTimeZone(value: Boolean) {
        // Does not invalidate or reset the cache.
        deviceTimeZone = value
    }

    override fun toString(): String {
        val b = StringBuilder()
        if (live) {
            b.append("live\n")
        }
        b.append("gmt=")
        b.append(TimeUtils.formatDateTime(computeGmt()))
        b.append("\n")
        b.append("local=")
        b.append(TimeUtils.formatDateTime(computeLocalTime()))
        b.append("\n")
        b.append("timeZone=")
        b.append(timeZone)
        b.append("\n")
        if (localLock) {
            b.append("localLock\n")
        }
        b.append("dayPart=").append(dayPart)
        b.append("\n")
        return b.toString()
    }

    companion object {
        /** Two digits at least: 7 gives "07", 12 gives "12". */
        @JvmStatic
        fun padNumber(n: Int): String {
            // Negative numbers are left as they are: -3 gives "-3".
            return if (n in 0..9) "0$n" else n.toString()
        }

        /** The zero-based day of the year on which the given month (1 to 12) of the year starts. */
        @JvmStatic
        fun monthStartDay(month: Int, year: Int): Int {
            // Gregorian rule: 2024 is a leap year, 1900 is not, and 2000 is.
            val isLeap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
            var day = 0
            // Sums the lengths of the months before the given one; monthStartDay(3, 2024) gives 31
            // + 29 = 60, and month 1 gives 0.
            for (m in 1 until month) {
                day += when (m) {
                    2 -> if (isLeap) 29 else 28
                    4, 6, 9, 11 -> 30
                    else -> 31
                }
            }
            return day
        }
    }
}
