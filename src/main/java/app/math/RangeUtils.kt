package app.math

import kotlin.random.Random

object RangeUtils {
    /** A value drawn evenly from [range] with [random]: 8f..12f gives 8 up to (not quite) 12. */
    @JvmStatic
    fun randomIn(range: ClosedFloatingPointRange<Float>, random: Random): Float {
        return range.start + (range.endInclusive - range.start) * random.nextFloat()
    }
}
