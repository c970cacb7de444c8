/*
 * Draws a checkerboard into its bounds: first a full fill with one paint, then darker squares laid
 * out column by column, with every other column shifted down by one cell. renderPreview paints it
 * onto a 256-pixel square bitmap, can overlay a tinted vector icon in the middle, and returns the
 * result as PNG bytes.
 */
package app.preview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.resources2.IconIds
import java.io.ByteArrayOutputStream

class CheckerboardDrawable(private val cellSize: Int) : Drawable() {
    private var lightColor = 0x70000000
    private var darkColor = 0x30000000
    private val backgroundPaint = Paint()
    private val squarePaint = Paint()

    init {
        backgroundPaint.setColor(lightColor)
        squarePaint.setColor(darkColor)
    }

    override fun draw(canvas: Canvas) {
        // drawPaint fills the whole canvas clip, not only the bounds, so the background lies under
        // every square.
        canvas.drawPaint(backgroundPaint)
        val bounds: Rect = getBounds()
        var horizontalTileEven = true
        // Each column has a square every two cells, and odd columns start one cell lower. With
        // cellSize 32 and 256-pixel bounds there are 8 columns of 4 squares each: column 0 at y 0,
        // 64, 128 and 192, and column 1 at y 32, 96, 160 and 224.
        val rawCellSize = cellSize * 2
        var x: Int = bounds.left
        while (x < bounds.right) {
            val dy: Int = if (horizontalTileEven) 0 else cellSize
            var y: Int = bounds.top
            while (y < bounds.bottom) {
                // drawing one element
                canvas.drawRect(
                    x.toFloat(), (y + dy).toFloat(),
                    (x + cellSize).toFloat(), (y + dy + cellSize).toFloat(),
                    squarePaint
                )
                y += rawCellSize
            }
            // change horizontal parity
            horizontalTileEven = !horizontalTileEven
            x += cellSize
        }
    }

    /**
     * Alpha and color filters are ignored, so the two paints keep their fixed colors.
     */
    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }

    companion object {
        fun renderPreview(activity: Activity, withIcon: Boolean): ByteArray {
            val bitmapSize = 256
            // 32-pixel cells on a 256-pixel bitmap give an 8 by 8 grid.
            val checkerboardDrawable = CheckerboardDrawable(32)
            val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            checkerboardDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
            checkerboardDrawable.draw(canvas)

            if (withIcon) {
                // checkNotNull throws IllegalStateException if the vector resource cannot be
                // created.
                val ribbon: Drawable =
                    checkNotNull(VectorDrawableCompat.create(activity.getResources(), IconIds.icon35, activity.getTheme()))
                DrawableCompat.setTint(ribbon, 0x70ffffff)
                val w: Int = canvas.getWidth()
                val h: Int = canvas.getHeight()
                // A 64-pixel inset on each side centers the icon in a 128 by 128 area.
                ribbon.setBounds(64, 64, w - 64, h - 64)
                ribbon.draw(canvas)
            }
            val compressStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 70 does not reduce detail.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, compressStream)
            return compressStream.toByteArray()
        }
    }
}
