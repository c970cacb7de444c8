/*
 * A landscape part drawing a flat quad, width by height times scaleFactor, pivoted at its
 * bottom-left so its position marks the lower-left corner.
 */
package app.config.flags

import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.QuadShape

class PinMarker (path: String) : LandscapePart(path) {
    var width = 20f
    private var height = 8f
    private var color = 0x328FE1

    override fun createContainer(): DisplayObject {
        val s = scaleFactor
        val quad = QuadShape()
        quad.name = "pin"
        quad.color = color
        quad.setSize(width * s, height * s)
        quad.pivotX = 0f
        quad.pivotY = quad.height
        return quad
    }

}
