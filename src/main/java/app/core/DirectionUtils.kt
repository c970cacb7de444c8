package app.core

/**
 * Helpers for the actors' direction values: 1 faces and walks toward +x (right), 2 toward -x
 * (left).
 */
object DirectionUtils {

    private const val RIGHT = 1
    private const val LEFT = 2

    /** +1 for direction 1, -1 for direction 2. */
    @JvmStatic
    fun sign(direction: Int): Int = if (direction == LEFT) -1 else 1

    /** +1 for direction 1, -1 for direction 2. */
    @JvmStatic
    fun toSign(direction: Int): Int = sign(direction)

    /** +1 for direction 1, -1 for direction 2. */
    @JvmStatic
    fun directionSign(direction: Int): Int = sign(direction)

    /** +1 for direction 1, -1 for direction 2. */
    @JvmStatic
    fun getDirectionSign(direction: Int): Int = sign(direction)

    /** Direction 1 for a positive sign, else 2. */
    @JvmStatic
    fun fromSign(sign: Int): Int = if (sign > 0) RIGHT else LEFT

    /** The other direction: 1 for 2, 2 for 1. */
    @JvmStatic
    fun opposite(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT

    /** The other direction: 1 for 2, 2 for 1. */
    @JvmStatic
    fun reverse(direction: Int): Int = opposite(direction)

    /** The direction a turn from this one ends in: the other one. */
    @JvmStatic
    fun fromDirection(direction: Int): Int = opposite(direction)

    /** Direction 1 or 2 as it is; any other value gives 0 (none). */
    @JvmStatic
    fun resolve(direction: Int): Int = if (direction == RIGHT || direction == LEFT) direction else 0
}
