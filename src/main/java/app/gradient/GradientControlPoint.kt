package app.gradient

import text.CharClass

class GradientControlPoint(
    var color: Int,
    ratio: Float,
    alpha: Float = 100f,
) {
    /**
     * The constructor assigns the field directly, so a NaN passed in there is kept; only later
     * assignments are replaced.
     */
    var ratio = ratio
        set(value) {
            // NaN ratio becomes 255, the top of the 0..255 range GradientUtil accepts.
            field = if (value.isNaN()) 255f else value
        }

    var alpha = alpha
        set(value) {
            field = if (value.isNaN()) 100f else value
        }

    /**
     * The form the Java colour tables call: when bit 4 of [defaults] is set, [alpha] is not read
     * and the point keeps the default alpha.
     */
    constructor(color: Int, ratio: Float, alpha: Float, defaults: Int, marker: Any?) :
        this(color, ratio, if (defaults and 4 != 0) 100f else alpha)

    override fun toString(): String {
        return "color=${CharClass.formatColor(color)}, ratio=$ratio, alpha=$alpha"
    }
}
