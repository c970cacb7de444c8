package app.android.text

import android.graphics.Bitmap
import app.text2.GlyphMetrics

/**
 * A glyph rasterized by Android's text drawing into a bitmap; the bitmap is dropped (set to
 * null) once it has been uploaded into the glyph's texture region.
 */
class Glyph(@JvmField var bitmap: Bitmap?) : GlyphMetrics() {
    override fun recycle() {
        bitmap?.recycle()
        bitmap = null
        super.recycle()
    }
}
