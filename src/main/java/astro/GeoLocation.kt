package astro

/**
 * A place on the Earth: latitude and longitude in degrees, north and east positive.
 */
data class GeoLocation(val latitude: Float, val longitude: Float)
