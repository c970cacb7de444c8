/*
 * Holds three floats used as a position or as an RGB color with channels in 0..1. It can be built
 * from a packed 0xRRGGBB int, measured by length and luminance, rescaled in place, and packed back
 * with toColorInt; equality allows 1e-6 per component.
 */
package gl.particles

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 3D vector (position, color, etc.).
 */
class ActorTransform {
    val values = FloatArray(3)

    constructor(x: Float) {
        values[0] = x
        values[1] = x
        values[2] = x
    }

    constructor(x: Float, y: Float, z: Float) {
        values[0] = x
        values[1] = y
        values[2] = z
    }

    constructor(arr: FloatArray) {
        values[0] = arr[0]
        values[1] = arr[1]
        values[2] = arr[2]
    }

    constructor(rgb: Int) {
        // Multiplying by 0.003921569f (1/255) maps each byte to 0..1, so 0xFF8000 gives about
        // (1.0, 0.502, 0.0); alpha bits are ignored.
        values[0] = (rgb shr 16 and 0xff) * 0.003921569f
        values[1] = (rgb shr 8 and 0xff) * 0.003921569f
        values[2] = (rgb and 0xff) * 0.003921569f
    }

    fun length(): Float {
        return sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
    }

    /**
     * The weights add up to 1, so white (1, 1, 1) gives 1 and pure green gives 0.7152.
     */
    fun luminance(): Float {
        val weights = ActorTransform(0.2126f, 0.7152f, 0.0722f)
        return values[0] * weights.values[0] + values[1] * weights.values[1] + values[2] * weights.values[2]
    }

    /**
     * A zero vector divides by zero and its components become NaN.
     */
    fun normalize() {
        val scale = 1.0f / sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
        values[0] *= scale
        values[1] *= scale
        values[2] *= scale
    }

    /**
     * One factor for all channels: (0.5, 0.5, 0.5) has luminance 0.5, so a target of 1 doubles it
     * to (1, 1, 1).
     */
    fun scaleToLuminance(value: Float) {
        val scale = value / luminance()
        values[0] *= scale
        values[1] *= scale
        values[2] *= scale
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ActorTransform) return false
        if (abs(values[0] - other.values[0]) > 1e-6f) return false
        if (abs(values[1] - other.values[1]) > 1e-6f) return false
        if (abs(values[2] - other.values[2]) > 1e-6f) return false
        return true
    }

    /** Returns a string representation of this vector. */
    override fun toString(): String {
        return "x:" + values[0] + " y:" + values[1] + " z:" + values[2]
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    /**
     * Channels are truncated and capped at 255 with no alpha byte, so (1, 0.5, 0) packs to
     * 0xFF7F00.
     */
    fun toColorInt(): Int {
        val red = min((values[0] * 255.0f).toInt(), 255)
        val green = min((values[1] * 255.0f).toInt(), 255)
        val blue = min((values[2] * 255.0f).toInt(), 255)
        return blue or ((red shl 16) or (green shl 8))
    }
}
