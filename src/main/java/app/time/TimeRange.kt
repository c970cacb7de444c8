package app.time

/**
 * A span of time in ms, from start to end, both included.
 */
class TimeRange(var start: Long, var end: Long) {
    fun contains(time: Long): Boolean = time in start..end

    override fun toString() = "[$start, $end]"
}
