package geo

/**
 * Pairs a float value with a map position.
 */
internal class FloatKeyframe(val target: LatLng2, val value: Float)
