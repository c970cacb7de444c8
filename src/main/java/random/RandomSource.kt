package random

import kotlin.random.Random

/**
 * A source of random numbers. The companion is the app's shared, unseeded source (callers reach
 * it as RandomSource, RandomSource.Default, .instance, .shared, .random or .generator);
 * RandomSource(seed) is a seeded source that repeats the same sequence on every run.
 */
open class RandomSource private constructor(private val source: Random) {

    constructor(seed: Int) : this(Random(seed))

    /** A value in [0, 1). */
    fun nextFloat(): Float = source.nextFloat()

    /** A value in [0, 1). */
    fun nextDouble(): Double = source.nextDouble()

    /** A value in [0, 1). */
    fun next(): Double = source.nextDouble()

    /** A value in [0, 1). */
    fun nextValue(): Double = source.nextDouble()

    /** A value in [0, 1). */
    fun nextFraction(): Double = source.nextDouble()

    /** A value in [0, until). */
    fun nextInt(until: Int): Int = source.nextInt(until)

    /** An index in [0, size). */
    fun nextIndex(size: Int): Int = source.nextInt(size)

    fun nextBoolean(): Boolean = source.nextBoolean()

    companion object Default : RandomSource(Random.Default) {
        @JvmStatic
        val instance: RandomSource get() = this

        @JvmStatic
        val shared: RandomSource get() = this

        @JvmStatic
        val random: RandomSource get() = this

        @JvmStatic
        val generator: RandomSource get() = this
    }
}
