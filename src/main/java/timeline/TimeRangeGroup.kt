package timeline

import timeranges.TimeRange

/**
 * The time ranges that one stretch of positions overlaps (a weather cell spanning two or more
 * forecast intervals); maps a position within them to the time there.
 */
class TimeRangeGroup {
    private val ranges = ArrayList<TimeRange>()

    fun add(range: TimeRange) {
        ranges.add(range)
    }

    /** The time at [position] in the first range that holds it, or -1 when none of them does. */
    fun timeAt(position: Float): Long {
        for (range in ranges) {
            if (TimeRange.contains(position, range.start, range.end)) return range.valueAt(position)
        }
        return -1L
    }
}
