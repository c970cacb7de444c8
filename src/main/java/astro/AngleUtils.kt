package astro

/**
 * Angle helpers for the sky computations: degrees to radians (through [Angles]) and the
 * rising half of the sky.
 */
object AngleUtils {
    @JvmStatic
    fun toRadians(degrees: Float): Double = Angles.instance.toRadians(degrees.toDouble())

    /**
     * A body is rising while it stands in the eastern half of the sky (azimuth below 180 degrees,
     * counted from the north through the east).
     */
    @JvmStatic
    fun isRising(point: TopocentricCoordinates): Boolean {
        val azimuth = ((point.azimuth % 360.0) + 360.0) % 360.0
        return azimuth < 180.0
    }
}
