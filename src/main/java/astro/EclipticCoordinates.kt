/*
 * Converts an ecliptic direction in radians to equatorial coordinates by rotating it about the
 * equinox line through the fixed J2000 obliquity, writing the result into an object the caller
 * supplies.
 */
package astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Ecliptic longitude and latitude, in radians.
 */
class EclipticCoordinates(@JvmField var longitude: Double, @JvmField var latitude: Double) {

    fun toEquatorial(out: EquatorialCoordinates) {
        val e = OBLIQUITY
        // atan2 picks the quadrant from the signs of both arguments, so right ascension comes out
        // in -π..π radians rather than 0..2π.
        out.rightAscension = atan2(sin(longitude) * cos(e) - tan(latitude) * sin(e), cos(longitude))
        out.declination = asin(sin(latitude) * cos(e) + cos(latitude) * sin(e) * sin(longitude))
    }

    override fun toString(): String = "longitude  $longitude\nlatitude  $latitude"

    companion object {
        /**
         * Obliquity of the ecliptic at J2000, radians.
         */
        const val OBLIQUITY = 23.43929111 * Math.PI / 180.0
    }
}
