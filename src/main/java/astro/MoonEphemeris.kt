/*
 * Computes sky positions for one shared JulianDate and writes them into the ViewState held in
 * moonInfo. setTime must run before computeMoonInfo, because the date starts unset and setTime
 * also clears the per-day caches when the day index changes. computeMoonInfo fills startPoint from
 * Ephemeris.sunPosition and endPoint from Ephemeris.moonPosition, each taken through equatorial to
 * topocentric coordinates. It then sets damping, enabled and rotation. findPeakTime drives setTime
 * and computeMoonInfo across one day.
 */
package astro

import app.telemetry.CrashReporting
import app.time.TimeUtils
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class MoonEphemeris {
    companion object

    // illuminated fraction one day later
    private fun illuminationFraction(): Double {
        // Invalidating first makes julianDay recompute from the shifted day instead of returning
        // the cached value; day and cache are restored before returning so later calls see the
        // original date.
        julianDate.invalidateJulianDay()
        julianDate.day += 1.0
        val juday = julianDate.julianDay

        val sun = EclipticCoordinates(0.0, 0.0)
        Ephemeris.sunPosition(juday, sun)
        val moon = EclipticCoordinates(0.0, 0.0)
        Ephemeris.moonPosition(juday, moon)

        val D = sun.longitude - moon.longitude
        julianDate.day += -1.0
        julianDate.invalidateJulianDay()

        // D = 0 gives (1 + cos PI) / 2 = 0, and D = PI gives 1.
        return (1 + cos(PI - D)) / 2
    }

    fun topocentricPosition(earthPosition: GeoLocation): TopocentricCoordinates {
        val jd = julianDate.julianDay
        val ecl_moon = EclipticCoordinates(0.0, 0.0)
        Ephemeris.sunPosition(jd, ecl_moon)
        val eq_moon = EquatorialCoordinates(0.0, 0.0)
        ecl_moon.toEquatorial(eq_moon)
        val topoCoord = TopocentricCoordinates(0.0, 0.0)
        eq_moon.toTopocentric(earthPosition, jd, topoCoord)
        return topoCoord
    }

    /**
     * gmt counts hours from the day start and grows by delay divided by one day in millis, about
     * 0.0104 per step for the default 15 minutes. Only altitudes above 0 replace bestval, so if
     * none is positive the converted day start is returned; each step overwrites the shared date
     * and moonInfo.
     */
    fun findPeakTime(millis: Long, obliquity: Float, earthPosition: GeoLocation, delay: Long = 15 * 60 * 1000L): Long {
        val dayFraction = (delay / (86400 * 1000).toFloat())
        val todayGMT = TimeUtils.resetToDay(millis)
        var bestTime = TimeUtils.toUTC(todayGMT, obliquity)
        var bestval = 0.0

        var gmt: Float = 0f
        while (gmt < 24f) {
            val time = TimeUtils.toUTC((todayGMT + (3600 * 1000) * gmt).toLong(), obliquity)
            setTime(time)
            computeMoonInfo(earthPosition)
            val yo = moonInfo.startPoint.altitude
            if (yo > bestval) {
                bestval = yo
                bestTime = time
            }
            gmt += dayFraction
        }
        return bestTime
    }

    private val julianDate = JulianDate(0L)
    var moonInfo = ViewState()
    private val ecl_moon = EclipticCoordinates(0.0, 0.0)
    private val eq_moon = EquatorialCoordinates(0.0, 0.0)
    private val topoCoord = TopocentricCoordinates(0.0, 0.0)

    fun setTime(time: Long) {
        // A zero time is reported and ignored, leaving the date and caches unchanged.
        if (time == 0L) {
            CrashReporting.instance.reportException(IllegalStateException("gmt is NaN, skipped"))
            return
        }
        julianDate.setTimeMillis(time)
        val newday = julianDate.dayIndex
        if (cachedDay != newday) {
            cachedDay = newday
            // new day: the daily values are computed again
            angleReady = false
            cachedAngle = Double.NaN
        }
    }

    private var cachedAngle = 0.0
    private var cachedDay = 0
    private var angleReady = false
    private var illuminated = false

    fun computeMoonInfo(earthPosition: GeoLocation): ViewState {
        val jd = julianDate.julianDay

        // current location
        val s_ecl_moon = ecl_moon
        Ephemeris.sunPosition(jd, ecl_moon)
        val s_lambda_moon = s_ecl_moon.longitude
        s_ecl_moon.toEquatorial(eq_moon)
        eq_moon.toTopocentric(earthPosition, jd, topoCoord)
        moonInfo.startPoint.apply {
            azimuth = topoCoord.azimuth
            altitude = topoCoord.altitude
        }
        val startRA = eq_moon.rightAscension
        val startDelta = eq_moon.declination

        // now the moon at the same time
        Ephemeris.moonPosition(jd, ecl_moon)
        val e_lambda_moon = s_ecl_moon.longitude
        s_ecl_moon.toEquatorial(eq_moon)
        eq_moon.toTopocentric(earthPosition, jd, topoCoord)
        moonInfo.endPoint.apply {
            azimuth = topoCoord.azimuth
            altitude = topoCoord.altitude
        }
        val endRA = eq_moon.rightAscension
        val endDelta = eq_moon.declination

        // find the angle between the directions
        val angle: Double

        val illuminatedFraction = (1 + cos(PI - (s_lambda_moon - e_lambda_moon))) / 2
        if (!angleReady) {
            angleReady = true
            // Decided once per day: enabled is true when the fraction one day later exceeds the
            // current one.
            illuminated = illuminationFraction() > illuminatedFraction
        }

        // Computed once per day, after setTime resets it to NaN, and kept in degrees, so the
        // -PI..PI range of atan2 becomes -180..180; PI / 2 gives 90.
        if (cachedAngle.isNaN()) {
            val y = cos(startDelta) * sin(startRA - endRA)
            val x = sin(startDelta) * cos(endDelta) -
                    cos(startDelta) * sin(endDelta) * cos(endRA - startRA)

            angle = atan2(y, x) // result is from -pi to pi, -pi <= a <= pi
            cachedAngle = angle / PI * 180
        }

        moonInfo.damping = illuminatedFraction
        moonInfo.enabled = illuminated

        moonInfo.rotation = cachedAngle

        return moonInfo
    }
}
