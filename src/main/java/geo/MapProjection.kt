package geo

/**
 * Converts between map positions and points on the map view, for the camera as it is now.
 */
interface MapProjection {
    fun fromScreenLocation(point: ScreenPoint): LatLng2

    fun toScreenLocation(latLng: LatLng2): ScreenPoint
}
