/*
 * Helpers for parsing URI strings, URL-encoding values and decoding Base64 text.
 */
package app.download

import android.net.Uri
import app.encoding.Base64Util

object UriUtils {
    fun extractLastSegment(uri: String): String {
        val uriObj = Uri.parse(uri)
        // Throws IllegalStateException when the URI has no path segment.
        return checkNotNull(uriObj.lastPathSegment)
    }

    fun decodeBase64(value: String): ByteArray? {
        return try {
            Base64Util.decode(value)
        } catch (e: Exception) {
            null
        }
    }

    fun encodeUri(value: String): String {
        return Uri.encode(value)
    }
}
