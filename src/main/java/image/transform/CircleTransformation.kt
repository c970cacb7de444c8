/*
 * A Picasso transformation that crops the centred square of a bitmap and draws it as an
 * antialiased circle; "circle" is its cache key.
 */
package image.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint

import com.squareup.picasso.Transformation

class CircleTransformation : Transformation {
    override fun key(): String = "circle"

    override fun transform(source: Bitmap): Bitmap {
        // e.g. a 300x200 source gives a 200 square cut from x 50, y 0.
        val size = minOf(source.width, source.height)
        val squared = Bitmap.createBitmap(
            source,
            (source.width - size) / 2,
            (source.height - size) / 2,
            size,
            size
        )

        // Source is recycled only when the crop produced a new bitmap.
        if (squared != source) {
            source.recycle()
        }

        val output = Bitmap.createBitmap(size, size, source.config)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            shader = BitmapShader(
                squared,
                android.graphics.Shader.TileMode.CLAMP,
                android.graphics.Shader.TileMode.CLAMP
            )
            isAntiAlias = true
        }
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        squared.recycle()
        return output
    }
}
