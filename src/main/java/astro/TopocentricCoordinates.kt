package astro

/**
 * Position of a body as seen from a place on the Earth, in degrees: azimuth from the north
 * through the east (0..360), altitude above the horizon (-90..90).
 */
class TopocentricCoordinates(@JvmField var azimuth: Double, @JvmField var altitude: Double) {
    /** The altitude above the horizon, in degrees, under the name the sky readers use. */
    val elevation: Double
        get() = altitude

    override fun toString(): String = "azimuth  $azimuth\naltitude  $altitude"
}
