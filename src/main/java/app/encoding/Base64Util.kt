package app.encoding

import android.util.Base64

/**
 * Base64 for the app: standard alphabet, padding optional, line breaks ignored on decode and
 * written on none on encode.
 */
object Base64Util {
    /**
     * Throws IllegalArgumentException when value is not valid Base64.
     */
    @JvmStatic
    fun decode(value: String): ByteArray = Base64.decode(value, Base64.DEFAULT)

    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
