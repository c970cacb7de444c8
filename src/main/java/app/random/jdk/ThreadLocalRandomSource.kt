/*
 * A kotlin.random.Random whose draws come from the calling thread's ThreadLocalRandom, forwarding
 * ranged calls and building the rest on nextBits.
 */
package app.random.jdk

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : kotlin.random.Random() {
    override fun nextInt(start: Int, endExclusive: Int): Int =
        ThreadLocalRandom.current().nextInt(start, endExclusive)

    override fun nextLong(bound: Long): Long =
        ThreadLocalRandom.current().nextLong(bound)

    override fun nextLong(start: Long, endExclusive: Long): Long =
        ThreadLocalRandom.current().nextLong(start, endExclusive)

    val impl: Random get() = ThreadLocalRandom.current()

    /**
     * Keeps the top bitCount bits; the mask is all ones for positive bitCount and zero for zero,
     * giving 0.
     */
    override fun nextBits(bitCount: Int): Int =
        impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
