/*
 * Draws a three-part slice stretched along one axis: fixed start and end caps, with a center piece
 * that takes the rest. direction is compared with "horizontal" and "vertical", and any other value
 * leaves the pieces unplaced. The constructor sizes the box to the full frame times the effective
 * scale. onSizeChanged then re-lays the pieces on each resize, also stretching the caps across the
 * other axis.
 */
package app.ui3

import app.slice.ThreePartSlice
import app.core.Log2
import rs.lib.mp.pixi.AbstractSizedObject
import rs.lib.mp.pixi.TextureBitmap

class StretchableBox(
    private val textures: ThreePartSlice,
    scale: Float = 1f,
) : AbstractSizedObject() {
    /**
     * Start texture scale multiplied by the caller's scale, applied to every piece.
     */
    private var pieceScale = 1f
    private val startPiece: TextureBitmap
    private val endPiece: TextureBitmap
    private val centerPiece: TextureBitmap
    /**
     * Unscaled center length along the axis: the frame length minus the start and end lengths,
     * e.g. 40 - 8 - 12 = 20.
     */
    private var centerSize = 0f

    init {
        this.pieceScale = textures.start.texture.scale * scale
        startPiece = TextureBitmap(textures.start)
        endPiece = TextureBitmap(textures.end)
        centerPiece = TextureBitmap(textures.center)
        addChild(startPiece)
        addChild(endPiece)
        addChild(centerPiece)
        val sepSize = textures.size
        val endSize = textures.restSize
        val rect = textures.texture.frame

        // Positions here are in unscaled frame units; onSizeChanged replaces them with scaled
        // ones.
        if (textures.direction == "horizontal") {
            Log2.info("equation=" + (rect.width - sepSize - endSize))
            centerSize = rect.width - sepSize - endSize
            Log2.info("centerSize=$centerSize")
            endPiece.x = sepSize + centerSize
            centerPiece.x = sepSize
        } else if (textures.direction == "vertical") {
            centerSize = rect.height - sepSize - endSize
            endPiece.y = sepSize + centerSize
            centerPiece.y = sepSize
        }
        // Sets the initial size to the whole frame times the effective scale, which also triggers
        // onSizeChanged.
        setSize(rect.width * pieceScale, rect.height * pieceScale)
    }

    override fun onSizeChanged() {
        // A zero or negative side skips layout.
        if (getWidth() <= 0 || getHeight() <= 0) return
        val rect = textures.texture.frame
        if (textures.direction == "horizontal") {
            val sepSize = textures.size * pieceScale
            val endSize = textures.restSize * pieceScale
            // Cross-axis stretch of the caps: box height over scaled frame height. At the natural
            // size this is e.g. 60 / (30 * 2) = 1, so the caps keep their height.
            val b_yZoom = getHeight() / (rect.height * pieceScale)
            startPiece.scaleX = 1 * pieceScale
            startPiece.scaleY = b_yZoom * pieceScale
            centerPiece.x = sepSize
            // The center gets whatever length the scaled caps leave; at the natural size this is
            // centerSize times pieceScale.
            centerPiece.setWidth(getWidth() - sepSize - endSize)
            centerPiece.setHeight(getHeight())
            // The end cap is pinned to the far edge.
            endPiece.x = getWidth() - endSize
            endPiece.scaleX = 1f * pieceScale
            endPiece.scaleY = b_yZoom * pieceScale
        } else if (textures.direction == "vertical") {
            val sepSize = textures.size * pieceScale
            val endSize = textures.restSize * pieceScale
            val b_xZoom = getWidth() / (rect.width * pieceScale)
            startPiece.scaleX = b_xZoom * pieceScale
            startPiece.scaleY = scaleY * pieceScale
            centerPiece.y = sepSize
            centerPiece.setWidth(getWidth())
            centerPiece.setHeight(getHeight() - sepSize - endSize)
            endPiece.y = getHeight() - endSize
            endPiece.scaleX = b_xZoom * pieceScale
            endPiece.scaleY = 1 * pieceScale
        }
    }
}
