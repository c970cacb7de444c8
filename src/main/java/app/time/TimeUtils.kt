package app.time

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

/**
 * Time and date helpers. Times are milliseconds since 1970. A "gmt" time is a universal instant;
 * a "local" time is that instant plus a location's time-zone offset (hours, as a Float), and is
 * read back field by field in GMT, so no result depends on the device's own zone or language.
 * An unset time is 0.
 *
 * now() is the device clock, moved by the correction measured against the server
 * ([gmtCorrection], minutes) and by a debug offset ([setNow], [setOffset]).
 */
object TimeUtils {
    const val SECOND_MS = 1000L
    const val MINUTE_MS = 60000L
    const val HOUR_MS = 3600000L
    const val DAY_MS = 86400000L

    /** Minutes by which the server's GMT differs from the device's. */
    @JvmField
    var gmtCorrection: Int = 0

    /** The debug shift of the clock, ms; 0 in a normal run. */
    private var debugOffsetMs: Long = 0L

    /** Told when the debug clock is moved. */
    @JvmField
    val onDebugTimeChange = TimeSignal()

    /** Told when the clock's correction or debug offset changes. */
    @JvmField
    val onClockChange = TimeSignal()

    private val GMT: TimeZone = TimeZone.getTimeZone("GMT")

    private val isoRegex = Regex(
        "\\s*(\\d{4})-(\\d\\d?)-(\\d\\d?)(?:[T ](\\d\\d?):(\\d\\d?)(?::(\\d\\d?)(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d\\d?(?::?\\d\\d)?)?\\s*",
        RegexOption.IGNORE_CASE
    )

    // ---- the current time

    /** The device clock with the debug offset, without the server correction. */
    @JvmStatic
    fun deviceNow(): Long = System.currentTimeMillis() + debugOffsetMs

    /** GMT now: the device clock with the server correction and the debug offset. */
    @JvmStatic
    fun now(): Long = deviceNow() + gmtCorrection * MINUTE_MS

    @JvmStatic fun currentTimeMs(): Long = now()
    @JvmStatic fun currentTimeMillis(): Long = now()
    @JvmStatic fun currentTime(): Long = now()
    @JvmStatic fun getCurrentTimeMs(): Long = now()
    @JvmStatic fun getTimeMs(): Long = now()
    @JvmStatic fun nowMs(): Long = now()
    @JvmStatic fun nowMillis(): Long = now()
    @JvmStatic fun nowGmt(): Long = now()
    @JvmStatic fun gmtNow(): Long = now()
    @JvmStatic fun getGmtNow(): Long = now()
    @JvmStatic fun currentGmt(): Long = now()
    @JvmStatic fun getCurrentGmt(): Long = now()

    /** Local now at a time-zone offset (hours). */
    @JvmStatic fun localNow(timeZone: Float): Long = gmtToLocal(now(), timeZone)
    @JvmStatic fun getLocalNow(timeZone: Float): Long = localNow(timeZone)
    @JvmStatic fun getLocalTime(timeZone: Float): Long = localNow(timeZone)
    @JvmStatic fun getLocalTimeNow(timeZone: Float): Long = localNow(timeZone)
    @JvmStatic fun getLocalDate(timeZone: Float): Long = localNow(timeZone)
    @JvmStatic fun nowInTimeZone(timeZone: Float): Long = localNow(timeZone)
    @JvmStatic fun offsetMillis(timeZone: Float): Long = localNow(timeZone)

    /** Local now in the device's time zone. */
    @JvmStatic fun nowLocal(): Long = localNow(deviceTimeZone())

    /** Start of today in the device's time zone, as a local time. */
    @JvmStatic fun today(): Long = startOfDay(nowLocal())
    @JvmStatic fun getToday(): Long = today()

    /** Start of today at a time-zone offset, as a local time. */
    @JvmStatic fun getTodayStartMs(timeZone: Float): Long = startOfDay(localNow(timeZone))

    /** Start of today in GMT. */
    @JvmStatic fun previousMidnightGmt(): Long = startOfDay(now())

    // ---- the clock's correction and debug offset

    @JvmStatic
    fun setGmtCorrectionMinutes(minutes: Long) {
        gmtCorrection = minutes.toInt()
        onClockChange.fire()
    }

    @JvmStatic fun localGmtCorrectionMinutes(): Float = gmtCorrection.toFloat()
    @JvmStatic fun getLocalGmtCorrectionMinutes(): Float = gmtCorrection.toFloat()

    /** Moves the debug clock so that now() reads [time] at this instant. */
    @JvmStatic
    fun setNow(time: Long) {
        debugOffsetMs = time - System.currentTimeMillis() - gmtCorrection * MINUTE_MS
        onDebugTimeChange.fire()
        onClockChange.fire()
    }

    /** Moves the debug clock so that now() reads [time]; 0 returns to the live clock. */
    @JvmStatic
    fun setOffset(time: Long) {
        if (time == 0L) {
            debugOffsetMs = 0L
            onDebugTimeChange.fire()
            onClockChange.fire()
        } else {
            setNow(time)
        }
    }

    // ---- time zones

    /** The device's time-zone offset now, hours. */
    @JvmStatic
    fun deviceTimeZone(): Float = TimeZone.getDefault().getOffset(now()) / HOUR_MS.toFloat()

    @JvmStatic fun getOffset(): Float = deviceTimeZone()

    private fun zoneMs(timeZone: Float): Long = if (timeZone.isNaN()) 0L else (timeZone * HOUR_MS).roundToLong()

    @JvmStatic fun gmtToLocal(gmt: Long, timeZone: Float): Long = gmt + zoneMs(timeZone)
    @JvmStatic fun localToGmt(local: Long, timeZone: Float): Long = local - zoneMs(timeZone)

    @JvmStatic fun toLocalTime(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun toLocal(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun toLocalMillis(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun toZoneTime(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun toTimeZone(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun applyOffset(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun shiftByTimeZone(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)

    /** A GMT time in the device's time zone. */
    @JvmStatic fun convert(gmt: Long): Long = gmtToLocal(gmt, deviceTimeZone())

    @JvmStatic fun toGmt(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)
    @JvmStatic fun toUtc(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)
    @JvmStatic fun toUTC(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)

    /** A fixed-offset zone for an offset in hours ("GMT+05:30"). */
    @JvmStatic
    fun toTimeZone(timeZone: Float): TimeZone {
        if (timeZone.isNaN()) return GMT
        val minutes = Math.round(timeZone * 60)
        val sign = if (minutes < 0) "-" else "+"
        val abs = Math.abs(minutes)
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", sign, abs / 60, abs % 60))
    }

    /** A calendar in GMT, English, for reading local times field by field. */
    @JvmStatic
    fun getCalendar(): Calendar = GregorianCalendar(GMT, Locale.ENGLISH)

    @JvmStatic
    fun setTimeZone(calendar: Calendar, timeZone: Float) {
        calendar.timeZone = toTimeZone(timeZone)
    }

    private fun calendarAt(time: Long): Calendar {
        val c = getCalendar()
        c.timeInMillis = time
        return c
    }

    // ---- building times

    /** GMT fields to a time; the month is 1-based (12 is December). */
    @JvmStatic
    fun makeTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
        val c = getCalendar()
        c.clear()
        c.set(year, month - 1, day, hour, minute, second)
        return c.timeInMillis
    }

    @JvmStatic fun dateOf(year: Int, month: Int, day: Int): Long = makeTime(year, month, day, 0, 0, 0)

    @JvmStatic fun fromHours(hours: Float): Long = (hours * HOUR_MS).toLong()

    @JvmStatic fun addHours(time: Long, hours: Float): Long = time + (hours * HOUR_MS).toLong()

    // ---- days

    /** Midnight of the time's day (read in GMT, so a local time gives its local midnight). */
    @JvmStatic fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    /** Start of today at a time-zone offset, as a local time. */
    @JvmStatic fun startOfDay(timeZone: Float): Long = getTodayStartMs(timeZone)

    @JvmStatic fun getDayStart(time: Long): Long = startOfDay(time)
    @JvmStatic fun trimToDay(time: Long): Long = startOfDay(time)
    @JvmStatic fun trimToDate(time: Long): Long = startOfDay(time)
    @JvmStatic fun truncateToDay(time: Long): Long = startOfDay(time)
    @JvmStatic fun floorToDay(time: Long): Long = startOfDay(time)
    @JvmStatic fun resetToDay(time: Long): Long = startOfDay(time)

    /** Local midnight of a GMT time's day at a time-zone offset. */
    @JvmStatic fun localDayStart(gmt: Long, timeZone: Float): Long = startOfDay(gmtToLocal(gmt, timeZone))

    @JvmStatic fun floorToHour(time: Long): Long = Math.floorDiv(time, HOUR_MS) * HOUR_MS
    @JvmStatic fun truncateToMinute(time: Long): Long = Math.floorDiv(time, MINUTE_MS) * MINUTE_MS

    /** The time's day as a count of days since 1970-01-01. */
    @JvmStatic fun dayNumber(time: Long): Long = Math.floorDiv(time, DAY_MS)
    @JvmStatic fun toDayNumber(time: Long): Long = dayNumber(time)
    @JvmStatic fun epochDays(time: Long): Long = dayNumber(time)
    @JvmStatic fun getDay(time: Long): Long = dayNumber(time)
    @JvmStatic fun dayOf(time: Long): Long = dayNumber(time)

    /** Whole days from [to]'s day to [from]'s day: positive when [from] is later. */
    @JvmStatic fun daysBetween(from: Long, to: Long): Long = dayNumber(from) - dayNumber(to)
    @JvmStatic fun compareDays(a: Long, b: Long): Long = daysBetween(a, b)
    @JvmStatic fun dayDelta(a: Long, b: Long): Long = daysBetween(a, b)
    @JvmStatic fun dayDifference(a: Long, b: Long): Long = daysBetween(a, b)
    @JvmStatic fun diff(a: Long, b: Long): Long = daysBetween(a, b)

    /** a - b, ms. */
    @JvmStatic fun delta(a: Long, b: Long): Long = a - b

    /**
     * Orders two times: negative, 0 or positive. Without [withYear], only the day of the year and
     * the time of day are compared (for dates that recur every year).
     */
    @JvmStatic
    fun compare(a: Long, b: Long, withYear: Boolean): Int {
        if (withYear) return a.compareTo(b)
        val ca = calendarAt(a)
        val cb = calendarAt(b)
        val byMonth = ca.get(Calendar.MONTH).compareTo(cb.get(Calendar.MONTH))
        if (byMonth != 0) return byMonth
        val byDay = ca.get(Calendar.DAY_OF_MONTH).compareTo(cb.get(Calendar.DAY_OF_MONTH))
        if (byDay != 0) return byDay
        return Math.floorMod(a, DAY_MS).compareTo(Math.floorMod(b, DAY_MS))
    }

    // ---- fields (read in GMT)

    @JvmStatic fun getYear(time: Long): Int = calendarAt(time).get(Calendar.YEAR)
    @JvmStatic fun yearOf(time: Long): Int = getYear(time)

    /** 0-based month (0 is January). */
    @JvmStatic fun getMonth(time: Long): Int = calendarAt(time).get(Calendar.MONTH)
    @JvmStatic fun month(time: Long): Int = getMonth(time)

    @JvmStatic fun getDayOfMonth(time: Long): Int = calendarAt(time).get(Calendar.DAY_OF_MONTH)
    @JvmStatic fun dayOfMonth(time: Long): Int = getDayOfMonth(time)

    /** 1 (Sunday) to 7 (Saturday). */
    @JvmStatic fun getDayOfWeek(time: Long): Int = calendarAt(time).get(Calendar.DAY_OF_WEEK)
    @JvmStatic fun dayOfWeek(time: Long): Int = getDayOfWeek(time)
    @JvmStatic fun getWeekDay(time: Long): Int = getDayOfWeek(time)

    @JvmStatic fun getDayOfYear(time: Long): Int = calendarAt(time).get(Calendar.DAY_OF_YEAR)
    @JvmStatic fun dayOfYear(time: Long): Int = getDayOfYear(time)

    @JvmStatic fun getHour(time: Long): Int = (Math.floorMod(time, DAY_MS) / HOUR_MS).toInt()
    @JvmStatic fun getHours(time: Long): Int = getHour(time)
    @JvmStatic fun hourOf(time: Long): Float = getDecimalHours(time)
    @JvmStatic fun hourOfDay(time: Long): Int = getHour(time)

    @JvmStatic fun getMinutes(time: Long): Int = (Math.floorMod(time, HOUR_MS) / MINUTE_MS).toInt()
    @JvmStatic fun minuteOf(time: Long): Int = getMinutes(time)

    @JvmStatic fun getSeconds(time: Long): Int = (Math.floorMod(time, MINUTE_MS) / SECOND_MS).toInt()
    @JvmStatic fun getSecond(time: Long): Int = getSeconds(time)
    @JvmStatic fun second(time: Long): Int = getSeconds(time)

    /** Hours since midnight with their fraction (13:30 gives 13.5). */
    @JvmStatic fun getDecimalHours(time: Long): Float = Math.floorMod(time, DAY_MS) / HOUR_MS.toFloat()
    @JvmStatic fun getDayHours(time: Long): Float = getDecimalHours(time)

    /** Whole hours since 1970. */
    @JvmStatic fun toHours(time: Long): Long = Math.floorDiv(time, HOUR_MS)

    /** The time's day at [hours] after midnight. */
    @JvmStatic fun setDayHours(time: Long, hours: Float): Long = startOfDay(time) + (hours * HOUR_MS).toLong()
    @JvmStatic fun atHour(time: Long, hours: Float): Long = setDayHours(time, hours)
    @JvmStatic fun atHourOfDay(time: Long, hours: Float): Long = setDayHours(time, hours)
    @JvmStatic fun getTimeAtHour(time: Long, hours: Float): Long = setDayHours(time, hours)
    @JvmStatic fun toGmtAtHour(time: Long, hours: Float): Long = setDayHours(time, hours)

    /** Clock-hand angles in degrees, clockwise from 12. */
    @JvmStatic fun hourRotation(time: Long): Float = (getDecimalHours(time) % 12f) * 30f
    @JvmStatic fun minuteRotation(time: Long): Float = Math.floorMod(time, HOUR_MS) / MINUTE_MS.toFloat() * 6f
    @JvmStatic fun secondRotation(time: Long): Float = getSeconds(time) * 6f

    /** Daytime is 6:00 to 18:00. */
    @JvmStatic fun isDay(time: Long): Boolean = getHour(time) in 6..17
    @JvmStatic fun isDaytimeAt(context: Any?, time: Long): Boolean = isDay(time)

    /** 1 in the cold months (November to February), else 0. */
    @JvmStatic
    fun seasonValue(time: Long): Float {
        val month = getMonth(time)
        return if (month >= Calendar.NOVEMBER || month <= Calendar.FEBRUARY) 1f else 0f
    }

    // ---- unset times

    @JvmStatic fun isUnset(time: Long): Boolean = time == 0L
    @JvmStatic fun isUndefined(time: Long): Boolean = isUnset(time)
    @JvmStatic fun isUnknown(time: Long): Boolean = isUnset(time)
    @JvmStatic fun isMissing(time: Long): Boolean = isUnset(time)
    @JvmStatic fun isInvalid(time: Long): Boolean = isUnset(time)
    @JvmStatic fun isNaN(time: Long): Boolean = isUnset(time)
    @JvmStatic fun isSet(time: Long): Boolean = !isUnset(time)
    @JvmStatic fun isValid(time: Long): Boolean = !isUnset(time)

    // ---- text

    private fun two(n: Int): String = if (n < 10) "0$n" else n.toString()

    /** "2024-03-05". */
    @JvmStatic
    fun formatDate(time: Long): String {
        val c = calendarAt(time)
        return c.get(Calendar.YEAR).toString() + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
    }

    /** "2024-03-05T14:07:09"; "" for an unset time. */
    @JvmStatic
    fun formatTime(time: Long): String {
        if (isUnset(time)) return ""
        val c = calendarAt(time)
        return formatDate(time) + "T" + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND))
    }

    @JvmStatic fun formatGmt(time: Long): String = formatTime(time)
    @JvmStatic fun formatTimestamp(time: Long): String = formatTime(time)
    @JvmStatic fun toGmtString(time: Long): String = formatTime(time)
    @JvmStatic fun toIsoString(time: Long): String = formatTime(time)
    @JvmStatic fun toLogString(time: Long): String = formatTime(time)
    @JvmStatic fun formatReadable(time: Long): String = formatTime(time)
    @JvmStatic fun formatDateTime(time: Long): String = formatTime(time)

    @JvmStatic fun formatDay(time: Long): String = formatDate(time)
    @JvmStatic fun dateKey(time: Long): String = formatDate(time)
    @JvmStatic fun format(time: Long): String = formatDate(time)

    /** "Mar 5". */
    @JvmStatic
    fun formatShortDate(time: Long): String {
        val c = calendarAt(time)
        return c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + c.get(Calendar.DAY_OF_MONTH)
    }

    @JvmStatic fun appendYear(year: Int, text: String): String = "$text $year"

    /** "1h 2m 3s", "2m 3s", "3s". */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val s = Math.abs(ms) / SECOND_MS
        val sign = if (ms < 0) "-" else ""
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        return sign + when {
            h > 0 -> "${h}h ${m}m ${sec}s"
            m > 0 -> "${m}m ${sec}s"
            else -> "${sec}s"
        }
    }

    /**
     * An ISO date or date-time ("2024-03-05", "2024-03-05T14:07", "2024-03-05T14:07:09.250Z",
     * "2024-03-05 14:07:09+03:00") to a time, read in GMT unless it names a zone; 0 for a null,
     * empty or unreadable text.
     */
    @JvmStatic
    fun parseTime(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        val m = isoRegex.matchEntire(text) ?: return 0L
        val g = m.groupValues
        val c = getCalendar()
        c.clear()
        c.set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(),
            g[4].ifEmpty { "0" }.toInt(), g[5].ifEmpty { "0" }.toInt(), g[6].ifEmpty { "0" }.toInt())
        var t = c.timeInMillis
        if (g[7].isNotEmpty()) t += (g[7].padEnd(3, '0').substring(0, 3)).toLong()
        val zone = g[8]
        if (zone.isNotEmpty() && !zone.equals("Z", ignoreCase = true)) {
            val sign = if (zone[0] == '-') -1 else 1
            val digits = zone.substring(1).replace(":", "")
            val hours = if (digits.length > 2) digits.substring(0, digits.length - 2).toInt() else digits.toInt()
            val minutes = if (digits.length > 2) digits.substring(digits.length - 2).toInt() else 0
            t -= sign * (hours * HOUR_MS + minutes * MINUTE_MS)
        }
        return t
    }

    @JvmStatic fun parseDate(text: String?): Long = parseTime(text)
    @JvmStatic fun parseGmt(text: String?): Long = parseTime(text)
    @JvmStatic fun parseTimestamp(text: String?): Long = parseTime(text)
    @JvmStatic fun parse(text: String?): Long = parseTime(text)
    @JvmStatic fun parseServerTime(text: String?): Long = parseTime(text)
    @JvmStatic fun gmtToMillis(text: String?): Long = parseTime(text)

    /** Listeners (no arguments) told of a clock change. */
    class TimeSignal {
        private val listeners = ArrayList<() -> Unit>()

        fun subscribe(listener: () -> Unit) {
            synchronized(listeners) { listeners.add(listener) }
        }

        fun unsubscribe(listener: () -> Unit) {
            synchronized(listeners) { listeners.remove(listener) }
        }

        fun addCallback(listener: () -> Unit) = subscribe(listener)

        fun removeCallback(listener: () -> Unit) = unsubscribe(listener)

        fun fire() {
            val copy = synchronized(listeners) { ArrayList(listeners) }
            for (listener in copy) listener()
        }
    }
}
