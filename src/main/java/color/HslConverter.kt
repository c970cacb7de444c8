/*
 * Converts a packed RGB int to hue, saturation and lightness, each scaled to [0,1], and back
 * again. Lightness is the largest channel over 255 and saturation is (max - min)/max. toRgb
 * rebuilds the largest and smallest channels from those two values and places the middle channel
 * from the hue, so a round trip differs only by rounding. toHsl writes into the HslColor it is
 * given and returns that same object.
 */
package color

import kotlin.math.roundToInt

object HslConverter {
    @JvmStatic
    fun toHsl(argb: Int, hsl: HslColor): HslColor {
        val r = argb shr 16 and 0xff
        val g = argb shr 8 and 0xff
        val b = argb and 0xff

        // find min and max components
        var maxc: Int
        maxc = if (r > g) r else g
        if (b > maxc) maxc = b
        var minc: Int
        minc = if (r < g) r else g
        if (b < minc) minc = b
        // White gives L 1 and S 0, pure red gives L 1 and S 1, and black gets S 0 through the maxc
        // == 0 guard.
        val delta = maxc - minc

        // luminance
        hsl.lightness = maxc / 255f

        // saturation
        if (maxc == 0) {
            hsl.saturation = 0f
        } else {
            hsl.saturation = delta.toFloat() / maxc
        }

        // hue
        val hueFactor = if (delta == 0) 0f else 60f / delta
        // for delta == 0 h == 0
        if (maxc == r) {
            // Red is the largest channel. When g is below b, the negative offset is wrapped by
            // adding 360, so r 255, g 0, b 128 gives (360 - 30.1)/360 ≈ 0.92; pure red gives 0.
            if (g < b) {
                hsl.hue = (360 + hueFactor * (g - b)) / 360f
            } else {
                hsl.hue = hueFactor * (g - b) / 360f
            }
        } else if (maxc == g) {
            // Pure green (0,255,0) gives 120/360 = 1/3.
            hsl.hue = (120 + hueFactor * (b - r)) / 360f
        } else if (maxc == b) {
            hsl.hue = (240 + hueFactor * (r - g)) / 360f
        } else {
            hsl.hue = 0f
        }
        return hsl
    }

    @JvmStatic
    fun toRgb(hsl: HslColor): Int {
        val color: Int
        // Lightness is clamped only from above; hue and saturation are used as given.
        val L = Math.min(1f, hsl.lightness)
        val maxc = (L * 255).roundToInt().toFloat()
        val minc = ((1.0 - hsl.saturation) * (L / 1.0) * 255).roundToInt().toFloat()
        val step = (maxc - minc) / 255
        val Rm: Int
        val Gm: Int
        val Bm: Int
        // hue is split into six sectors of 1/6 each, 1530 = 6 * 255
        if (hsl.hue >= 0f && hsl.hue <= 1 / 6f) {
            Rm = maxc.toInt()
            Gm = ((hsl.hue - 0) * step * 1530 + minc).roundToInt()
            Bm = minc.toInt()
        } else if (hsl.hue <= 1 / 3f) {
            // Example hue 1/3, S 1, L 1: max 255, min 0, step 1, so red = -(1/6)*1530 + 255 = 0,
            // which gives pure green.
            Rm = (-((hsl.hue - 1 / 6f) * step) * 1530 + maxc).roundToInt()
            Gm = maxc.toInt()
            Bm = minc.toInt()
        } else if (hsl.hue <= 0.5) {
            Rm = minc.toInt()
            Gm = maxc.toInt()
            Bm = ((hsl.hue - 1 / 3f) * step * 1530 + minc).roundToInt()
        } else if (hsl.hue <= 2 / 3f) {
            Rm = minc.toInt()
            Gm = (-((hsl.hue - 0.5f) * step) * 1530 + maxc).roundToInt()
            Bm = maxc.toInt()
        } else if (hsl.hue <= 5 / 6f) {
            Rm = ((hsl.hue - 2 / 3f) * step * 1530 + minc).roundToInt()
            Gm = minc.toInt()
            Bm = maxc.toInt()
        } else if (hsl.hue <= 1.0) {
            Rm = maxc.toInt()
            Gm = minc.toInt()
            Bm = (-((hsl.hue - 5 / 6f) * step) * 1530 + maxc).roundToInt()
        } else {
            // Only a hue above 1 reaches this branch and yields black. A negative hue fails the
            // first test but is caught by hue <= 1/3.
            Rm = 0
            Gm = Rm
            Bm = Gm
        }
        color = (Rm shl 16) + (Gm shl 8) + Bm
        return color
    }
}
