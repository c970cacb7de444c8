/*
 * Caches the rasterized glyph for each character code of one style. getGlyph rasterizes through
 * glyphRenderer on the first request, which also reserves atlas space. clear, which runs on atlas
 * reload, recycles the glyphs and empties the map.
 */
package app.text2

abstract class FontMetrics(private val fontManager: FontManager, private val style: FontStyle) {
    val glyphRenderer = GlyphRenderer(fontManager, style)


    private val glyphs = HashMap<Int, GlyphMetrics>()


    open fun recycle() {
        for (glyph in this.glyphs.values) {
            glyph.recycle()
        }
    }

    val ascent: Int
        get() = this.glyphRenderer.ascent

    val descent: Int
        get() = this.glyphRenderer.descent

    /**
     * Ascent is negative above the baseline, so for example ascent -19 and descent 5 give a height
     * of 24.
     */
    val height: Int
        get() = descent - ascent

    fun clear() {
        for (glyph in this.glyphs.values) {
            glyph.recycle()
        }
        this.glyphs.clear()
    }

    fun getGlyph(ch: Char): GlyphMetrics {
        var glyph = this.glyphs[ch.code]
        if (glyph == null) {
            glyph = this.glyphRenderer.rasterize(ch)
            this.glyphs[ch.code] = glyph
        }
        return glyph
    }
}
