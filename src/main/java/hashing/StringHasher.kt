package hashing

/**
 * 32-bit FNV-1a hash of a string's UTF-8 bytes: the same text always gives the same value, so it
 * serves as a compact cache key.
 */
object StringHasher {
    private const val OFFSET_BASIS = 0x811C9DC5u
    private const val PRIME = 0x01000193u

    @JvmStatic
    fun hash(text: String): UInt {
        var hash = OFFSET_BASIS
        for (b in text.toByteArray(Charsets.UTF_8)) {
            hash = hash xor (b.toUInt() and 0xFFu)
            hash *= PRIME
        }
        return hash
    }
}
