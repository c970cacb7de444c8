package color

import math.MathUtils
import gl.particles.Color4
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Transforms are 8-float arrays: multipliers for r, g, b, a at 0..3, then offsets for r, g, b, a
 * at 4..7 as fractions of 255.
 */
object ColorTransform {
    /**
     * Sets the alpha of the transform; when [mulColor] is set, the color components are multiplied by it too.
     */
    @JvmStatic
    fun applyAlpha(vSource: FloatArray, alpha: Float, mulColor: Boolean = false, target: FloatArray? = null): FloatArray {
        // With no target the source array is changed in place and returned.
        val v = target ?: vSource
        v[0] = vSource[0] * (if (mulColor) alpha else 1f)
        v[1] = vSource[1] * (if (mulColor) alpha else 1f)
        v[2] = vSource[2] * (if (mulColor) alpha else 1f)
        // Alpha replaces the alpha multiplier rather than scaling it.
        v[3] = alpha
        v[4] = vSource[4] * (if (mulColor) alpha else 1f)
        v[5] = vSource[5] * (if (mulColor) alpha else 1f)
        v[6] = vSource[6] * (if (mulColor) alpha else 1f)
        // The alpha offset is always scaled, whatever mulColor says.
        v[7] = vSource[7] * alpha
        return v
    }

    /**
     * Blends the color with the background color, weighted by the background's alpha component.
     */
    @JvmStatic
    fun setBlend(v: FloatArray, color: Int, bgColor: Int = 0x00ffffff, alpha: Float = 1f) {
        // The weight comes from the top byte of bgColor. The default has alpha 0, so color passes
        // fully and the background adds nothing.
        val alpha2 = (bgColor shr 24 and 0xff) / 255f
        // Multipliers carry the 1/255 factor. Example: background alpha 0x80 gives alpha2 ≈ 0.502,
        // and red 0xff gives v[0] ≈ 0.498.
        val one = (1 - alpha2) / 255f
        v[0] = ((color shr 16) and 0xff).toFloat() * one
        v[1] = ((color shr 8) and 0xff).toFloat() * one
        v[2] = (color and 0xff).toFloat() * one
        v[3] = alpha
        val two = alpha2 / 255f
        v[4] = ((bgColor shr 16) and 0xff).toFloat() * two
        v[5] = ((bgColor shr 8) and 0xff).toFloat() * two
        v[6] = (bgColor and 0xff).toFloat() * two
        // Alpha gets no offset, so transparency depends only on the alpha argument.
        v[7] = 0f
    }

    /**
     *
     * Sets the transform to enchance specified color using alpha channel.
     * @param {number} color - 0xRRGGBB color
     * @param {number} alpha - transparency
     *
     */
    @JvmStatic
    fun setMulColor(v: FloatArray, color: Int, alpha: Float = 1f) {
        v[0] = ((color shr 16) and 0xff) / 255f
        v[1] = ((color shr 8) and 0xff) / 255f
        v[2] = (color and 0xff) / 255f
        v[3] = alpha
        // Offsets are cleared, so the result is pure multiplication.
        v[4] = 0f
        v[5] = 0f
        v[6] = 0f
        v[7] = 0f
    }

    /**
     *
     * Sets the transform to change color of the object without affecting alpha channel.
     * @param {number} color - 0xRRGGBB color
     * @param {number} alpha - intensity of the effect, clamped to 0..1
     *
     */
    fun setTint(v: FloatArray, color: Int, alpha: Float) {
        // Intensity is clamped to 0..1. Example: 0.25 with 0xff0000 gives multipliers 0.75 and a
        // red offset 0.25, so white stays (255, 191, 191) through transformColor.
        val value = max(0f, min(1f, alpha))
        val r = ((color shr 16) and 0xff) / 255f
        val g = ((color shr 8) and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val tintC = 1f - value
        v[0] = tintC
        v[1] = tintC
        v[2] = tintC
        v[3] = 1f
        v[4] = r * value
        v[5] = g * value
        v[6] = b * value
        v[7] = 0f
    }

    fun setTintLight(v: FloatArray, color: Int, alpha: Float) = setTint(v, color, alpha)

    /** Darkens toward [color]: each channel multiplier moves from 1 to the color's channel by [alpha]. */
    fun setTintDark(v: FloatArray, color: Int, alpha: Float) {
        val value = max(0f, min(1f, alpha))
        setMulColor(v, color)
        for (i in 0..2) v[i] = 1f - value + v[i] * value
    }

    fun setIdentity(v: FloatArray, alpha: Float) {
        v[0] = 1f
        v[1] = 1f
        v[2] = 1f
        v[3] = alpha
        v[4] = 0f
        v[5] = 0f
        v[6] = 0f
        v[7] = 0f
    }

    /**
     * Sets the transform to replace the object's color with the specified one, multiplying alpha by [alpha].
     *
     */
    @JvmStatic
    fun setAddColor(v: FloatArray, color: Int, alpha: Float = 1f) {
        // Zero multipliers discard the source RGB, so output RGB is always the color itself.
        v[0] = 0f
        v[1] = 0f
        v[2] = 0f
        v[3] = alpha
        v[4] = ((color shr 16) and 0xff) / 255f
        v[5] = ((color shr 8) and 0xff) / 255f
        v[6] = (color and 0xff) / 255f
        v[7] = 0f
    }

    /**
     * Only the multipliers 0..2 are written. Alpha and offsets keep their values.
     */
    fun setRgb(v: FloatArray, color: Int) {
        v[0] = ((color shr 16) and 0xff) / 255f
        v[1] = ((color shr 8) and 0xff) / 255f
        v[2] = (color and 0xff) / 255f
    }

    fun setRgba(v: FloatArray, color: Int, alpha: Float) {
        v[0] = ((color shr 16) and 0xff) / 255f
        v[1] = ((color shr 8) and 0xff) / 255f
        v[2] = (color and 0xff) / 255f
        v[3] = alpha
    }

    @JvmStatic
    fun create(mul: Float = 1f, add: Float = 0f): FloatArray {
        // The alpha offset also receives add, not just the RGB offsets.
        return floatArrayOf(mul, mul, mul, mul, add, add, add, add)
    }

    /** A transform that leaves colours as they are (multipliers 1, offsets 0). */
    @JvmStatic
    fun identity(): FloatArray = create()

    /** Same as [identity]: a fresh transform that changes nothing. */
    @JvmStatic
    fun createTransform(): FloatArray = create()

    /** Turns the object into [color] entirely, keeping its alpha: [setTint] at full strength. */
    @JvmStatic
    fun setColor(v: FloatArray, color: Int) = setTint(v, color, 1f)

    /** Tints fully to [color] ([setColor]); the palette and colour-index forms are the same call. */
    @JvmStatic
    fun setTintColor(v: FloatArray, color: Int) = setColor(v, color)

    @JvmStatic
    fun setPalette(v: FloatArray, color: Int) = setColor(v, color)

    @JvmStatic
    fun setColorByIndex(v: FloatArray, color: Int) = setColor(v, color)

    /** Composes [b] after [a], written into [a] ([combine] in place). */
    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray): FloatArray = combine(a, b)!!

    @JvmStatic
    fun interpolate(a: FloatArray, b: FloatArray): FloatArray = combine(a, b)!!

    @JvmStatic
    fun mergeInto(a: FloatArray, b: FloatArray): FloatArray = combine(a, b)!!

    fun copy(vSource: FloatArray, target: FloatArray? = null): FloatArray {
        // With no target a fresh identity array is allocated and then overwritten.
        val v = target ?: create()
        v[0] = vSource[0]
        v[1] = vSource[1]
        v[2] = vSource[2]
        v[3] = vSource[3]
        v[4] = vSource[4]
        v[5] = vSource[5]
        v[6] = vSource[6]
        v[7] = vSource[7]
        return v
    }

    /**
     * Combines two color transformations.
     */
    @JvmStatic
    fun combine(a: FloatArray?, b: FloatArray?, target: FloatArray? = null): FloatArray? {
        // When either side is null the other array is returned as is, not copied.
        if (b == null) {
            return a
        }
        if (a == null) {
            return b
        }
        // With no target the result is written into a. This works in place because each v[i] reads
        // a[i] before it is overwritten.
        val v = target ?: a
        v[0] = a[0] * b[0]
        v[1] = a[1] * b[1]
        v[2] = a[2] * b[2]
        v[3] = a[3] * b[3]
        // Applies a first and then b: a's offset is scaled by b's multiplier, then b's offset is
        // added.
        v[4] = a[4] * b[0] + b[4]
        v[5] = a[5] * b[1] + b[5]
        v[6] = a[6] * b[2] + b[6]
        v[7] = a[7] * b[3] + b[7]
        return v
    }

    fun fromLights(light: Color4, cover: Color4 = Color4(0f)): FloatArray {
        // The default cover is all zeros, so no offsets are added.
        return floatArrayOf(
            light.x, light.y, light.z, light.w,
            cover.x, cover.y, cover.z, cover.w
        )
    }

    fun interpolate(a: FloatArray, b: FloatArray, t: Float): FloatArray {
        val out = floatArrayOf(
            MathUtils.interpolate(a[0], b[0], t),
            MathUtils.interpolate(a[1], b[1], t),
            MathUtils.interpolate(a[2], b[2], t),
            MathUtils.interpolate(a[3], b[3], t),
            MathUtils.interpolate(a[4], b[4], t),
            MathUtils.interpolate(a[5], b[5], t),
            MathUtils.interpolate(a[6], b[6], t),
            MathUtils.interpolate(a[7], b[7], t)
        )
        return out
    }

    /**
     * Only the multipliers are scaled. Offsets are copied unchanged.
     */
    fun applyLight(a: FloatArray, b: Color4): FloatArray {
        return floatArrayOf(a[0] * b.x, a[1] * b.y, a[2] * b.z, a[3] * b.w, a[4], a[5], a[6], a[7])
    }

    /**
     * Applies the transform to a 0xRRGGBB color.
     */
    fun transformColor(color: Int, ctv: FloatArray): Int {
        var r = (color shr 16) and 0xff
        var g = (color shr 8) and 0xff
        var b = color and 0xff
        // Offsets are scaled by 255 against 0..255 channels. Example: r=200, ctv[0]=0.5,
        // ctv[4]=0.2 gives 100+51=151.
        r = min(255, round(r * ctv[0] + 255 * ctv[4]).toInt())
        g = min(255, round(g * ctv[1] + 255 * ctv[5]).toInt())
        b = min(255, round(b * ctv[2] + 255 * ctv[6]).toInt())
        return (r shl 16) + (g shl 8) + b
    }

    /** The multipliers of [a] scaled by the color [b]; as applyLight. */
    fun multiply(a: FloatArray, b: Color4): FloatArray = applyLight(a, b)

    /** As multiply: [a] tinted by the color [b]. */
    fun tint(a: FloatArray, b: Color4): FloatArray = applyLight(a, b)

    /** [a] blended toward [b] by [t], as interpolate. */
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray = interpolate(a, b, t)

    /** Resets [v] to the identity transform and returns it. */
    fun reset(v: FloatArray): FloatArray {
        setIdentity(v, 1f)
        return v
    }

    /** An identity transform whose alpha offset is [alphaOffset]: -1 hides, 0 leaves as is. */
    fun alphaTransform(alphaOffset: Float): FloatArray {
        val v = create()
        v[7] = alphaOffset
        return v
    }

    /** A transform that scales r, g and b by [value] and leaves alpha. */
    fun brightness(value: Float): FloatArray {
        val v = create()
        v[0] = value
        v[1] = value
        v[2] = value
        return v
    }
}
