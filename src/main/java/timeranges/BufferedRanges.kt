/*
 * Keeps time ranges in insertion order. For a position t, it interpolates a time from the first
 * range containing t, or returns -1 when none does.
 */
package timeranges

class BufferedRanges {
    private val ranges = ArrayList<TimeRange>()

    fun addRange(range: TimeRange) {
        ranges.add(range)
    }

    fun getBufferedEnd(t: Float): Long {
        val range = findRange(t, ranges) ?: return -1L
        return range.valueAt(t)
    }

    companion object {
        fun findRange(t: Float, timeRanges: List<TimeRange>): TimeRange? {
            return timeRanges.find { TimeRange.contains(t, it.start, it.end) }
        }
    }
}
