package app.imagesource

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Source of an empty (fully transparent) PNG image of the given size: the mask that stands in
 * when a photo has no mask of its own.
 */
class SizeSource(private val width: Int, private val height: Int) : ImageSource() {
    @Throws(IOException::class)
    override fun openStream(): InputStream {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val memoryStream = ByteArrayOutputStream()
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, memoryStream)) {
                throw IOException("Failed to compress empty mask bitmap")
            }
        } finally {
            bitmap.recycle()
        }
        return ByteArrayInputStream(memoryStream.toByteArray())
    }
}
