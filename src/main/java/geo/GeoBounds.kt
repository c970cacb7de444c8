package geo

class GeoBounds(val southwest: LatLng2, val northeast: LatLng2) {
    /**
     * Both edges are inclusive, so points on the boundary count as inside.
     */
    operator fun contains(point: LatLng2): Boolean {
        val latitude = point.latitude
        if (southwest.latitude <= latitude && latitude <= northeast.latitude) {
            return containsLongitude(point.longitude)
        }
        return false
    }

    // A west edge greater than the east edge means the bounds cross the antimeridian.
    private fun containsLongitude(longitude: Double): Boolean {
        return if (southwest.longitude <= northeast.longitude) {
            southwest.longitude <= longitude && longitude <= northeast.longitude
        } else {
            // For example, west 170 and east -170 accept 175 and -175 but reject 0.
            southwest.longitude <= longitude || longitude <= northeast.longitude
        }
    }
}
