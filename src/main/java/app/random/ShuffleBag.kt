/*
 * Draws ints from 0 until capacity with its own RandomGenerator, holding each drawn value back for
 * some draws so it cannot repeat too soon. pool holds drawable values and recent the held ones in
 * draw order, and next moves values between them. A NaN seed makes RandomGenerator pick a random
 * one.
 */
package app.random

import java.util.ArrayList
import kotlin.math.floor

class ShuffleBag(
    private val capacity: Int,
    limitArg: Int = -1,
    repeatLimitArg: Int = -1,
    seedArg: Float = Float.NaN,
) {
    private lateinit var pool: ArrayList<Int>
    private var limit: Int
    private var repeatLimit: Int
    private val recent = ArrayList<Int>()
    private var initial = true
    private val generator: RandomGenerator

    init {
        limit = when {
            limitArg == -1 -> capacity
            limitArg > capacity -> capacity
            else -> limitArg
        }
        repeatLimit = repeatLimitArg
        // repeatLimit is kept only when it exceeds limit; it then sets the hold-back size for the
        // first round alone.
        if (limit != -1 && repeatLimitArg <= limit) repeatLimit = -1
        this.generator = RandomGenerator(seedArg)
        fillPool()
    }

    private fun fillPool() {
        pool = ArrayList(capacity)
        for (i in 0 until capacity) pool.add(i)
    }

    // Drawn values are held back in `recent` and only return to the pool after enough further draws
    fun next(): Int {
        if (capacity == -1) return -1

        val n = floor(generator.nextFloat() * pool.size).toInt()
        val r = pool.get(n)

        var bSize = limit
        if (initial) {
            if (repeatLimit != -1) bSize = repeatLimit
        }
        if (bSize != -1) {
            pool.removeAt(n)
            recent.add(r)
            // With capacity 5 and limit 3, after draws x, y, z the oldest returns and two stay
            // held; from then on each draw releases the oldest, so any three consecutive results
            // differ.
            if (recent.size >= bSize) {
                if (initial) {
                    while (recent.size != 0 && (limit == -1 || recent.size >= limit)) {
                        val removed = recent.removeAt(0)
                        pool.add(removed)
                    }
                    initial = false
                } else {
                    val removed = recent.removeAt(0)
                    pool.add(removed)
                }
            }
        }
        return r
    }
}
