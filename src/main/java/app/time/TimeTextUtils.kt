package app.time

import text.CharClass
import kotlin.math.abs
import kotlin.math.roundToInt

/** Number and date pieces of the clock texts. */
object TimeTextUtils {
    /** "07" for 7; two digits or more as they are. */
    @JvmStatic
    fun formatTwoDigits(n: Int): String = CharClass.padTwoDigits(n)

    /** The two-digit index that numbered resource names carry ("thunder-03"). */
    @JvmStatic
    fun formatIndex(n: Int): String = CharClass.padTwoDigits(n)

    /**
     * The long date of a clock face: "Monday, March 5" in English, the day before the month
     * ("Monday, 5 March") in the other languages.
     */
    @JvmStatic
    fun formatLongDate(weekday: String, month: String, day: String, language: String?): String {
        return if (language == null || language.startsWith("en")) "$weekday, $month $day" else "$weekday, $day $month"
    }

    /** "GMT", "GMT+3", "GMT-2", "GMT+5:30" for an offset in hours. */
    @JvmStatic
    fun formatGmt(hours: Float): String {
        val totalMinutes = (hours * 60).roundToInt()
        if (totalMinutes == 0) return "GMT"
        val sign = if (totalMinutes < 0) "-" else "+"
        val h = abs(totalMinutes) / 60
        val m = abs(totalMinutes) % 60
        return "GMT" + sign + h + if (m == 0) "" else ":" + formatTwoDigits(m)
    }
}
