package app.time

import java.util.Locale

/** Small time formats: two-digit fields, hour ranges, time-zone offsets and ages. */
object NotificationLayoutConfig {

    /** Two digits at least: 7 gives "07". */
    @JvmStatic
    fun formatNumber(n: Int): String = if (n in 0..9) "0$n" else n.toString()

    /**
     * Whether [hour] lies in [start, end); a range whose end is before its start runs past
     * midnight (9 to 1 covers 9:00 to 0:59).
     */
    @JvmStatic
    fun isHourInRange(hour: Float, start: Float, end: Float): Boolean =
        if (start <= end) hour >= start && hour < end else hour >= start || hour < end

    /** A time-zone offset in hours from "3", "-3.5", "+03:00" or "-0330"; NaN when absent or unreadable. */
    @JvmStatic
    fun parseTimeZone(s: String?): Float {
        val t = s?.trim()
        if (t.isNullOrEmpty()) return Float.NaN
        t.toFloatOrNull()?.let { return it }
        val m = Regex("^([+-])?(\\d{1,2}):?(\\d{2})$").find(t) ?: return Float.NaN
        val sign = if (m.groupValues[1] == "-") -1 else 1
        return sign * (m.groupValues[2].toInt() + m.groupValues[3].toInt() / 60f)
    }

    /** The offset in hours as [parseTimeZone] reads it back. */
    @JvmStatic
    fun formatTimeZone(timeZone: Float): String = timeZone.toString()

    /** An age given in seconds, in its largest whole unit: "45 sec", "12 min", "3 h", "2 d". */
    @JvmStatic
    fun formatAge(ageSec: Long): String = when {
        ageSec < 60 -> String.format(Locale.US, "%d sec", ageSec)
        ageSec < 3600 -> String.format(Locale.US, "%d min", ageSec / 60)
        ageSec < 86400 -> String.format(Locale.US, "%d h", ageSec / 3600)
        else -> String.format(Locale.US, "%d d", ageSec / 86400)
    }
}
