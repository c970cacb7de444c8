package time

import app.time.TimeFormat
import app.time.TimeFormatHolder
import java.util.TimeZone

/**
 * Formats times of day with a [TimeFormat] (the user's 12 or 24 hour format by default). The
 * instance methods take local times in ms; [formatTime] takes a GMT time and the zone to show it in.
 */
class TimeFormatter(private val timeFormat: TimeFormat = TimeFormatHolder.format) {

    fun is24Hour(): Boolean = timeFormat.is24Hour()

    fun format(localTime: Long, useSeconds: Boolean, useAmPm: Boolean): String =
        timeFormat.formatTime(localTime, useSeconds, useAmPm)

    /** An hour label such as "13:00" or "1 am". */
    fun formatLabel(localTime: Long): String = timeFormat.formatHourLabel(localTime)

    fun formatHour(localTime: Long): String = timeFormat.formatHour(localTime)

    fun formatAmPm(localTime: Long): String = timeFormat.getAmPm(localTime)

    companion object {
        /**
         * [gmt] as a time of day in [timeZone], in the current format.
         */
        @JvmStatic
        fun formatTime(timeZone: TimeZone, gmt: Long, useSeconds: Boolean, useAmPm: Boolean): String =
            TimeFormatter().format(gmt + timeZone.getOffset(gmt), useSeconds, useAmPm)
    }
}
