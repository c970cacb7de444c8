@file:JvmName("FloatCompare")

package util

/** True when this is NaN or equals value. */
fun Float.isNaNOrEqual(value: Float): Boolean = isNaN() || this == value
