/*
 * Renders strings into ARGB bitmaps through the font's shared glyph renderer and memoizes the
 * results by exact string. getGlyph checks the map and calls createGlyph only on a miss; nothing
 * here removes entries.
 */
package app.android.text

import android.graphics.Bitmap
import android.graphics.Rect
import app.text2.GlyphMetrics

class GlyphCache(private val font: AndroidFont) {
    private val glyphs = HashMap<String, GlyphMetrics>()
    private val canvas = font.glyphRenderer.canvas
    private val bounds = Rect()
    private val textPaint = font.glyphRenderer.textPaint
    private val backgroundPaint = font.glyphRenderer.fillPaint

    /**
     * The bitmap is sized to the ink bounds from getTextBounds, and the advance is the bounds
     * width rather than the paint advance.
     */
    private fun createGlyph(s: String): GlyphMetrics {
        val len = s.length
        textPaint.getTextBounds(s, 0, len, bounds)
        val ceil = bounds.width()
        val left = bounds.left
        val top = bounds.top
        val bitmapW = bounds.width()
        val bitmapH = bounds.height()
        if (bitmapW > 0 && bitmapH > 0) {
            val glyph = Glyph(Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888))
            glyph.advance = ceil.toFloat()
            glyph.offsetX = left.toFloat()
            glyph.offsetY = top.toFloat()
            val offsetX = glyph.offsetX
            val offsetY = glyph.offsetY
            // Drawing at (-left, -top) moves the bounds' corner to the bitmap origin; the shared
            // canvas is pointed at each new bitmap before the background fill.
            val textX = -offsetX
            canvas.setBitmap(glyph.bitmap)
            canvas.drawRect(0.0f, 0.0f, bitmapW.toFloat(), bitmapH.toFloat(), backgroundPaint)
            canvas.drawText(s, 0, len, textX, -offsetY, textPaint)
            glyph.region = font.glyphRenderer.allocateRegion(glyph)
            return glyph
        }
        // Strings with empty bounds cannot become a glyph and fail here.
        throw RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapH + ", myText=" + s + " bitmap width and hight must be > 0")
    }

    fun getGlyph(s: String): GlyphMetrics {
        var result = glyphs[s]
        if (result == null) {
            result = createGlyph(s)
            glyphs[s] = result
        }
        return result
    }
}
