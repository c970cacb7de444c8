package i18n

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Month and weekday names of the current [Strings] locale. Weekdays start on Sunday and months on
 * January, both at index 0. [update] is called after the locale changes.
 */
object DateNames {
    private var locale: Locale = Locale.getDefault()

    private var months: Array<String> = emptyArray()

    private var weekdays: Array<String> = emptyArray()

    private var shortWeekdays: Array<String> = emptyArray()

    init {
        update()
    }

    @JvmStatic
    fun update() {
        locale = Strings.getLocale()?.let { Strings.localeOf(it) } ?: Locale.getDefault()
        val symbols = DateFormatSymbols.getInstance(locale)
        months = symbols.months.copyOf(12).map { it ?: "" }.toTypedArray()
        // DateFormatSymbols counts weekdays from 1 (Sunday); index 0 is empty.
        weekdays = symbols.weekdays.copyOfRange(1, 8)
        shortWeekdays = symbols.shortWeekdays.copyOfRange(1, 8)
    }

    @JvmStatic
    fun monthNames(): Array<String> = months

    @JvmStatic
    fun getMonthNames(): Array<String> = months

    @JvmStatic
    fun weekdayNames(): Array<String> = weekdays

    @JvmStatic
    fun getWeekdayNames(): Array<String> = weekdays

    @JvmStatic
    fun shortWeekdayNames(): Array<String> = shortWeekdays

    /** Weekday names indexed by Calendar.DAY_OF_WEEK (1 is Sunday); index 0 is empty. */
    @JvmStatic
    fun getDayNames(): Array<String> = arrayOf("") + weekdays

    /** The time (local time written as milliseconds in UTC) in the SimpleDateFormat [pattern]. */
    @JvmStatic
    fun format(localTime: Long, pattern: String): String {
        val f = SimpleDateFormat(pattern, locale)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(localTime))
    }
}
