/*
 * Maps world points with depth z to screen coordinates and back, using a perspective scale factor,
 * a horizon offset and an origin. Horizontal projection scales x by scaleFactor / z about originX,
 * and vertical projection moves y toward the horizon as z grows. Each unproject method inverts its
 * project counterpart for a known z. When the matching enable flag is off or scaleFactor is NaN,
 * coordinates pass through unchanged.
 */
package gl.particles

import rs.lib.mp.event.EventDispatcher

open class Projection2 {
    @JvmField
    var changed = EventDispatcher()
    var scaleFactor = 0f
    var horizon = 0f
    var originX = 0f
    var originY = 0f
    var orthoScale = 0f
    @JvmField
    var scale = 1f
    var perspectiveEnabled = true
    var orthographicEnabled = true

    open fun onUpdate() {
    }

    fun unprojectX(x: Float, z: Float): Float {
        return if (!perspectiveEnabled || java.lang.Float.isNaN(scaleFactor)) x else (x - originX) * z / scaleFactor
    }

    fun unprojectY(y: Float, z: Float): Float {
        // Example: with scaleFactor 2, horizon 5, originY 0 and z 4, screen y 6 gives 7, and
        // projectY maps 7 back to 6.
        return if (!orthographicEnabled || java.lang.Float.isNaN(scaleFactor)) y else ((z * (y - originY - horizon) + horizon * scaleFactor) / scaleFactor)
    }

    fun depthAt(y: Float): Float {
        // Gives the depth at which world y 0 lands on screen y, found by solving projectY for z.
        return -(scaleFactor * horizon) / (y - originY - horizon)
    }

    fun getScaleAt(z: Float): Float {
        // Depth 0 gives scale 1, and a non-zero orthoScale takes the place of scaleFactor.
        return if (z == 0f) 1f else if (orthoScale == 0f) scaleFactor / z else orthoScale / z
    }

    fun setFrustumScale(viewWidth: Int, viewHeight: Int, factor: Float) {
        // Example: 1080 by 1920 with factor 1.5 gives 0.84375.
        scaleFactor = viewWidth * factor / viewHeight
    }

    fun setFrustum(first: Float, second: Float, third: Float, fourth: Float) {
        val product = first * second
        val newScale = second * fourth * (third - first) / (fourth * third - product)
        // Example: the arguments 1, 2, 3, 4 give scaleFactor 1.6 and horizon 5.
        horizon = product / (second - newScale)
        scaleFactor = newScale
    }

    fun project(worldPos: ActorTransform): Vector2 {
        return Vector2(
            projectX(worldPos.values[0], worldPos.values[2]),
            projectY(worldPos.values[1], worldPos.values[2])
        )
    }

    fun projectX(x: Float, z: Float): Float {
        return if (!perspectiveEnabled) x else if (java.lang.Float.isNaN(scaleFactor)) x else originX + scaleFactor * x / z
    }

    open fun projectY(y: Float, z: Float): Float {
        // At z equal to scaleFactor the result is originY + y; as z grows, it approaches originY +
        // horizon.
        return if (!orthographicEnabled) y else if (z == 0f) y else if (java.lang.Float.isNaN(
                scaleFactor
            )
        ) y else originY + y + (horizon - y) * (z - scaleFactor) / z
    }
}
