package timeranges

import kotlin.math.roundToInt
import radar.tiles.TimeMoment

/*
  Maps positions within [start, end] onto the time span
  between startPoint and endPoint.
 */
class TimeRange {
    var start: Float = 0.0f
    var end: Float = 0.0f
    var startPoint: TimeMoment? = null
    var endPoint: TimeMoment? = null

    fun valueAt(t: Float): Long {
        // Rounded to a whole percent, so results move in 1% steps. Start must differ from end.
        val percent = ((t - start) / (end - start) * 100f).roundToInt()
        val startValue = checkNotNull(startPoint).timeMillis
        val endValue = checkNotNull(endPoint).timeMillis
        // With start 0, end 10 and t 2.5 the percent is 25. Points at 1000 and 2000 ms then give
        // 1250.
        return startValue + (endValue - startValue) * percent / 100
    }

    /*
        Returns true if either of the given positions lies within [start, end]
     */
    fun overlaps(t_start: Float, t_end: Float) = contains(t_start, this.start, this.end) || contains(t_end, this.start, this.end)

    override fun toString() = "[$start, $end, ${startPoint?.label}, ${endPoint?.label}]"

    companion object {
        fun contains(t: Float, a: Float, b: Float) = t in a .. b
    }
}
