package app.imagesource

import java.io.IOException
import java.io.InputStream

/**
 * Where an image's bytes come from (a file, a zip entry, a uri, a byte array, a bitmap): each
 * openStream call gives a new stream, which the caller closes; null when there is nothing to read.
 */
abstract class ImageSource {
    @Throws(IOException::class)
    abstract fun openStream(): InputStream?
}
