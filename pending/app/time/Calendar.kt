package app.time

/**
 * A date and time in one calendar and zone, read and written by the java.util.Calendar field
 * numbers (1 year, 2 zero-based month, 5 day of month, 11 hour of day, 12 minute, 13 second).
 */
class Calendar(private val calendar: java.util.Calendar) {

    operator fun get(field: Int): Int = calendar.get(field)

    fun set(field: Int, value: Int) {
        calendar.set(field, value)
    }

    /** Unsets every field, so only the fields set afterwards count. */
    fun clear() {
        calendar.clear()
    }

    /** The moment, ms since the epoch. */
    fun getTime(): Long = calendar.timeInMillis

    fun setTime(ms: Long) {
        calendar.timeInMillis = ms
    }

    /** Sets the date (zero-based [month]) and the time of day at once. */
    fun setDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, ms: Int) {
        calendar.set(year, month, day, hour, minute, second)
        calendar.set(java.util.Calendar.MILLISECOND, ms)
    }
}
