/*
 * Pairs a map position with a float value, both fixed at construction.
 */
package geo

class FloatKeyframe(val target: LatLng2, val value: Float)
