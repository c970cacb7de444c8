package color

/*
 * Color transform arrays (see [ColorTransform]: 0..3 multipliers, 4..7 offsets) changed in place
 * in the receiver form.
 */

/** Replaces the color with [color] (0xRRGGBB), keeping alpha. */
fun FloatArray.setTint(color: Int, alpha: Float = 1f) = ColorTransform.setTint(this, color, alpha)

/** Applies [other] after this transform, in place. */
fun FloatArray.multiply(other: FloatArray): FloatArray = ColorTransform.combine(this, other)!!
