/*
 * Packs glyph bitmaps into one shared atlas texture and keeps one FontMetrics per FontStyle, each
 * created lazily by the subclass factory. Packing fills rows from left to right, starting just
 * below the atlas's reserved area. setTexture must attach an atlas before allocateCharRect or
 * baseTexture is used, because baseTexture throws while none is set. When the atlas texture
 * reports a change, the packing cursor resets and every cache drops its glyphs so they are
 * rasterized again, and then textureReloadEvent fires.
 */
package app.text2

import app.core.Log2
import gl.particles.Vector2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.UiAtlas

abstract class FontManager {
    companion object {
    }

    private var texture: UiAtlas? = null
    /**
     * The atlas's reserved height: rows above this y are not used for glyphs, and packing restarts
     * at cursorY = textureSize.
     */
    private var textureSize = 0
    private var cursorX = 0
    private var cursorY = 0
    /**
     * Height of the tallest char in the current row; the next row starts rowHeight + 1 below it.
     */
    private var rowHeight = 0
    private var fontsByStyle = HashMap<FontStyle, FontMetrics>()
    val textureReloadEvent: rs.lib.mp.event.EventDispatcher2 = rs.lib.mp.event.EventDispatcher2()
    /**
     * Kept as a field so that setTexture can unlisten the same lambda instance it listened with.
     */
    private val reloadListener: () -> Unit = {
        Log2.logInfo("FontManager.onTextureReload()")
        cursorX = 0
        cursorY = textureSize
        rowHeight = 0
        for (fontMetrics in fontsByStyle.values) {
            fontMetrics.clear()
        }
        textureReloadEvent.fire()
    }

    fun recycleAll() {
        for (fontMetrics in fontsByStyle.values) {
            fontMetrics.recycle()
        }
        setTexture(null)
    }

    fun getFontCache(style: FontStyle): FontMetrics {
        // FontStyle does not override equals, so lookups match by identity: two styles with the
        // same name and size get separate caches.
        var fontMetrics = fontsByStyle[style]
        if (fontMetrics == null) {
            fontMetrics = createFontCache(this, style)
            fontsByStyle[style] = fontMetrics
        }
        return fontMetrics
    }

    val baseTexture: Texture
        get() = checkNotNull(this.texture).texture

    /**
     * Returns the top-left corner for a size.x by size.y char and moves the cursor, leaving a
     * 1-pixel gap. For example, with width 256, cursorX 250 and size 10x12, 250+10+1 >= 256 wraps
     * to a new row. The corner is then (0, cursorY), cursorX becomes 11 and rowHeight becomes 12.
     */
    fun allocateCharRect(size: Point2): Vector2 {
        if (cursorX + size.x + 1 >= baseTexture.width) {
            cursorX = 0
            cursorY += rowHeight + 1
            rowHeight = 0
        }
        // -1 means the texture has no GL id yet
        if (baseTexture.glId != -1 && cursorY + size.y + 1 >= baseTexture.height) {
            throw IllegalStateException("Font char subtexture reserved out of bounds")
        }
        val charRect = Vector2(cursorX.toFloat(), cursorY.toFloat())
        cursorX += size.x.toInt() + 1
        rowHeight = maxOf(size.y.toInt(), rowHeight)
        return charRect
    }

    fun setTexture(atlas: UiAtlas?) {
        // Setting the same atlas again is a no-op, so the listener is never registered twice.
        if (this.texture == atlas) {
            return
        }
        val old = texture
        old?.texture?.onChanged?.unlisten(reloadListener)
        texture = atlas
        if (atlas != null) {
            textureSize = atlas.reservedSize
            cursorX = 0
            cursorY = textureSize
            rowHeight = 0
            atlas.texture.onChanged.listen(reloadListener)
        }
    }

    abstract fun createFontCache(fontManager: FontManager, style: FontStyle): FontMetrics
}
