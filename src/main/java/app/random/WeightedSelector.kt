/*
 * Picks items at random with chance proportional to each pair's weight, walking the weights as
 * RandomUtils.weightedIndex does.
 */
package app.random

import kotlin.random.Random

class WeightedSelector<T>(private val items: Array<Pair<Float, T>>) {

  /**
   * Summed once, at construction.
   */
  private val totalWeight: Float = items.sumOf { it.first.toFloat().toDouble() }.toFloat()

  val size: Int
    get() = items.size

  fun pick(): T {
    return items[pickIndex()].second
  }

  private fun pickIndex(): Int {
    var r = Random.nextFloat() * totalWeight
    val s = items.size
    for (i in 0 until s) {
      val pair = items.get(i)
      r -= pair.first
      if (r <= 0f) return i
    }
    // Catches a remainder left by rounding.
    return items.size - 1
  }
}
