package math

import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Mapping of a value from one range onto another, float comparison, angles and a few small
 * number helpers.
 */
object MathUtil {

    private const val EPSILON = 1e-5f

    /** Maps v from inMin..inMax linearly onto outMin..outMax, extrapolating outside the range. */
    @JvmStatic
    fun map(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (v - inMin) / (inMax - inMin) * (outMax - outMin)

    /** As map, extrapolating outside the range. */
    @JvmStatic
    fun linearMap(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(v, inMin, inMax, outMin, outMax)

    /** As map, but outMin before inMin and outMax past inMax (inMin may be above inMax). */
    @JvmStatic
    fun mapClamped(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(v, inMin, inMax, outMin, outMax).let {
            if (outMin < outMax) it.coerceIn(outMin, outMax) else it.coerceIn(outMax, outMin)
        }

    /** Clamped: outMin at inMin or before it, outMax at inMax or past it. */
    @JvmStatic
    fun mapRange(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        mapClamped(v, inMin, inMax, outMin, outMax)

    /** Clamped: outMin at inMin or before it, outMax at inMax or past it. */
    @JvmStatic
    fun remap(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        mapClamped(v, inMin, inMax, outMin, outMax)

    /**
     * A plateau: low up to riseStart, rising to high at riseEnd, high until fallStart, falling
     * back to low at fallEnd and after.
     */
    @JvmStatic
    fun mapPiecewise(
        v: Float, riseStart: Float, riseEnd: Float, fallStart: Float, fallEnd: Float,
        low: Float, high: Float
    ): Float = when {
        v < riseEnd -> mapClamped(v, riseStart, riseEnd, low, high)
        v <= fallStart -> high
        else -> mapClamped(v, fallStart, fallEnd, high, low)
    }

    /** The same plateau as mapPiecewise. */
    @JvmStatic
    fun remap2(
        v: Float, riseStart: Float, riseEnd: Float, fallStart: Float, fallEnd: Float,
        low: Float, high: Float
    ): Float = mapPiecewise(v, riseStart, riseEnd, fallStart, fallEnd, low, high)

    /** Where v stands from a (0) to b (1); not clamped. */
    @JvmStatic
    fun normalize(v: Float, a: Float, b: Float): Float = (v - a) / (b - a)

    @JvmStatic
    fun clamp01(v: Float): Float = v.coerceIn(0f, 1f)

    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    /** The distance from (x1, y1) to (x2, y2). */
    @JvmStatic
    fun measure(x1: Float, y1: Float, x2: Float, y2: Float): Float = distance(x1, y1, x2, y2)

    /** Equal within a small tolerance; NaN equals NaN. */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean =
        (a.isNaN() && b.isNaN()) || abs(a - b) < EPSILON

    /** Equal within a small tolerance; NaN equals NaN. */
    @JvmStatic
    fun approxEquals(a: Float, b: Float): Boolean = isEqual(a, b)

    /** Equal within a small tolerance; NaN equals NaN. */
    @JvmStatic
    fun approxEqual(a: Float, b: Float): Boolean = isEqual(a, b)

    /** Equal within a small tolerance; NaN equals NaN. */
    @JvmStatic
    fun nearlyEquals(a: Float, b: Float): Boolean = isEqual(a, b)

    @JvmStatic
    fun toRadians(degrees: Double): Double = Math.toRadians(degrees)

    @JvmStatic
    fun toRadians(degrees: Float): Float = Math.toRadians(degrees.toDouble()).toFloat()

    @JvmStatic
    fun toDegrees(radians: Double): Double = Math.toDegrees(radians)

    @JvmStatic
    fun toDegrees(radians: Float): Float = Math.toDegrees(radians.toDouble()).toFloat()

    @JvmStatic
    fun degToRad(degrees: Double): Double = Math.toRadians(degrees)

    @JvmStatic
    fun degToRad(degrees: Float): Float = toRadians(degrees)

    @JvmStatic
    fun radToDeg(radians: Double): Double = Math.toDegrees(radians)

    @JvmStatic
    fun radToDeg(radians: Float): Float = toDegrees(radians)

    /**
     * Whether angle (radians) lies on the arc swept from start to end, going the positive way
     * round (angles growing) when positive, else the negative way.
     */
    @JvmStatic
    fun isAngleBetween(end: Float, start: Float, angle: Float, positive: Boolean): Boolean {
        val twoPi = (2.0 * Math.PI).toFloat()
        fun wrap(a: Float): Float = ((a % twoPi) + twoPi) % twoPi
        return if (positive) {
            wrap(angle - start) <= wrap(end - start)
        } else {
            wrap(start - angle) <= wrap(start - end)
        }
    }

    @JvmStatic
    fun isPowerOfTwo(n: Int): Boolean = n > 0 && (n and (n - 1)) == 0

    /** Whether a reminder is due at this count: on 1, 2, 4, 8... */
    @JvmStatic
    fun shouldRemind(counter: Int): Boolean = isPowerOfTwo(counter)

    /** Whether the count is a milestone: 1, 2, 4, 8... */
    @JvmStatic
    fun isMilestone(counter: Int): Boolean = isPowerOfTwo(counter)

    /** v with the given number of decimals (two when not given). */
    @JvmStatic
    @JvmOverloads
    fun format(v: Float, decimals: Int = 2): String = formatFloat(v, decimals)

    /** v with the given number of decimals. */
    @JvmStatic
    fun formatFloat(v: Float, decimals: Int): String =
        String.format(Locale.US, "%." + decimals.coerceAtLeast(0) + "f", v)
}
