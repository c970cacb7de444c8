package time

import app.time.TimeUtils
import kotlin.math.roundToLong

/**
 * Lengths of time as short text: a day length in hours and minutes, an age in seconds.
 */
object DurationFormatter {
    /**
     * Hours to "12h 34m", rounded to the minute.
     */
    @JvmStatic
    fun formatHours(hours: Float): String {
        val minutes = (hours * 60).roundToLong()
        return "${minutes / 60}h ${minutes % 60}m"
    }

    /**
     * Seconds to "1h 2m 3s", "2m 3s" or "3s".
     */
    @JvmStatic
    fun format(seconds: Long): String = TimeUtils.formatDuration(seconds * 1000)
}
