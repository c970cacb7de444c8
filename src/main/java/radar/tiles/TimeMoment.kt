/*
 * One frame time for a layer, with a label formatted once at construction and a mutable now flag
 * for the current frame.
 */
package radar.tiles

import app.time.TimeUtils

class TimeMoment(
    val timeMillis: Long,
    @JvmField val api: RadarLayer = RadarLayer.FORECA_PRECIP_FORECAST,
    @JvmField var now: Boolean = false
) {
    val label = TimeUtils.formatDate(timeMillis) ?: error("Required value was null.")
    override fun equals(other: Any?): Boolean {
        // Comparing with anything not a TimeMoment returns false, including
        // null.
        if (other !is TimeMoment) return false
        return timeMillis == other.timeMillis
    }

    /**
     * Uses the low 32 bits of timeMillis, which matches equals, since equals ignores api and now.
     */
    override fun hashCode(): Int {
        return timeMillis.toInt()
    }

    override fun toString(): String {
        return "$label, isNow=$now"
    }
}
