package numbers

import kotlin.math.roundToLong

/**
 * Rounds animation values to a fixed precision (1/10000), so that the noise that float sums leave
 * behind (a delta of 1e-7 between two equal frames) reads as the plain value, and a change that
 * is no change compares equal to 0.
 */
object FloatRounder {
    private const val SCALE = 10000.0

    @JvmStatic
    fun round(value: Float): Float {
        if (value.isNaN() || value.isInfinite()) return value
        return ((value * SCALE).roundToLong() / SCALE).toFloat()
    }
}
