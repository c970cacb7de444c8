/*
 * Rasterizes one character with Android's TextPaint into an ARGB bitmap, reserves space for it in
 * the FontManager atlas, and queues the upload of its pixels to run before the next frame.
 * rasterize measures the char and draws it, then calls allocateRegion, which reserves a rectangle
 * and calls uploadGlyph. The returned glyph carries its advance, its drawing offsets and a
 * TextureRegion inset by padding. The canvas, the bounds and the one-char buffers are reused by
 * every call.
 */
package app.text2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import app.android.text.AndroidFontManager
import app.android.text.Glyph
import app.core.DebugFlags
import app.core.Log2
import app.flags.LayoutSizeResolver
import gl.particles.GlUtils
import rs.lib.mp.pixi.DensityUtils
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.ceil
import kotlin.math.roundToInt

class GlyphRenderer(private val fontManager: FontManager, private val style: FontStyle) {
    val textPaint: TextPaint = TextPaint()
    val fillPaint: Paint = Paint()
    val canvas: Canvas = Canvas()

    private var ready: Boolean = false
    private val bounds: Rect = Rect()
    private val charBuffer: CharArray = CharArray(1)
    private val widthBuffer: FloatArray = FloatArray(1)
    /**
     * A 1-pixel border on each side of the bitmap that allocateRegion leaves out of the region,
     * and that the glyph offsets also subtract.
     */
    private val padding: Int = 1

    init {
        var tf = Typeface.create(style.fontName, Typeface.NORMAL)
        this.textPaint.setTypeface(tf)
        this.textPaint.setAntiAlias(true)
        this.textPaint.setColor(Color.WHITE)
        this.textPaint.setTextSize(style.size.toFloat())
        this.fillPaint.setColor(Color.TRANSPARENT)
        this.fillPaint.setStyle(Paint.Style.FILL)
    }

    val ascent: Int
        get() = textPaint.getFontMetricsInt().ascent

    val descent: Int
        get() = textPaint.getFontMetricsInt().descent


    /**
     * Checks at once that the texture is registered, then defers the GL write. When the queued
     * write runs, it stops if the texture is disposed, throws if it has no GL id, and returns if
     * the bitmap is already gone.
     */
    private fun uploadGlyph(texture: Texture, x: Int, y: Int, glyph: Glyph) {
        // The manager must be an AndroidFontManager; after the cast its renderer is reachable.
        fontManager as AndroidFontManager
        val renderer = fontManager.renderer
        val contains: Boolean = renderer.textureManager.containsTexture(texture)
        if (!contains) {
            val s = "TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.name
            throw IllegalStateException(s.toString())
        }

        renderer.postBeforeFrame(fun() {
            if (DebugFlags.debugMode) {
                GlUtils.checkGlError("before texSubImage2D()")
            }
            if (texture.disposed) {
                return
            }
            // -1 means the texture has no GL id
            if (texture.glId == -1) {
                throw IllegalStateException("Attempt to draw to a texture not existing in Open GL, char=\"${glyph.getText()}\"")
            }
            val bitmap: Bitmap = glyph.bitmap ?: return
            texture.bind(0)
            GLUtils.texSubImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                x,
                y,
                bitmap,
                GLES20.GL_RGBA,
                GlUtils.getByteType()
            )
            if (DebugFlags.debugMode) {
                GlUtils.checkGlError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height)
                val glError: Int = GLES20.glGetError()
                if (glError != GLES20.GL_NO_ERROR) {
                    if (!ready) {
                        throw IllegalStateException("glTexSubImage2D, GLES20 error=" + glError)
                    }
                }
            }
            // The bitmap is freed after the upload, so glyph.bitmap exists only until the queued
            // write runs.
            bitmap.recycle()
            glyph.bitmap = null
        })
    }

    fun rasterize(ch: Char): GlyphMetrics {

        charBuffer[0] = ch
        // The bounds are relative to the baseline origin, so bounds.top is negative for ink above
        // the baseline.
        textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer)
        textPaint.getTextBounds(charBuffer, 0, 1, bounds)
        var x: Int = bounds.left
        var y: Int = bounds.top
        var letterW: Int = bounds.width()
        var letterH: Int = bounds.height()
        var advance = widthBuffer[0]
        // A zero advance is forced to 1 so that a whitespace bitmap is at least 1x1.
        if (advance == 0f) advance = 1f

        var whitespace = false
        if (Character.isWhitespace(ch.code)) {
            whitespace = true
        } else if (letterW == 0 || letterH == 0) {
            whitespace = true
        }

        var bitmapWidth: Int
        var bitmapHeight: Int
        // The margin around the ink: a density scale of 2 gives (2 + 2).toInt() = 4 pixels.
        val pad: Int = (DensityUtils.INSTANCE.getDensityScale(LayoutSizeResolver.getDpi()) + 2).toInt()
        if (whitespace) {
            // Whitespace gets a square of ceil(advance), so an advance of 4.3 gives a 5x5 bitmap.
            bitmapWidth = ceil(advance).roundToInt()
            bitmapHeight = ceil(advance).roundToInt()
        } else {
            // For example, with bounds left 1, top -10, width 8, height 10 and pad 4, the bitmap
            // is 16x18.
            bitmapWidth = letterW + pad * 2
            bitmapHeight = letterH + pad * 2
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException("letterW=" + letterW + ", letterH=" + letterH + ", text=" + String(charBuffer) + " bitmap width and height must be > 0")
            }
        }
        var glyph: Glyph = Glyph(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888))
        glyph.advance = advance
        if (!whitespace) {
            // In that example, offsetX = 1-4-1 = -4 and offsetY = -10-4-1 = -15.
            glyph.offsetX = (x - pad - padding).toFloat()
            glyph.offsetY = (y - pad - padding).toFloat()
        }

        // draw
        canvas.setBitmap(glyph.bitmap)
        canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), this.fillPaint)
        if (!whitespace) {
            canvas.drawText(
                charBuffer,
                0, 1,
                (pad - x).toFloat(),
                (pad - y).toFloat(),
                this.textPaint
            )
        }
        glyph.setText(charBuffer.concatToString())
        // Space is reserved and the upload is queued at rasterize time, so a glyph is placed in
        // the atlas on its first request.
        glyph.region = allocateRegion(glyph)
        return glyph
    }

    /**
     * Reserves atlas space the size of the bitmap, queues the upload there, and returns a region
     * inset by padding on each side.
     */
    fun allocateRegion(charItem: GlyphMetrics):TextureRegion {
        val bitmap = (charItem as Glyph).bitmap ?: error("Required value was null.")
        val size = rs.lib.mp.pixi.Point2(bitmap.width.toFloat(), bitmap.height.toFloat())
        val charRect = fontManager.allocateCharRect(size)

        // Diagnostic log for huge font char alloc (digits only)
        run {
            val ch = charItem.getText()?.let { it.firstOrNull() }
            // Logs only digit glyphs of the style whose alias is "huge".
            if (style.alias == "huge" && ch != null && ch in '0'..'9') {
                val w = size.x
                val h = size.y
                val x = charRect.values[0]
                val y = charRect.values[1]
                Log2.appendLog("hc '$ch' ($x, $y, $w, $h), ")
            }
        }

        var baseTexture = fontManager.baseTexture

        uploadGlyph(baseTexture, charRect.values[0].toInt(), charRect.values[1].toInt(), charItem as Glyph)
        // The texture's pixels have changed, so its mipmaps are flagged as dirty.
        baseTexture.markMipmapsDirty()

        // For a 16x18 bitmap placed at (0, 40), the region is (1, 41, 14, 16).
        val rect = Rectangle(charRect.values[0] + this.padding, charRect.values[1] + this.padding, bitmap.width - this.padding * 2f, bitmap.height - this.padding * 2f)
        return TextureRegion(fontManager.baseTexture, rect)
    }

}
