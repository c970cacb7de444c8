/*
 * A mutable 2D float point with public fields, zero by default; copyFrom copies both coordinates
 * in place.
 */
package rs.lib.mp.pixi

class Point2 {

    @JvmField
    var x: Float = 0.toFloat()
    @JvmField
    var y: Float = 0.toFloat()

    constructor() {
        x = 0f
        y = 0f
    }

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun copyFrom(ob: Point2) {
        this.x = ob.x
        this.y = ob.y
    }

}
