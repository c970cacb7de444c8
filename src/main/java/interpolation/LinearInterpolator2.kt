/*
 * Blends two Float values as v1 + t * (v2 - v1); the class is open so subclasses can extend it.
 */
package interpolation

open class LinearInterpolator2(input: Array<Point2>) : Interpolator2(input) {
    override fun mix(t: Float, v1: Any, v2: Any): Any {
        return v1 as Float + t * (v2 as Float -  v1)
    }
}
