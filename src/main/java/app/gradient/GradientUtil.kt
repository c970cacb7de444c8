/*
 * Finds the colour and alpha that a list of gradient control points gives at a ratio on a 0 to 255
 * scale, by interpolating linearly between the two points on either side of it. The result is
 * written into the AlphaColor the caller passes in, or into a new one when none is passed. Null
 * means the list was null or empty.
 */
package app.gradient

import app.core.Log2
import color.AlphaColor
import color.ColorUtil

object GradientUtil {
    @JvmStatic
    fun getLinearAlphaColor(
        cpa: ArrayList<GradientControlPoint>?,
        ratio: Float,
        out: AlphaColor?
    ): AlphaColor? {
        var ratio = ratio
        var out = out
        if (out == null) out = AlphaColor()
        if (cpa == null) {
            Log2.logSevere("GradientUtil.getLinearAlphaColor(), cpa==null")
            return null
        }
        // Out-of-range ratios are logged and clamped rather than rejected, so 300 is treated as
        // 255.
        if ((ratio < 0) || (ratio > 255)) {
            Log2.logSevere("GradientUtil.getLinearValue(), ratio is out of range, ratio=$ratio")
            if (ratio < 0) ratio = 0f
            if (ratio > 255) ratio = 255f
        }
        if (cpa.size == 0) {
            Log2.logSevere("GradientUtil.getLinearAlphaColor(), cpa.size=0")
            return null
        }
        var p1 = cpa[0]
        if (ratio < p1.ratio) {
            // pa[0] is the smallest ratio
            out.color = cpa[0].color
            out.alpha = cpa[0].alpha
            return out
        }
        if (cpa.size == 1) {
            // only one point in the gradient
            out.color = cpa[0].color
            out.alpha = cpa[0].alpha
            return out
        }
        // a linear interpolation is used
        var ratio2 = ratio
        var i = 1
        val max = cpa.size
        var p2: GradientControlPoint? = null
        // The points must be in ascending ratio order: the scan stops at the first point whose
        // ratio reaches the target, and p1 is left as the point before it.
        while (i < max) {
            p2 = cpa[i]
            if ((p2.ratio >= ratio2)) {
                break;
            }
            i++
            p1 = p2
        }
        // no point at or above the ratio: a ratio above the last point's ratio yields the last color
        if (i >= max) {
            out.color = cpa[max - 1].color
            out.alpha = cpa[max - 1].alpha
            return out
        }
        if (p2 == null) {
            Log2.logSevere("GradientUtil.getLinearAlphaColor(), p2=0")
            return null
        }

        // This is the fraction of the way from p1 to p2. With points at 0 (alpha 100) and 255
        // (alpha 0), ratio 51 gives 0.2 and alpha 80.
        ratio2 = (ratio - p1.ratio) / (p2.ratio - p1.ratio)
        out.color = ColorUtil.interpolateColor(p1.color, p2.color, ratio2)
        out.alpha = p1.alpha + (p2.alpha - p1.alpha) * ratio2
        return out
    }
}
