package color

import math.MathUtil
import kotlin.math.max
import kotlin.math.min

/**
 *
 * This class represents a color in HSL format where every component is a floating point number between 0 and 1.
 */
class HslColor(h: Float = 0f, s: Float = 0f, l: Float = 0f) {

    /**
     * Hue component is a number between 0 and 1
     */
    var hue: Float = max(0f, min(1f, h))

    /**
     * Saturation component is a number between 0 and 1
     */
    var saturation: Float = max(0f, min(1f, s))

    /**
     * Lightness component is a number between 0 and 1
     */
    var lightness: Float = max(0f, min(1f, l))

    /**
     * Each component is shown with 3 digits.
     */
    override fun toString(): String {
        return "h=${MathUtil.format(hue, 3)}, s=${MathUtil.format(saturation, 3)}, l=${MathUtil.format(lightness, 3)}"
    }
}
