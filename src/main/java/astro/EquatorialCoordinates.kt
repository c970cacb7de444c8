package astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Right ascension and declination, in radians.
 */
class EquatorialCoordinates(@JvmField var rightAscension: Double, @JvmField var declination: Double) {

    /**
     * The altitude and azimuth (in degrees) of this direction, seen from [earth] at the modified
     * julian date [jd]; refraction and parallax are left out.
     */
    fun toTopocentric(earth: GeoLocation, jd: Double, out: TopocentricCoordinates) {
        val lat = AngleUtils.toRadians(earth.latitude)
        val lon = AngleUtils.toRadians(earth.longitude)
        // local hour angle
        val h = JulianDate.toGreenwichSiderealRadians(jd) + lon - rightAscension
        val sinAlt = sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(h)
        val altitude = asin(sinAlt.coerceIn(-1.0, 1.0))
        // azimuth from the south westward, turned to be from the north eastward
        val azimuth = atan2(sin(h), cos(h) * sin(lat) - tan(declination) * cos(lat)) + Math.PI
        out.altitude = Math.toDegrees(altitude)
        out.azimuth = Math.toDegrees(azimuth) % 360.0
    }

    override fun toString(): String = "ra  $rightAscension\ndec  $declination"
}
