package geo

/**
 * A map position in degrees: latitude north of the equator, longitude east of Greenwich.
 */
data class LatLng2(val latitude: Double, val longitude: Double)
