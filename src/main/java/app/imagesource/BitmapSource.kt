/*
 * Supplies image data from an in-memory Bitmap by encoding it to PNG in memory and returning a
 * stream over the encoded bytes. Any failure gives null instead of an exception.
 */
package app.imagesource

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.telemetry.CrashReporting
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Source from bitmap image.
 */
internal class BitmapSource(private val bitmap: Bitmap) : ImageSource() {
    override fun openStream(): InputStream? {
        try {
            val options = BitmapFactory.Options()
            options.inMutable = true
            val memoryStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality of 100 has no effect. A false result means encoding
            // failed; it is reported and then thrown, which sends it to the null return.
            val saveResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, memoryStream)
            memoryStream.flush()
            if (!saveResult) {
                CrashReporting.report(IllegalStateException("Failed to compress mask bitmap"))
                throw IOException("Failed to compress mask bitmap")
            }
            // The bitmap is recycled once encoded, so only the first open succeeds. A later
            // compress on the recycled bitmap throws and ends in the null return.
            bitmap.recycle()
            val bytes = memoryStream.toByteArray()
            memoryStream.close()
            return ByteArrayInputStream(bytes)
        } catch (e: Exception) {
            return null
        }

    }
}
