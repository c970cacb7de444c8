/*
 * Encodes a Bitmap into PNG bytes through an in-memory stream, throwing IllegalStateException when
 * compression reports failure.
 */
package tiles2

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Handles bitmap to image encoding
 */
object BitmapEncoder {

    fun toPngBytes(bitmap: Bitmap): ByteArray = bitmap.compressToPng()

    private fun Bitmap.compressToPng(): ByteArray {
        val outputStream = ByteArrayOutputStream()
        check(compress(Bitmap.CompressFormat.PNG, 100, outputStream))
        return outputStream.toByteArray()
    }
}
