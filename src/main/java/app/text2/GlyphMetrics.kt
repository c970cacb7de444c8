package app.text2

import rs.lib.mp.pixi.TextureRegion

/**
 * A rasterized glyph (one character, or a right-to-left word) as text layout uses it: how far
 * the pen moves after it (advance), where its image starts relative to the pen position on the
 * baseline (offsetX, offsetY; offsetY is negative above the baseline), and the texture region
 * that holds the image.
 */
abstract class GlyphMetrics {
    @JvmField
    var advance = 0f

    @JvmField
    var offsetX = 0f

    @JvmField
    var offsetY = 0f

    @JvmField
    var region: TextureRegion? = null

    private var text: String? = null

    /** The characters this glyph shows. */
    fun getText(): String? = text

    fun setText(value: String?) {
        text = value
    }

    /** Lets go of the image; the glyph is not drawn again. */
    open fun recycle() {
        region = null
    }
}
