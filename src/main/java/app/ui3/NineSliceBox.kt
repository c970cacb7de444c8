/*
 * Draws a nine-slice texture at any size using nine bitmap children. Corners keep their scaled
 * size, the top and bottom centers stretch in width, the side pieces stretch in height, and the
 * middle fills the rest. The constructor derives an effective scale and the scaled grid rectangle
 * once, and onSizeChanged lays the pieces out from them on every resize. A corner can be detached,
 * or replaced by a bitmap of the middle texture sized to the corner's frame, which then takes the
 * corner's place in layout.
 */
package app.ui3

import app.slice.NineSlice
import rs.lib.mp.pixi.AbstractSizedObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap

class NineSliceBox(
    textures: NineSlice,
    scale: Float = 1f,
) : AbstractSizedObject() {
    /**
     * Caller scale multiplied by the top-left texture's own scale. Every piece scale and every
     * scaled measurement below uses it.
     */
    private var sliceScale = 1f
    /**
     * Per-corner replacement bitmaps. A null or missing entry means the normal corner piece is
     * laid out.
     */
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
    /**
     * The stretchable center region of the source frame, already multiplied by sliceScale.
     */
    private val innerRect: Rectangle
    /**
     * Whole source frame size times sliceScale; the borders are this minus the inner rect.
     */
    private val totalWidth: Float
    private val totalHeight: Float

    init {
        this.sliceScale = scale * textures.topLeft.texture.scale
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

        val rect = textures.texture.frame
        totalWidth = rect.width * this.sliceScale
        totalHeight = rect.height * this.sliceScale
        // Children are added row by row, so later pieces come after earlier ones in the child
        // list.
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
                grid.x * this.sliceScale,
                grid.y * this.sliceScale,
                grid.width * this.sliceScale,
                grid.height * this.sliceScale,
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
        // Layout is skipped while either side is zero or negative, leaving the pieces where they
        // were.
        if (getWidth() <= 0 || getHeight() <= 0) return

        val gridRect = innerRect
        // Texture scale alone, without the caller's scale. The widths given to the center strips
        // are divided by it before sliceScale is applied as their scale.
        val s: Float = topLeft.textureRef!!.texture.scale

        // Space left for the middle after the scaled borders. Example: a frame 30 wide with inner
        // width 10 and sliceScale 1 has borders of 20, so a box 100 wide leaves w = 80.
        val w: Float = getWidth() - (totalWidth - gridRect.width)
        val h: Float = getHeight() - (totalHeight - gridRect.height)

        // Vertical stretch factor for the side pieces. With inner height 10 and h = 50, they scale
        // 5 times on y.
        val centerYZoom = h / gridRect.height

        // Scaled width of the right border column.
        val rightWidth = totalWidth - (gridRect.x + gridRect.width)
        // TOP ROW
        var piece = cornerOverrides[Corner.TOP_LEFT] ?: topLeft

        // TOP LEFT
        piece.scaleX = sliceScale * 1f
        piece.scaleY = sliceScale * 1f

        // TOP CENTER
        topCenter.x = gridRect.x
        // Width between the left and right borders, divided by the texture scale s.
        topCenter.setWidth((getWidth() - (gridRect.x + rightWidth)) / s)
        topCenter.scaleX = sliceScale * 1f
        topCenter.scaleY = sliceScale * 1f

        // TOP RIGHT
        piece = cornerOverrides[Corner.TOP_RIGHT] ?: topRight
        piece.x = getWidth() - rightWidth
        piece.scaleX = sliceScale * 1f
        piece.scaleY = sliceScale * 1f

        // MIDDLE LEFT
        middleLeft
            .y = gridRect.y
        middleLeft.scaleX = sliceScale * 1f
        middleLeft.scaleY = sliceScale * centerYZoom

        // MIDDLE CENTER
        middleCenter.x = gridRect.x
        middleCenter.y = gridRect.y
        // The middle is sized directly to the leftover area instead of being scaled.
        middleCenter.setSize(w / 1f, h)

        // MIDDLE RIGHT
        middleRight.x = getWidth() - rightWidth
        middleRight.y = gridRect.y
        middleRight.scaleX = sliceScale * 1f
        middleRight.scaleY = sliceScale * centerYZoom

        // BOTTOM LEFT
        val bottomRowY = getHeight() - (totalHeight - (gridRect.y + gridRect.height))
        piece = cornerOverrides[Corner.BOTTOM_LEFT] ?: bottomLeft
        piece.x = 0f
        piece.y = bottomRowY
        piece.scaleX = sliceScale * 1f
        piece.scaleY = sliceScale * 1f

        // BOTTOM CENTER
        bottomCenter.y = bottomRowY
        bottomCenter.x = gridRect.x
        bottomCenter.setWidth((getWidth() - (gridRect.x + rightWidth)) / s)
        bottomCenter.scaleX = sliceScale * 1f
        bottomCenter.scaleY = sliceScale * 1f

        // BOTTOM RIGHT
        piece = cornerOverrides[Corner.BOTTOM_RIGHT] ?: bottomRight
        piece.x = getWidth() - rightWidth
        piece.y = bottomRowY
        piece.scaleX = sliceScale * 1f
        piece.scaleY = sliceScale * 1f
    }

    /**
     * A corner counts as attached when it has any parent. The call does nothing when the corner is
     * already in the requested state.
     */
    fun setCornerAttached(p: Corner, attached: Boolean) {
        val child = cornerPiece(p)
        if ((child.parent != null) == attached) return
        if (attached) {
            addChild(child)
        } else {
            removeChild(child)
        }
    }

    /**
     * Enabling detaches the normal corner and adds a bitmap of the middle texture at the corner's
     * frame size. Disabling removes that bitmap and reattaches the corner. The attach step runs on
     * every call, but layout reruns only when the override state actually changed.
     */
    fun setCornerOverride(p: Corner, enabled: Boolean) {
        val tp = cornerPiece(p)
        // Throws if the corner bitmap has no texture, before anything is changed.
        val texture = checkNotNull(tp.textureRef)
        val frame = texture.frame
        setCornerAttached(p, !enabled)
        val created = (cornerOverrides[p] != null)
        if (created == enabled) return
        if (enabled) {
            val people = TextureBitmap(middleCenter.textureRef)
            cornerOverrides[p] = people
            // Unscaled frame size; onSizeChanged then sets this bitmap's scale and position.
            people.setSize(frame.width, frame.height)
            addChild(people)
        } else {
            removeChild(checkNotNull(cornerOverrides[p]))
            cornerOverrides[p] = null
        }
        onSizeChanged()
    }

    companion object NineSliceCompanion {
        enum class Corner {
            TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
        }
    }
}
