/*
 * Hashing goes through the one shared instance, since the constructor is private; each call takes
 * a fresh MessageDigest, so calls share no digest state.
 */
package app.image

import java.security.MessageDigest

/**
 * MD5 of a text's UTF-8 bytes, as 32 lower-case hex digits.
 */
class Md5Hasher private constructor() {
    fun hash(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking turns a negative byte such as -1 into 255, keeping both nibble indexes
            // within 0..15.
            val v = b.toInt() and 0xff
            // High nibble first, so 10 becomes "0a" and 255 becomes "ff".
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return out.toString()
    }

    companion object {
        private const val HEX = "0123456789abcdef"

        @JvmField
        val instance = Md5Hasher()
    }
}
