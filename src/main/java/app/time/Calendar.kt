package app.time

/**
 * A calendar of the app's own, over a [java.util.Calendar] that fixes its time zone and locale.
 * Fields are java.util.Calendar's field numbers (1 year, 2 zero-based month, 5 day of month,
 * 11 hour of day, 12 minute, 13 second, 14 millisecond); times are ms since the epoch.
 */
class Calendar(private val calendar: java.util.Calendar) {
    operator fun get(field: Int): Int = calendar.get(field)

    operator fun set(field: Int, value: Int) {
        calendar.set(field, value)
    }

    /** Clears every field, so fields not set afterwards take their defaults (midnight, 1970). */
    fun clear() {
        calendar.clear()
    }

    fun setDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, ms: Int) {
        calendar.set(year, month, day, hour, minute, second)
        calendar.set(java.util.Calendar.MILLISECOND, ms)
    }

    var timeInMillis: Long
        get() = calendar.timeInMillis
        set(value) {
            calendar.timeInMillis = value
        }

    fun getTime(): Long = calendar.timeInMillis

    fun setTime(ms: Long) {
        calendar.timeInMillis = ms
    }

    fun getTimeZone(): java.util.TimeZone = calendar.timeZone

    fun setTimeZone(timeZone: java.util.TimeZone) {
        calendar.timeZone = timeZone
    }
}
