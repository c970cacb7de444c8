/*
 * Lets Interpolator2 blend packed RGB colours between its points.
 */
package color

import interpolation.Interpolator2
import interpolation.Point2

// interpolates colors
abstract class ColorInterpolator : Interpolator2 {
    constructor(input: Array<Point2>) : super(input) {}

    /**
     * Both values must be Int; the result carries no alpha byte.
     */
    override protected fun mix(波数: Float, y1: Any, y2: Any): Any {
        return ColorUtil.interpolateColor(y1 as Int, y2 as Int, 波数)
    }
}
