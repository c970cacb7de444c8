/*
 * Wraps an image in a square control whose side is the larger image dimension, pivoting the image
 * on its center so it rotates in place.
 */
package app.landscape.ui2

import app.ui4.BaseControl
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.max

class RotatingImage(val image: TextureBitmap) : BaseControl() {
    init {
        val sizePx = (max(image.width, image.height))
        setSize(sizePx, sizePx)
        image.pivotX = floor(image.width / 2f /image.scaleX)
        image.pivotY = floor(image.height / 2f /image.scaleY)
        image.x = floor(sizePx / 2f)
        image.y = floor(sizePx / 2f)
        addChild(image)
    }

    /** The image's angle in radians, as rotateTo turns it. */
    var angle: Float = 0f
        set(value) {
            field = value
            rotateTo(value)
        }

    fun rotateTo(radians: Float) {
        // Adds half a turn, so angle 0 shows the image upside down.
        image.rotation = (radians + PI).toFloat()
    }
}
