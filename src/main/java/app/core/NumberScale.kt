/*
 * Abbreviates counts by picking the first scale, in declaration order, whose divisor is at most
 * the value, then rounding down. So 1,999 gives "1.9k" and 2,500,000 gives "2.5M". Values from
 * 1,000,000,000 print "∞", and values below 1,000, negatives included, print as whole numbers.
 */
package app.core

import java.math.RoundingMode
import java.text.DecimalFormat

enum class NumberScale(divisor: Int, private val formatter: DecimalFormat?) {
  MLRDS(1000000000, null), MILLIONS(1000000, DecimalFormat("#.##M")), THOUSANDS(1000, DecimalFormat("#.#k")), SMALL(0, null);

  var divisor: Long = divisor.toLong()
    private set

  init {
    formatter?.roundingMode = RoundingMode.FLOOR
  }

  fun format(value: Long): String {
    if (this == SMALL) return String.format("%d", value)

    if (this == MLRDS) return String.format("∞")

    val ratio = value.toDouble() / divisor.toDouble()
    return formatter?.format(ratio) ?: value.toString()
  }

  companion object {
    fun forValue(value: Long): NumberScale {
      for (scale in values()) if (scale.divisor <= value) return scale
      return SMALL
    }
  }
}
