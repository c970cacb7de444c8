/*
 * Holds four floats read as x, y, z, w, as a color with red, green, blue and alpha, or as the 2x2
 * matrix built by rotation. Pair and triple getters copy components into new Vector2 or
 * ActorTransform objects and the setters copy values back in, so changing a returned object never
 * changes this one. The arithmetic operators likewise return new instances and leave their
 * operands as they were.
 */
package gl.particles

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * 4D vector.
 */
class Color4 {
    val values = FloatArray(4)

    constructor(x: Float) {
        values[0] = x
        values[1] = x
        values[2] = x
        values[3] = x
    }

    constructor(x: Float, y: Float, z: Float, w: Float) {
        values[0] = x
        values[1] = y
        values[2] = z
        values[3] = w
    }

    /**
     * x and y come from the first pair, z and w from the second.
     */
    constructor(x: Vector2, y: Vector2) {
        values[0] = x[0]
        values[1] = x[1]
        values[2] = y[0]
        values[3] = y[1]
    }

    /**
     * Copies the three components of x and adds w, as when giving a color its alpha.
     */
    constructor(x: ActorTransform, w: Float) {
        values[0] = x.values[0]
        values[1] = x.values[1]
        values[2] = x.values[2]
        values[3] = w
    }

    /**
     * All four components stay at zero.
     */
    constructor()

    /**
     * Builds a new array, so changes to the copy never reach this instance.
     */
    fun copy(): Color4 {
        return Color4(values[0], values[1], values[2], values[3])
    }

    operator fun get(idx: Int): Float {
        return values[idx]
    }

    /**
     * An index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    operator fun set(idx: Int, value: Float) {
        values[idx] = value
    }

    fun getXY(): Vector2 {
        return Vector2(x, y)
    }

    fun setXY(value: Vector2) {
        x = value.components[0]
        y = value.components[1]
    }

    fun getZW(): Vector2 {
        return Vector2(z, w)
    }

    fun setZW(value: Vector2) {
        z = value.components[0]
        w = value.components[1]
    }

    fun getXYZ(): ActorTransform {
        return ActorTransform(x, y, z)
    }

    fun setXYZ(value: ActorTransform) {
        x = value.values[0]
        y = value.values[1]
        z = value.values[2]
    }

    fun getXZ(): Vector2 {
        return Vector2(x, z)
    }

    fun setXZ(value: Vector2) {
        x = value.components[0]
        z = value.components[1]
    }

    /** y and w: the top and bottom edges when the four values hold left, top, right, bottom. */
    var yw: Vector2
        get() = Vector2(y, w)
        set(value) {
            y = value.components[0]
            w = value.components[1]
        }

    /**
     * Scales all four by one number: (1, 2, 3, 4) * 2 gives (2, 4, 6, 8).
     */
    operator fun times(value: Float): Color4 {
        return Color4(values[0] * value, values[1] * value, values[2] * value, values[3] * value)
    }

    operator fun plus(v: Color4): Color4 {
        return Color4(
            values[0] + v.values[0],
            values[1] + v.values[1],
            values[2] + v.values[2],
            values[3] + v.values[3]
        )
    }

    /**
     * Subtracts from all four, w included: (1, 2, 3, 4) - 1 gives (0, 1, 2, 3).
     */
    operator fun minus(value: Float): Color4 {
        return Color4(values[0] - value, values[1] - value, values[2] - value, values[3] - value)
    }

    /**
     * Multiplies component by component, unlike times, which scales everything by one number.
     */
    fun timesEach(v: Color4): Color4 {
        return Color4(
            values[0] * v.values[0],
            values[1] * v.values[1],
            values[2] * v.values[2],
            values[3] * v.values[3]
        )
    }

    /**
     * Components may differ by up to 1e-6 and still count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Color4) return false
        if (abs(values[0] - other.values[0]) > 1e-6f) return false
        if (abs(values[1] - other.values[1]) > 1e-6f) return false
        if (abs(values[2] - other.values[2]) > 1e-6f) return false
        if (abs(values[3] - other.values[3]) > 1e-6f) return false
        return true
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    /**
     * Only x and y trade places; z and w stay.
     */
    fun swapXY(): Color4 {
        return Color4(values[1], values[0], values[2], values[3])
    }

    /** Returns a string representation of this vector. */
    override fun toString(): String {
        return "x:" + x + " y:" + y + " z:" + z + " w:" + this.w
    }

    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }
    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }
    var z: Float
        get() = values[2]
        set(value) {
            values[2] = value
        }
    var w: Float
        get() = values[3]
        set(value) {
            values[3] = value
        }

    /** The color's r, g, b and its alpha, for the callers that read it as a color. */
    val rgb: ActorTransform
        get() = getXYZ()
    /**
     * Same value as alpha() and w.
     */
    val alpha: Float
        get() = values[3]

    fun red(): Float = values[0]
    fun green(): Float = values[1]
    fun blue(): Float = values[2]
    fun alpha(): Float = values[3]

    companion object {
        /** Creates a 2D rotation matrix for an angle in degrees. */
        fun rotation(angle: Float): Color4 {
            // 0.017453292f converts degrees to radians, so 90 gives about (0, 1, -1, 0).
            val rads = angle * 0.017453292f
            val sin = sin(rads)
            val cos = cos(rads)
            return Color4(cos, sin, -sin, cos)
        }
    }
}
