package transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * A Picasso transformation that crops a thumbnail's corners round: [radius] px corners on the
 * chosen [side], inset by [margin] px on every edge. The source bitmap is recycled.
 */
class ThumbnailCrop(private val radius: Int, private val margin: Int, private val side: Side) : Transformation {

    /** Which corners are rounded: all four, or the two on the left. */
    enum class Side { ALL, LEFT }

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val r = radius.toFloat()
        val left = margin.toFloat()
        val top = margin.toFloat()
        val right = (width - margin).toFloat()
        val bottom = (height - margin).toFloat()
        when (side) {
            Side.ALL -> canvas.drawRoundRect(RectF(left, top, right, bottom), r, r, paint)
            Side.LEFT -> {
                canvas.drawRoundRect(RectF(left, top, left + 2 * r, bottom), r, r, paint)
                canvas.drawRect(RectF(left + r, top, right, bottom), paint)
            }
        }
        source.recycle()
        return result
    }

    override fun key(): String = "ThumbnailCrop(radius=$radius, margin=$margin, side=$side)"
}
