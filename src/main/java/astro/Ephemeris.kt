package astro

import kotlin.math.floor
import kotlin.math.sin

/**
 * Low-precision positions of the Sun and the Moon (about an arc minute for the Sun and a few
 * for the Moon), from their mean orbital elements and main periodic terms.
 * Times are modified julian dates, as [JulianDate.julianDay] gives them.
 */
object Ephemeris {
    private const val PI2 = 2 * Math.PI
    // arc seconds in a radian
    private const val ARC = 206264.8062

    private fun frac(x: Double): Double = x - floor(x)

    private fun centuries(mjd: Double): Double = (mjd - 51544.5) / 36525.0

    @JvmStatic
    fun sunPosition(mjd: Double, out: EclipticCoordinates) {
        val t = centuries(mjd)
        // mean anomaly
        val m = PI2 * frac(0.993133 + 99.997361 * t)
        // longitude with the equation of the centre and precession
        val l = PI2 * frac(0.7859453 + m / PI2 + (6893.0 * sin(m) + 72.0 * sin(2 * m) + 6191.2 * t) / 1296e3)
        out.longitude = l
        out.latitude = 0.0
    }

    @JvmStatic
    fun moonPosition(mjd: Double, out: EclipticCoordinates) {
        val t = centuries(mjd)
        // mean longitude (revolutions), mean anomalies of the Moon and the Sun, elongation,
        // argument of latitude
        val l0 = frac(0.606433 + 1336.855225 * t)
        val l = PI2 * frac(0.374897 + 1325.552410 * t)
        val ls = PI2 * frac(0.993133 + 99.997361 * t)
        val d = PI2 * frac(0.827361 + 1236.853086 * t)
        val f = PI2 * frac(0.259086 + 1342.227825 * t)
        // perturbations in longitude, arc seconds
        val dl = 22640 * sin(l) - 4586 * sin(l - 2 * d) + 2370 * sin(2 * d) + 769 * sin(2 * l) -
                668 * sin(ls) - 412 * sin(2 * f) - 212 * sin(2 * l - 2 * d) - 206 * sin(l + ls - 2 * d) +
                192 * sin(l + 2 * d) - 165 * sin(ls - 2 * d) - 125 * sin(d) - 110 * sin(l + ls) +
                148 * sin(l - ls) - 55 * sin(2 * f - 2 * d)
        // latitude
        val s = f + (dl + 412 * sin(2 * f) + 541 * sin(ls)) / ARC
        val h = f - 2 * d
        val n = -526 * sin(h) + 44 * sin(l + h) - 31 * sin(-l + h) - 23 * sin(ls + h) +
                11 * sin(-ls + h) - 25 * sin(-2 * l + f) + 21 * sin(-l + f)
        out.longitude = PI2 * frac(l0 + dl / 1296e3)
        out.latitude = (18520.0 * sin(s) + n) / ARC
    }
}
