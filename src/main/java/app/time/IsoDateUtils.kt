/*
 * Formats calendars as year-month-day and year-month-dayThh:mm:ss strings and parses such strings
 * back into a calendar the caller passes in, which is changed in place and returned. The current
 * calendar is the thread controller's calendar when one exists, else the clock default. Parsing
 * rejects an empty string with IllegalStateException. Text that does not match fully is recorded
 * as a crash-reporting key and then rejected with IllegalArgumentException.
 */
package app.time

import app.core.Clock
import app.telemetry.CrashReporting

object IsoDateUtils {
    private val dateRegex = Regex(
        "(\\d{4})-(\\d\\d?)-(\\d\\d?)",
        RegexOption.IGNORE_CASE
    )
    /**
     * The time and zone parts are optional. Groups 5, 6 and 8 hold hour, minute and second. The
     * zone groups are matched but never read, so "2024-03-05T07:30+03:00" parses as 07:30 with the
     * offset ignored.
     */
    private val dateTimeRegex: Regex =
        Regex(
            "(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?",
            RegexOption.IGNORE_CASE
        )

    @JvmStatic
    val currentCalendar: Calendar?
        get() {
            var calendar = Clock.getThreadController()?.getCalendar()
            if (calendar == null) {
                calendar = Clock.getDefaultCalendar()
            }
            return calendar
        }

    /** The current calendar; there is always one, the default when no thread has its own. */
    @JvmStatic
    fun currentCalendar(): Calendar = checkNotNull(currentCalendar)

    fun formatDate(calendar: Calendar?): String? {
        if (calendar == null) return null
        // The calendar stores months zero-based, hence the +1 when formatting.
        return calendar.get(1).toString() + "-" + NotificationLayoutConfig.formatNumber(calendar.get(2) + 1) + "-" + NotificationLayoutConfig.formatNumber(calendar.get(5))
    }

    fun formatDateTime(calendar: Calendar?): String? {
        if (calendar == null) return null
        return formatDate(calendar) + "T" + NotificationLayoutConfig.formatNumber(calendar.get(11)) + ":" + NotificationLayoutConfig.formatNumber(calendar.get(12)) + ":" + NotificationLayoutConfig.formatNumber(calendar.get(13))
    }

    fun parseDate(calendar: Calendar, input: String): Calendar {
        check(input != "")
        val match = dateRegex.matchEntire(input)
        if (match == null) {
            CrashReporting.instance.setStringKey("input", input)
            throw IllegalArgumentException("unexpected input")
        }
        val year = match.groupValues[1].toInt()
        // Converts the one-based month in the text to the calendar's zero-based month: "2024-3-05"
        // sets month 2.
        val month = (match.groupValues[2].toInt() - 1)
        val day = match.groupValues[3].toInt()
        calendar.clear()
        calendar.set(1, year)
        calendar.set(2, month)
        calendar.set(5, day)
        return calendar
    }

    fun parseDateTime(
        calendar: Calendar,
        input: String,
        isoDateTimeRegex: Regex? = null
    ): Calendar {
        check(input != "")
        // A caller-supplied regex must keep the same group numbering, since groups 1–3, 5, 6 and 8
        // are read by position.
        val regex = isoDateTimeRegex ?: dateTimeRegex
        val matches = regex.matchEntire(input)
        if (matches == null) {
            CrashReporting.instance.setStringKey("input", input)
            throw IllegalArgumentException("unexpected input")
        }
        val year = matches.groupValues[1].toInt()
        val month = (matches.groupValues[2].toInt() - 1)
        val day = matches.groupValues[3].toInt()
        // A missing time part reads as an empty group and becomes 0, so "2024-03-05" yields
        // 00:00:00 and "2024-03-05T7:30" yields seconds 0.
        val hour = matches.groupValues[5].let { if (it.isNotEmpty()) it.toInt() else 0 }
        val minute = matches.groupValues[6].let { if (it.isNotEmpty()) it.toInt() else 0 }
        val second = matches.groupValues[8].let { if (it.isNotEmpty()) it.toInt() else 0 }
        calendar.setDateTime(year, month, day, hour, minute, second, 0)
        return calendar
    }
}
