/*
 * Helpers that turn Random.nextFloat() draws into indices, elements, ranged numbers, bell-shaped
 * and power-law values, and weighted picks. Ranged draws go through lerp, and lerpInt and lerpLong
 * widen the top by one so both ends can come out; the aliases near the end only forward.
 */
package app.random

import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import util.IntBounds
import app.core.Log2
import app.core.Size

object RandomUtils {
  /**
   * Floor of a [0, 1) draw times the size; for size 4, a draw of 0.6 gives index 2.
   */
  @JvmStatic
  fun randomIndex(a: Array<out Any?>): Int = floor(Random.nextFloat() * a.size).toInt()

  @JvmStatic
  fun <T> randomElement(a: Array<T>): T        = a[randomIndex(a)]

  // Polar method; the result is scaled into [0, 1) and drawn again when it falls outside
  @JvmStatic
  fun nextGaussian(): Float {
    var x1: Float
    var x2: Float
    var w: Float
    // Keeps only points inside the unit circle and off its centre, so -2 ln(w) / w is finite and
    // non-negative under the root.
    do {
      x1 = 2f * Random.nextFloat() - 1f
      x2 = 2f * Random.nextFloat() - 1f
      w = x1 * x1 + x2 * x2
    } while (w == 0f || w > 1f)
    // x1 times the root is standard normal; dividing by 6 gives mean 0.5 and spread 1/6, so the
    // retry drops only draws beyond three deviations.
    val x = 0.5f + (x1 * sqrt(-2f * ln(w) / w) / 6f)
    return if (x < 0f || x >= 1f) nextGaussian() else x
  }

  /** [base] plus a bell-shaped share of [spread]: most draws land near base + spread / 2. */
  @JvmStatic
  fun gaussian(base: Float, spread: Float): Float = base + spread * nextGaussian()

  private fun randomIndexOf(a: IntArray): Int = floor(Random.nextFloat() * a.size).toInt()

  @JvmStatic
  fun randomElementOf(a: IntArray): Int         = a[randomIndexOf(a)]

  @JvmStatic
  fun randomIndexOfList(a: List<*>): Int = floor(Random.nextFloat() * a.size).toInt()

  @JvmStatic
  fun randomElementOfList(a: List<*>): Any? = a[randomIndexOfList(a)]

  @JvmStatic
  fun weightedIndex(values: FloatArray, sum: Float = Float.NaN): Int {
    // A NaN sum means the weights are added up here; passing a precomputed sum skips that loop.
    val total = if (sum.isNaN()) {
      var s = 0f
      for (v in values) s += v
      s
    } else {
      sum
    }
    // Subtracts weights in order until the remainder reaches zero: weights [1, 3] with a draw of
    // 0.5 give r1 = 2, then 1, then -2, so index 1.
    var r1 = Random.nextFloat() * total
    val l = values.size
    for (i in 0 until l) {
      r1 -= values[i]
      if (r1 <= 0f) return i
    }
    // Reached when r1 stays positive, as when the given sum exceeds the real total; the last index
    // takes that share.
    return l - 1
  }

  // Takes a random entry, moving on to the next one while the picked slot is already used (null), and marks it used
  fun drawUnusedString(strings: MutableList<String?>): String? {
    var idx = randomIndexOfList(strings)
    var str = strings.get(idx)
    // Steps forward at most size times, wrapping at the end, so a list holding only nulls yields
    // null.
    repeat(strings.size) {
      if (str == null) {
        idx = ++idx % strings.size
        str = strings.get(idx)
      }
    }
    strings.set(idx, null)
    return str
  }

  fun lerpFloat(a: Float, b: Float, r: Float = Float.NaN): Float = lerp(a, b, r)
  fun lerpLong(a: Long, b: Long, r: Float = Float.NaN): Long = floor(lerp(a.toFloat(), b.toFloat() + 1f, r)).toLong()

  @JvmStatic
  fun lerp(a: Float, b: Float, r: Float = Float.NaN): Float = a + (if (r.isNaN()) Random.nextFloat() else r) * (b - a)

  @JvmStatic
  fun lerpInt(a: Int, b: Int, r: Float = Float.NaN): Int = floor(lerp(a.toFloat(), b.toFloat() + 1f, r)).toInt()

  @JvmStatic
  fun randomInRange(range: Size, r: Float = Float.NaN): Float =
      lerp(range.min, range.max, if (r.isNaN()) Random.nextFloat() else r)

  @JvmStatic
  fun randomIntInRange(range: IntBounds): Int =
      lerpLong(range.min.toLong(), range.max.toLong()).toInt()

  @JvmStatic
  fun randomLongInRange(range: Size): Long =
      lerpLong(range.min.toLong(), range.max.toLong())

  @JvmStatic
  fun randomPowerLaw(range: Size, k: Float): Float {
    val r = Random.nextFloat()
    val k1 = k + 1f
    val a = range.min.pow(k1)
    val b = range.max.pow(k1)
    return (a + (b - a) * r).pow(1f / k1)
  }

  @JvmStatic
  fun weightedChoice(a: List<WeightedCode>, sum: Float = Float.NaN): Any? {
    val total = if (sum.isNaN()) {
      var s = 0f
      for (element in a) s += element.probability
      s
    } else {
      sum
    }
    var r = Random.nextFloat() * total
    val s = a.size
    var logBuilder = ""
    for (i in 0 until s) {
      val probabilityCode = a.get(i)
      r -= probabilityCode.probability
      logBuilder += "$i, probabilityCode=$probabilityCode, r=$r\n"
      if (r <= 0f) {
        return probabilityCode.code()
      }
    }
    // error() itself throws IllegalStateException, so an empty list, or weights that never bring r
    // to zero, ends here.
    throw error(
        "sum=$total, r=$r, a.size()=${a.size}, log...\n$logBuilder"
    )
  }

  private const val MILLI_SECONDS_IN_DAY = 86_400_000
  private const val MINUTES_IN_DAY = MILLI_SECONDS_IN_DAY / (60.0f * 1000.0f) // 1440
  @JvmStatic
  fun minuteIntervalSeed(now: Long, timeIntervalMinutes: Float): Float {
    // now modulo one day's milliseconds, in minutes, floored by the interval gives the interval's
    // index; 600 minutes with a 15-minute interval gives 40.
    val m = floor((now.toFloat() % MILLI_SECONDS_IN_DAY / (60 * 1000)).toDouble() / timeIntervalMinutes).toFloat()
    // Divides by 1440, not the interval count: 40 gives about 0.028, the same for every call in
    // that interval.
    val dynamicSeed  = m/ MINUTES_IN_DAY
    if (dynamicSeed < 0f || dynamicSeed > 1f) {
      Log2.warn("getMinuteIntervalSeed(), unexpected seed value, seed = $dynamicSeed")
    }
    return dynamicSeed
  }

  // The other names that callers give the draws above.

  /** A float from a to b, for example randomFloat(-1f, 1f). */
  @JvmStatic
  fun randomFloat(a: Float, b: Float): Float = lerp(a, b)

  @JvmStatic
  fun randomFloatBetween(a: Float, b: Float): Float = lerp(a, b)

  @JvmStatic
  fun randomFloatInRange(a: Float, b: Float): Float = lerp(a, b)

  @JvmStatic
  fun randomFloatInRange(a: Int, b: Int): Float = lerp(a.toFloat(), b.toFloat())

  @JvmStatic
  fun nextFloat(a: Float, b: Float): Float = lerp(a, b)

  @JvmStatic
  fun range(a: Float, b: Float): Float = lerp(a, b)

  @JvmStatic
  fun randomBetween(a: Float, b: Float): Float = lerp(a, b)

  /** An int from a to b, both included, for example randomInt(0, size - 1) for an index. */
  @JvmStatic
  fun randomInt(a: Int, b: Int): Int = lerpInt(a, b)

  @JvmStatic
  fun randomIntBetween(a: Int, b: Int): Int = lerpInt(a, b)

  @JvmStatic
  fun randomIndexBetween(a: Int, b: Int): Int = lerpInt(a, b)

  @JvmStatic
  fun randomIntInRange(a: Int, b: Int): Int = lerpInt(a, b)

  @JvmStatic
  fun randomBetween(a: Int, b: Int): Int = lerpInt(a, b)

  /** A long from a to b, both included. */
  @JvmStatic
  fun randomLong(a: Long, b: Long): Long = lerpLong(a, b)

  /** A value from the range's min to its max. */
  @JvmStatic
  fun randomValueInRange(range: Size): Float = randomInRange(range)

  @JvmStatic
  fun randomRange(range: Size): Float = randomInRange(range)

  @JvmStatic
  fun randomDuration(range: Size): Float = randomInRange(range)

  @JvmStatic
  fun randomIn(range: Size): Float = randomInRange(range)

  @JvmStatic
  fun pickWeightedIndex(weights: FloatArray): Int = weightedIndex(weights)

  @JvmStatic
  fun randomWeightedIndex(weights: FloatArray): Int = weightedIndex(weights)

  /** Runs the code of an entry picked by weight and returns its result. */
  @JvmStatic
  fun pickWeighted(a: List<WeightedCode>): Any? = weightedChoice(a)

  @JvmStatic
  fun randomCode(a: List<WeightedCode>): Any? = weightedChoice(a)
}
