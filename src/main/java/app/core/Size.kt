package app.core

import kotlin.random.Random

/**
 * A range of floats from min to max (a delay in ms, a scale, a depth...), from which callers
 * mostly draw a random value.
 */
class Size(var min: Float, var max: Float) {

    fun set(min: Float, max: Float) {
        this.min = min
        this.max = max
    }

    /** The middle of the range. */
    fun getCenter(): Float = (min + max) / 2f

    /** A random value between min and max. */
    fun random(): Float = min + Random.nextFloat() * (max - min)

    override fun equals(other: Any?): Boolean =
        other is Size && other.min == min && other.max == max

    override fun hashCode(): Int = 31 * min.hashCode() + max.hashCode()
}
