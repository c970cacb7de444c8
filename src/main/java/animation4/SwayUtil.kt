package animation4

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

/**
 * Turns a wind speed into the push that swings hanging things (lanterns, lamps): light winds push
 * almost in proportion, strong ones level off, so the push never exceeds [limit] in either
 * direction. A wind of 3 with limit 3 gives about 1.9; a wind of 8 gives about 2.8.
 */
object SwayUtil {
    @JvmStatic
    fun computeSway(wind: Float, limit: Float): Float {
        if (limit <= 0f) return 0f
        return sign(wind) * limit * (1f - exp(-abs(wind) / limit))
    }
}
