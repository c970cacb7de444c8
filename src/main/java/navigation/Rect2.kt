package navigation

import gl.particles.Vector2
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A straight path from ([x1], [y1]) to ([x2], [y2]): a shooting star's or a plane's trajectory.
 * Its direction, length and angle follow the two ends, which may be moved in place.
 */
class Rect2(x1: Float, y1: Float, x2: Float, y2: Float) {
    val start = Vector2(x1, y1)
    val end = Vector2(x2, y2)

    val dx: Float
        get() = end.components[0] - start.components[0]

    val dy: Float
        get() = end.components[1] - start.components[1]

    val length: Float
        get() = sqrt(dx * dx + dy * dy)

    /** The direction in degrees, 0 along +x and 90 along +y. */
    val angle: Float
        get() = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()

    fun setStart(x: Float, y: Float) {
        start.components[0] = x
        start.components[1] = y
    }

    fun setEnd(x: Float, y: Float) {
        end.components[0] = x
        end.components[1] = y
    }

    override fun toString(): String {
        return "Rect2(" + start.components[0] + ", " + start.components[1] + " -> " + end.components[0] + ", " + end.components[1] + ")"
    }
}
