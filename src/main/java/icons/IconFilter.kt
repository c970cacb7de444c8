package icons

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Turns a landscape thumbnail into a small toolbar icon: the centred square of the picture.
 */
class IconFilter : Transformation {
    override fun key(): String = "icon_square"

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        if (square != source) {
            source.recycle()
        }
        return square
    }
}
