/*
 * Turns a millisecond time of day into hour, minute and second text, and reads such patterns from
 * strings. parseFast turns a pattern such as "H:mm:ss" into hour, minute and second formats plus a
 * one-character separator. The format methods take fields from the value by division, modulo 24,
 * 60 and 60. Doubled letters ("HH", "hh", "mm", "ss") give two-digit fields through
 * TimeTextUtils.formatTwoDigits. "H" or "HH" selects 24-hour output; any other hour format gives
 * 12-hour output. The fixed, alwaysAmPm and ignoreMinutes flags replace computed fields with 23 or
 * 12 hours, 58 minutes, 58 seconds and an "am" marker.
 */
package app.time

import app.core.Log2

class TimeFormat {
    /**
     * These defaults stay in effect when parse receives null.
     */
    private var hourFormat = "HH"
    private var minuteFormat = "mm"
    private var secondFormat = "ss"
    private var separator = ":"

    private fun formatMinutes(time: Long, fixed: Boolean): String {
        var minutes = (time / 60000L).toInt() % 60
        if (fixed) minutes = 58
        val plain = "" + minutes
        return "" + if ("mm" == minuteFormat) TimeTextUtils.formatTwoDigits(minutes) else plain
    }

    fun getAmPm(time: Long): String {
        return amPmMarker(time)
    }

    fun amPmMarker(time: Long, alwaysAm: Boolean = false): String {
        var amPm = ""
        if (!is24Hour()) {
            val hour = (time / 3600000L % 24).toInt()
            // In 12-hour mode the marker is "am" for hours 0 to 11; otherwise it stays empty.
            if (hour in 0..11 || hour == 24) amPm = "am"
            if (alwaysAm) amPm = "am"
        }
        return amPm
    }

    fun formatTime(time: Long, useSeconds: Boolean, useAmPm: Boolean): String {
        return formatTimeFull(time, useSeconds, useAmPm, false)
    }

    fun formatTimeFull(time: Long, useSeconds: Boolean, useAmPm: Boolean, alwaysAmPm: Boolean = false): String {
        // E.g. 47,109,000 ms (13:05:09) with "h:mm:ss" gives "1:05:09"; useAmPm adds nothing,
        // because hour 13 gives an empty marker.
        var result = formatHour(time, alwaysAmPm) + separator
        // Any minute format other than "m" or "mm" yields an empty string, even though the hour
        // part was already built.
        if (minuteFormat != "m" && minuteFormat != "mm") return ""

        result += formatMinutes(time, alwaysAmPm)
        if (useSeconds && ("s" == secondFormat || "ss" == secondFormat)) {
            result += separator
            var seconds = (time / 1000).toInt() % 60
            if (alwaysAmPm) seconds = 58
            val plain = "" + seconds
            result += if ("ss" == secondFormat) TimeTextUtils.formatTwoDigits(seconds) else plain
        }
        if (useAmPm) {
            val amPm = amPmMarker(time, alwaysAmPm)
            if (amPm != "") result = "$result $amPm"
        }
        return result
    }

    fun formatHourLabel(time: Long): String {
        val hourStr = formatHour(time)
        if (is24Hour()) return "$hourStr:00"

        val amPm = amPmMarker(time, false)
        var result = hourStr

        // E.g. 34,200,000 ms (9:30) gives "9 am" and 54,000,000 ms (15:00) gives "3:00"; in
        // 24-hour mode 9:30 gives "09:00".
        if ("" != amPm) result += " " + amPm else result += ":00"
        return result
    }

    /**
     * Returns time separator
     */
    fun getSeparator(): String {
        return separator
    }

    fun is24Hour(): Boolean {
        return "H" == hourFormat || "HH" == hourFormat
    }

    /**
     * Get formatted hour from time in ms.
     */
    fun formatHour(ms: Long): String {
        return formatHour(ms, false)
    }

    /**
     * Get formatted hour from time in ms
     */
    fun formatHour(ms: Long, ignoreMinutes: Boolean = false): String {
        var hours = (ms / 3600000L).toInt() % 24
        val result: String
        if (is24Hour()) {
            if (ignoreMinutes) hours = 23
            val plain = "" + hours
            result = "" + if ("HH" == hourFormat) TimeTextUtils.formatTwoDigits(hours) else plain
        } else {
            var hours12 = 12
            // Hours 0 and 12 have remainder 0 and stay 12; 13 becomes 1.
            val rest = (if (ignoreMinutes) 12 else hours) % 12
            if (rest != 0) hours12 = rest
            val plain = "" + hours12
            result = "" + if ("hh" == hourFormat) TimeTextUtils.formatTwoDigits(hours12) else plain
        }
        return result
    }

    fun setHourFormat(format: String) {
        hourFormat = format
    }

    fun setMinuteFormat(minuteFormat: String) {
        this.minuteFormat = minuteFormat
    }

    fun setSeparator(separator: String) {
        this.separator = separator
    }

    fun setSecondFormat(secondFormat: String) {
        this.secondFormat = secondFormat
    }

    companion object {
        fun parse(format: String?): TimeFormat? {
            return parseFast(format)
        }

        private fun parseFast(format: String?): TimeFormat? {
            val timeFormat = TimeFormat()
            if (format == null) {
                Log2.severe("TimeFormat.parseFast(), string missing")
                return timeFormat
            }

            // hour, searched within the first characters
            var skipped = 0
            // Looks for the first 'h' or 'H' among the first six characters; if none is found,
            // parsing fails with null.
            var c = format[0]
            var i = 1
            while (skipped < 5 && Character.toLowerCase(c) != 'h') {
                c = format[i]
                skipped++
                i++
            }
            if (Character.toLowerCase(c) != 'h') return null

            var hour = c.toString()
            // Whatever character follows the one or two hour letters becomes the separator.
            c = format[i++]
            if (Character.toLowerCase(c) == 'h') {
                hour += c
                c = format[i++]
            }
            timeFormat.setHourFormat(hour)
            timeFormat.setSeparator(c.toString())

            // minute
            c = format[i++]
            if (Character.toLowerCase(c) != 'm') return null
            var minute = c.toString()
            if (i < format.length && Character.toLowerCase(format[i]) == 'm') minute += format[i++]
            timeFormat.setMinuteFormat(minute)
            // A pattern such as "H:mm" ends here, and the second format keeps its default "ss".
            if (i == format.length) return timeFormat // end of the string

            // separator
            if (format[i++].toString() != timeFormat.getSeparator()) return timeFormat

            // second
            c = format[i++]
            // For "H:mm:ss" this reads 's' at index 5 and the next check adds index 6, giving
            // "ss".
            if (Character.toLowerCase(c) != 's') return null
            var second = c.toString()
            // Characters after the second letters are ignored.
            if (i < format.length && Character.toLowerCase(format[i]) == 's') second += format[i]
            timeFormat.setSecondFormat(second)

            return timeFormat
        }
    }
}
