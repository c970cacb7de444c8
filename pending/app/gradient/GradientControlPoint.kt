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

    override fun toString(): String {
        return "color=${CharClass.formatColor(color)}, ratio=$ratio, alpha=$alpha"
    }
}
