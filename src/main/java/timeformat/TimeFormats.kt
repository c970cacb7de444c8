package timeformat

/**
 * DateFormat patterns for showing a time of day, as TextTime takes them: 12-hour with the am/pm
 * marker ("2:05 PM") or 24-hour ("14:05"). The 12-hour form may lead with the weekday.
 */
object TimeFormats {
    /** No weekday before the time. */
    const val WEEKDAY_NONE = 0

    /** The short weekday name ("Mon 2:05 PM"). */
    const val WEEKDAY_SHORT = 1

    /** The full weekday name ("Monday 2:05 PM"). */
    const val WEEKDAY_LONG = 2

    @JvmStatic
    fun get12HourFormat(weekdayStyle: Int): CharSequence = weekdayPrefix(weekdayStyle) + "h:mm a"

    @JvmStatic
    fun get24HourFormat(): CharSequence = "H:mm"

    private fun weekdayPrefix(style: Int): String = when (style) {
        WEEKDAY_SHORT -> "EEE "
        WEEKDAY_LONG -> "EEEE "
        else -> ""
    }
}
