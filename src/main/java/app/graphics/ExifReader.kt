package app.graphics

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

/**
 * Reads the EXIF orientation of an image as a clockwise rotation in degrees (0, 90, 180 or 270).
 * An image without an orientation tag reads as 0. The stream is read but not closed.
 */
object ExifReader {
    @JvmStatic
    fun readOrientation(stream: InputStream): Int {
        return ExifInterface(stream).rotationDegrees
    }

    @JvmStatic
    fun getRotation(stream: InputStream): Int {
        return readOrientation(stream)
    }
}
