/*
 * Axis-aligned rectangle with a mutable float origin and size. Bottom, right and left are derived
 * from x, y, width and height each time they are read, and containment and comparison use those
 * same four fields.
 */
package rs.lib.mp.pixi

import kotlin.math.abs

class Rectangle {
    var x: Float = 0.toFloat()
    var y: Float = 0.toFloat()
    var width: Float = 0.toFloat()
    var height: Float = 0.toFloat()

    /**
     * Computed on each read, so it follows later changes to width or height; it is negative when
     * exactly one of them is negative.
     */
    val area: Float
        get() = width * height

    constructor(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    constructor() {}

    /**
     * All four edges are inclusive, so a 10x10 rectangle at (0,0) contains (10,10) but not
     * (10.01,0).
     */
    fun containsPoint(x: Float, y: Float): Boolean {
        return this.x <= x && this.y <= y && x <= this.x + width && y <= this.y + height
    }

    fun copyFrom(rect: Rectangle) {
        x = rect.x
        y = rect.y
        width = rect.width
        height = rect.height
    }

    /**
     * Each field must match within about 0.001, so x values of 1.0 and 1.0005 still count as the
     * same.
     */
    fun isSameAs(rect: Rectangle): Boolean {

        if (abs(x - rect.x) > 0.001) return false
        if (abs(y - rect.y) > 0.001) return false
        return if (abs(width - rect.width) > 0.001) false else abs(height - rect.height) < 0.001

    }

    /**
     * @return the bottom
     */
    val bottom: Float
        get() = y + height

    /**
     * @return the right
     */
    val right: Float
        get() = x + width

    /** The left edge, x. */
    val left: Float
        get() = x

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    override fun toString(): String {
        return "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height
    }
}
