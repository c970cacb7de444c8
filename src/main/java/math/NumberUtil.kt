package math

object NumberUtil {
    /** -1 for a negative value, 1 for a positive one, 0 for zero (and for NaN). */
    @JvmStatic
    fun sign(value: Float): Int = when {
        value > 0f -> 1
        value < 0f -> -1
        else -> 0
    }
}
