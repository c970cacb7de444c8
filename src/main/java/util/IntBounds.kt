package util

/**
 * An inclusive range of ints from min to max, from which callers draw a random value.
 */
class IntBounds(@JvmField var min: Int, @JvmField var max: Int) {

    override fun equals(other: Any?): Boolean =
        other is IntBounds && other.min == min && other.max == max

    override fun hashCode(): Int = 31 * min + max

    override fun toString(): String = "[$min, $max]"
}
