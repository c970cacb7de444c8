/*
 * Pointer sample with its capture time and position; deltaX and deltaTime are filled by
 * InertiaScroller.onMove.
 */
package rs.lib.mp.ui

import gl.particles.Vector2

class TimedPoint(val time: Long, val point: Vector2) {
    var deltaX: Float = 0f
    var deltaTime: Float = 0f

}
