package color

import interpolation.Interpolator2
import interpolation.Point2

// interpolates colors
abstract class ColorInterpolator : Interpolator2<Int> {
    constructor(input: Array<Point2>) : super(input) {}

    /**
     * The first parameter is the mix fraction passed on to interpolateColor, which clamps it to
     * [0, 1].
     */
    override protected fun mix(波数: Float, y1: Int, y2: Int): Int {
        return ColorUtil.interpolateColor(y1, y2, 波数)
    }
}
