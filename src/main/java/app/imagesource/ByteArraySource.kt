/*
 * Wraps a byte array as an image source; each open returns a fresh stream that starts at byte
 * zero.
 */
package app.imagesource

import java.io.ByteArrayInputStream
import java.io.InputStream

class ByteArraySource(private val bytes: ByteArray) : ImageSource() {
    override fun openStream(): InputStream {
        return ByteArrayInputStream(bytes)
    }
}
