/*
 * Colour arithmetic on packed ints, pulling out red, green and blue with shifts and 0xff masks and
 * rebuilding them as (r shl 16) + (g shl 8) + b. Apart from toArgb and withAlpha, the packing
 * helpers leave the alpha byte at zero, so callers that need opacity add it afterwards. Methods
 * are independent and keep no state, except pickRandom, which draws from the shared RandomSource.
 */
package color

import text.CharClass
import random.RandomSource
import app.core.Log2

object ColorUtil {

    /** An opaque ARGB colour from a 0xRRGGBB value. */
    @JvmStatic
    fun toArgb(rgb: Int): Int = rgb or -0x1000000

    /**
     * Clamps alpha to [0,1], then weights color2 by alpha and color1 by 1 - alpha, truncating each
     * channel. Example: red 200 and 40 at alpha 0.25 gives 150 + 10 = 160.
     */
    @JvmStatic
    fun applyAlphaCover(color1: Int, alpha: Float, color2: Int): Int {
        var alpha = alpha
        // interpolate between two colors, first with rgb values
        if (alpha < 0f) {
            Log2.warn("ColorUtil.applyAlphaCover() alpha out of range, alpha=$alpha")
            alpha = 0f
        }
        if (alpha > 1f) {
            Log2.warn("ColorUtil.applyAlphaCover() alpha out of range, alpha=$alpha")
            alpha = 1f
        }
        val beta = 1 - alpha

        // r
        val c1r = (color1 shr 16 and 0xff) * beta
        val c2r = (color2 shr 16 and 0xff) * alpha
        val r = (c1r + c2r).toInt()

        // g
        val c1g = (color1 shr 8 and 0xff) * beta
        val c2g = (color2 shr 8 and 0xff) * alpha
        val g = (c1g + c2g).toInt()

        // b
        val c1b = (color1 and 0xff) * beta
        val c2b = (color2 and 0xff) * alpha
        val b = (c1b + c2b).toInt()

        return (r shl 16) + (g shl 8) + b
    }

    // br - [-1,1] range
    @JvmStatic
    fun applyBrightness2(color: Int, br: Float): Int {
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        var rnew: Int
        var gnew: Int
        var bnew: Int
        // Non-positive br scales toward black with rounding, so br -0.5 turns 200 into 100.
        // Positive br adds br*255 and truncates, so br 0.1 turns 100 into 125, and 200 with br 0.5
        // clamps to 255.
        if (br <= 0) {
            val scale = 1 + br
            if (br < -1) {
                Log2.warn("applyBrightness(), unexpected br value, br < -1, br=$br")
            }
            rnew = Math.min(255, Math.rint((r * scale).toDouble()).toInt())
            gnew = Math.min(255, Math.rint((g * scale).toDouble()).toInt())
            bnew = Math.min(255, Math.rint((b * scale).toDouble()).toInt())
        } else {
            rnew = Math.min(255f, r + br * 255).toInt()
            gnew = Math.min(255f, g + br * 255).toInt()
            bnew = Math.min(255f, b + br * 255).toInt()
        }
        return (rnew shl 16) + (gnew shl 8) + bnew
    }

    // scales each rgb component, clamped to 255
    @JvmStatic
    fun scaleColor(color: Int, scale: Float): Int {
        // Math.rint rounds halves to even, so 201*0.5 = 100.5 gives 100, while 200*2 = 400 clamps
        // to 255.
        var r = (color shr 16 and 0xff).toFloat() * scale.toFloat()
        var g = (color shr 8 and 0xff).toFloat() * scale.toFloat()
        var b = (color and 0xff).toFloat() * scale.toFloat()
        r = Math.min(255, Math.rint(r.toDouble()).toFloat().toInt()).toFloat()
        g = Math.min(255, Math.rint(g.toDouble()).toFloat().toInt()).toFloat()
        b = Math.min(255, Math.rint(b.toDouble()).toFloat().toInt()).toFloat()
        return (r.toInt() shl 16) + (g.toInt() shl 8) + b.toInt()
    }

    /**
     * Weights color2 by its own alpha byte and color1 by the rest, ignoring color1's alpha. c2a
     * 255 gives color2's channels and 0 gives color1's; red 0 under red 255 at c2a 128 gives
     * 255*128/255 = 128, since the division truncates.
     */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int): Int {
        var c1r: Int
        var c1g: Int
        var c1b: Int
        var c2r: Int
        var c2g: Int
        var c2b: Int
        var c2a: Int
        var alpha: Int
        c2a = color2 shr 24 and 0xff
        alpha = 255 - c2a
        c1r = color1 shr 16 and 0xff
        c2r = color2 shr 16 and 0xff
        c1g = color1 shr 8 and 0xff
        c2g = color2 shr 8 and 0xff
        c1b = color1 and 0xff
        c2b = color2 and 0xff
        c1r = c1r * alpha + c2r * c2a
        c1g = c1g * alpha + c2g * c2a
        c1b = c1b * alpha + c2b * c2a
        c1r /= 255
        c1g /= 255
        c1b /= 255
        return (c1r shl 16) + (c1g shl 8) + c1b
    }

    /**
     * Adds rather than ORs the alpha byte, so color needs a zero alpha byte. For example, 0x102030
     * with alpha 0.5 becomes 0x7F102030, because 127.5 truncates to 127.
     */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float = 1f): Int {
        val alphaByte = (255f * alpha).toInt()
        return color + (alphaByte shl 24)
    }

    /**
     * A value of -1 returns null; any other value gets a '#' prefix followed by
     * CharClass.toHex(color, 6).
     */
    @JvmStatic
    fun toHexString(color: Int): String? {
        if (color == -1) {
            return null
        }
        val sb = StringBuilder()
        sb.append("#")
        sb.append(CharClass.toHex(color, 6))
        return sb.toString()
    }

    /**
     * The weights sum to 1, so the result lies in [0,1]: white gives 1, black 0 and pure green
     * about 0.587.
     */
    @JvmStatic
    fun luminance(color: Int): Float {
        val r = (color shr 16 and 0xFF).toFloat()
        val g = (color shr 8 and 0xFF).toFloat()
        val b = (color and 0xFF).toFloat()
        return (r * 0.299f + g * 0.587f + b * 0.114f) / 255f
    }

    /**
     * A channel of 255 leaves the other unchanged and 0 zeroes it; 128 times 128 gives 16384/255 =
     * 64 after integer division.
     */
    @JvmStatic
    fun multiplyColors(color1: Int, color2: Int): Int {
        val r = (color1 shr 16 and 0xff) * (color2 shr 16 and 0xff) / 255
        val g = (color1 shr 8 and 0xff) * (color2 shr 8 and 0xff) / 255
        val b = (color1 and 0xff) * (color2 and 0xff) / 255
        return (r shl 16) + (g shl 8) + b
    }

    /**
     * Alpha 0 returns color1's channels and 1 returns color2's. Each channel is c1 + (c2 -
     * c1)*alpha truncated toward zero, so 200 to 100 at 0.25 gives 175.
     */
    @JvmStatic
    fun interpolateColor(color1: Int, color2: Int, alpha: Float): Int {
        var alpha = alpha
        var r: Int
        var g: Int
        var b: Int
        // clamp alpha to [0, 1]
        if (alpha < 0f) {
            alpha = 0f
        }
        if (alpha > 1f) {
            alpha = 1f
        }

        // r
        val c1r = color1 shr 16 and 0xff
        val c2r = (color2 shr 16 and 0xff) - c1r
        r = (c1r + c2r * alpha).toInt()

        // g
        val c1g = color1 shr 8 and 0xff
        val c2g = (color2 shr 8 and 0xff) - c1g
        g = (c1g + c2g * alpha).toInt()

        // b
        val c1b = color1 and 0xff
        val c2b = (color2 and 0xff) - c1b
        b = (c1b + c2b * alpha).toInt()

        return (r shl 16) + (g shl 8) + b
    }

    /**
     * The result lies in [1 - amp, 1], and amp 0 always gives 1. At t = 0 both sines are 0, so
     * normalized is 0.5 and amp 0.4 gives 0.8.
     */
    fun waveFactor(t: Float, frequency: Float, amp: Float): Float {
        val x = t * frequency

        // waveform is formed with two sines of different frequencies
        val factor = Math.sin(x.toDouble()).toFloat() + Math.sin((x * 0.6f).toDouble()).toFloat()

        // force value to be in range [ 0, 1 ]
        val normalized = factor * 0.25f + 0.5f

        // add amplitude
        return 1f + amp * (normalized - 1f)
    }

    /**
     * Null gives the fallback. Only a "#" or a lowercase "0x" at the start is stripped, so
     * "0XFF8000" keeps 8 characters and falls back. The parsed value has no alpha byte.
     */
    fun parseColor(str: String?, fallback: Int): Int {
        if (str == null) {
            return fallback
        }
        var hex: String
        if (str.indexOf("#") == 0) {
            hex = str.substring(1)
        } else if (str.indexOf("0x") == 0) {
            hex = str.substring(2)
        } else {
            hex = str
        }
        // Only six hex digits are accepted, for example "#ff8000" or "0xff8000". A non-hex string
        // gives the fallback.
        if (hex.length != 6) {
            return fallback
        }
        val color = hex.toIntOrNull(16) ?: return fallback
        if (color == -1) {
            return fallback
        }
        return color
    }

    /**
     * The fraction is scaled by the array length and truncated, so 0.7 with 3 colours picks index
     * 2.
     */
    fun pickRandom(colors: IntArray): Int {
        val index = (RandomSource.shared.nextFraction() * colors.size).toInt()
        return colors[index]
    }
}
