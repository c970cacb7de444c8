package math

/**
 * Converts floats to 16-bit IEEE 754 half floats (binary16), as stored in the half-float vertex
 * attributes.
 */
object HalfFloat {

    /** The half float nearest to value (ties to even); too large gives infinity, NaN stays NaN. */
    @JvmStatic
    fun fromFloat(value: Float): Short {
        val bits = java.lang.Float.floatToRawIntBits(value)
        val sign = (bits ushr 16) and 0x8000
        val exp = (bits ushr 23) and 0xff
        val mantissa = bits and 0x7fffff

        if (exp == 0xff) {
            // Infinity stays infinity; NaN keeps a quiet NaN payload.
            return (sign or 0x7c00 or (if (mantissa != 0) 0x200 else 0)).toShort()
        }
        val e = exp - 127 + 15
        if (e >= 0x1f) {
            return (sign or 0x7c00).toShort()
        }
        if (e <= 0) {
            // Subnormal half, or zero when too small.
            if (e < -10) return sign.toShort()
            val m = mantissa or 0x800000
            val shift = 14 - e
            var half = m ushr shift
            val rest = m and ((1 shl shift) - 1)
            val halfway = 1 shl (shift - 1)
            if (rest > halfway || (rest == halfway && (half and 1) != 0)) half++
            return (sign or half).toShort()
        }
        var half = (e shl 10) or (mantissa ushr 13)
        val rest = mantissa and 0x1fff
        if (rest > 0x1000 || (rest == 0x1000 && (half and 1) != 0)) half++
        // A carry out of the mantissa moves into the exponent, up to infinity at most.
        return (sign or half).toShort()
    }

    /** The same conversion as fromFloat. */
    @JvmStatic
    fun toHalf(value: Float): Short = fromFloat(value)
}
