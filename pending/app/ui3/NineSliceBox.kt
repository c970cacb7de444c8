package app.ui3

import app.slice.NineSlice
import rs.lib.mp.pixi.AbstractSizedObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap

class NineSliceBox(
    textures: NineSlice,
    scale: Float = 1f,
) : AbstractSizedObject() {
    private var scale = 1f
    private val cornerOverrides = mutableMapOf<Corner, TextureBitmap?>()
    private var topLeft: TextureBitmap
    private val topCenter: TextureBitmap
    private var topRight: TextureBitmap
    private val middleLeft: TextureBitmap
    private val middleCenter: TextureBitmap
    private val middleRight: TextureBitmap
    private var bottomLeft: TextureBitmap
    private val bottomCenter: TextureBitmap
    private var bottomRight: TextureBitmap
    private val innerRect: Rectangle
    private val totalWidth: Float
    private val totalHeight: Float

    init {
        this.scale = scale * textures.topLeft.getTexture().getResolution()
        topLeft = TextureBitmap(textures.topLeft)
        topCenter = TextureBitmap(textures.topCenter)
        topRight = TextureBitmap(textures.topRight)
        middleLeft = TextureBitmap(textures.middleLeft)
        middleCenter = TextureBitmap(textures.middleCenter).also {
            it.name = "middleCenter"
        }
        middleRight = TextureBitmap(textures.middleRight)
        bottomLeft = TextureBitmap(textures.bottomLeft)
        bottomCenter = TextureBitmap(textures.bottomCenter)
        bottomRight = TextureBitmap(textures.bottomRight)

        val rect = textures.texture.getFrame()
        totalWidth = rect.getWidth() * this.scale
        totalHeight = rect.getHeight() * this.scale
        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)

        innerRect = textures.grid.let { grid ->
            Rectangle(
                grid.getX() * this.scale,
                grid.getY() * this.scale,
                grid.getWidth() * this.scale,
                grid.getHeight() * this.scale,
            )
        }
    }

    private fun cornerPiece(corner: Corner): TextureBitmap {
        return when (corner) {
            Corner.TOP_LEFT -> topLeft
            Corner.TOP_RIGHT -> topRight
            Corner.BOTTOM_LEFT -> bottomLeft
            Corner.BOTTOM_RIGHT -> bottomRight
        }
    }

    override fun onSizeChanged() {
        if (getWidth() <= 0 || getHeight() <= 0) return

        val gridRect = innerRect
        val s: Float = topLeft.getTextureRef().getTexture().getResolution()

        // w and h are the room left for the stretchable grid once the fixed borders are removed,
        // e.g. total 60, grid 20, box 100 gives w=60.
        val w: Float = getWidth() - (totalWidth - gridRect.getWidth())
        val h: Float = getHeight() - (totalHeight - gridRect.getHeight())

        // Side pieces stretch vertically by the same factor as the grid so their height matches
        // the middle row.
        val centerYZoom = h / gridRect.getHeight()

        // Right border width is the frame width past the grid's right edge, all in scaled units.
        val rightWidth = totalWidth - (gridRect.getX() + gridRect.getWidth())
        // TOP ROW
        var piece = cornerOverrides[Corner.TOP_LEFT] ?: topLeft

        // TOP LEFT
        piece.setScaleX(scale * 1f)
        piece.setScaleY(scale * 1f)

        // TOP CENTER
        topCenter.setX(gridRect.getX())
        // The divide by resolution assumes setWidth works in the texture's own units before
        // setScaleX applies the scale again.
        topCenter.setWidth((getWidth() - (gridRect.getX() + rightWidth)) / s)
        topCenter.setScaleX(scale * 1f)
        topCenter.setScaleY(scale * 1f)

        // TOP RIGHT
        piece = cornerOverrides[Corner.TOP_RIGHT] ?: topRight
        piece.setX(getWidth() - rightWidth)
        piece.setScaleX(scale * 1f)
        piece.setScaleY(scale * 1f)

        // MIDDLE LEFT
        middleLeft
            .setY(gridRect.getY())
        middleLeft.setScaleX(scale * 1f)
        middleLeft.setScaleY(scale * centerYZoom)

        // MIDDLE CENTER
        middleCenter.setX(gridRect.getX())
        middleCenter.setY(gridRect.getY())
        middleCenter.setSize(w / 1f, h)

        // MIDDLE RIGHT
        middleRight.setX(getWidth() - rightWidth)
        middleRight.setY(gridRect.getY())
        middleRight.setScaleX(scale * 1f)
        middleRight.setScaleY(scale * centerYZoom)

        // BOTTOM LEFT
        val bottomRowY = getHeight() - (totalHeight - (gridRect.getY() + gridRect.getHeight()))
        piece = cornerOverrides[Corner.BOTTOM_LEFT] ?: bottomLeft
        piece.setX(0f)
        piece.setY(bottomRowY)
        piece.setScaleX(scale * 1f)
        piece.setScaleY(scale * 1f)

        // BOTTOM CENTER
        bottomCenter.setY(bottomRowY)
        bottomCenter.setX(gridRect.getX())
        bottomCenter.setWidth((getWidth() - (gridRect.getX() + rightWidth)) / s)
        bottomCenter.setScaleX(scale * 1f)
        bottomCenter.setScaleY(scale * 1f)

        // BOTTOM RIGHT
        piece = cornerOverrides[Corner.BOTTOM_RIGHT] ?: bottomRight
        piece.setX(getWidth() - rightWidth)
        piece.setY(bottomRowY)
        piece.setScaleX(scale * 1f)
        piece.setScaleY(scale * 1f)
    }

    fun setCornerAttached(p: Corner, attached: Boolean) {
        val child = cornerPiece(p)
        // Attachment is judged by whether the piece has a parent, which makes repeated calls
        // no-ops.
        if ((child.parent != null) == attached) return
        if (attached) {
            addChild(child)
        } else {
            removeChild(child)
        }
    }

    fun setCornerOverride(p: Corner, enabled: Boolean) {
        val tp = cornerPiece(p)
        val texture = checkNotNull(tp.getTextureRef())
        val frame = texture.getFrame()
        // Enabling an override detaches the original corner, and disabling it reattaches the
        // corner, before the override itself is added or removed.
        setCornerAttached(p, !enabled)
        val created = (cornerOverrides[p] != null)
        // Calling again with the same state changes nothing beyond the attach step and skips
        // relayout.
        if (created == enabled) return
        if (enabled) {
            // Override reuses the middle texture, sized to the corner frame, so the corner fills
            // with center content.
            val people = TextureBitmap(middleCenter.getTextureRef())
            cornerOverrides[p] = people
            people.setSize(frame.getWidth(), frame.getHeight())
            addChild(people)
        } else {
            removeChild(checkNotNull(cornerOverrides[p]))
            cornerOverrides[p] = null
        }
        onSizeChanged()
    }

    companion object {
        enum class Corner {
            TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
        }
    }
}
