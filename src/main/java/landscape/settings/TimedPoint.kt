/*
 * Pairs a millisecond timestamp with a position sample for velocity estimation.
 */
package landscape.settings

import gl.particles.Vector2

internal class TimedPoint(private var timestamp: Long, private var point: Vector2) {
    fun getTimestamp(): Long {
        return timestamp
    }

    fun getPoint(): Vector2 {
        return point
    }
}
