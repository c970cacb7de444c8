/*
 * A seedable generator: a seed in [0, 1) becomes an integer state, and each nextFloat multiplies
 * the state by 16807 modulo Int.MAX_VALUE and scales it back into [0, 1).
 */
package app.random

import kotlin.math.floor
import kotlin.random.Random
import app.core.Log2

class RandomGenerator(initialSeed: Float) {

  companion object

  @set:JvmName("assignSeed")
  private var seed: Double = 0.0

  init {
    setSeed(initialSeed)
  }

  // Lehmer (Park-Miller) step with multiplier 16807
  private fun advanceSeed(): Float {
    seed = (seed * 16807.0) % Int.MAX_VALUE
    return seed.toFloat()
  }

  fun nextFloat(): Float = advanceSeed() / Int.MAX_VALUE

  fun next(): Float = nextFloat()

  fun setIntSeed(value: Float) {
    var seedValue = value
    if (seedValue < 0f || seedValue > 2147483600f) {
      Log2.warn("RandomGenerator.setIntSeed(). Unexpected seed value. seed=$seedValue, seed is assigned random value")
      // The fallback is below 1, so after adding 1 the state lies in [1, 2).
      seedValue = Random.nextFloat()
    }
    // Adding 1 keeps the state off zero, which the multiply step would never leave.
    seed = seedValue.toDouble() + 1.0
  }

  fun setSeed(seedValue: Float) {
    var v = seedValue
    if (v.isNaN()) v = Random.nextFloat()
    if (v < 0f || v >= 1f) {
      Log2.warn("RandomGenerator.setSeed(). Unexpected seed value. seed=$v, seed instanceof assigned random value")
      v = Random.nextFloat()
    }
    val intSeed = floor(v * 2147483600f)
    setIntSeed(intSeed)
  }
}
