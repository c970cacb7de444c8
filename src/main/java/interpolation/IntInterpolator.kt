/*
 * Blends two Int values linearly by t and truncates the result to an Int.
 */
package interpolation

class IntInterpolator(input: Array<Point2>) : Interpolator2(input) {
    override fun mix(t: Float, v1: Any, v2: Any): Any {
        return ((v1 as Int + t * (v2 as Int -  v1)).toInt())
    }
}
