/*
 * Pairs a Float x position with a value of any type, for the interpolators.
 */
package interpolation

class Point2 {
    @JvmField
    var x = 0f
    @JvmField
    var y: Any

    constructor(x: Float, y: Any) {
        this.x = x
        this.y = y
    }
}
