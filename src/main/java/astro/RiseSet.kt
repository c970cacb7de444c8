/*
 * Finds the rise and set of the moon when eventId is "moon", or of the sun otherwise, for the
 * local day holding millis, all in the constructor. It samples the sine of altitude hourly, less
 * the event's HorizonOffset, fits a parabola through each three consecutive samples and solves it
 * for zero crossings. Results are hours from local midnight, and the millis and text accessors
 * give 0L or "none" when no crossing was found.
 */
package astro

import app.time.IsoDateUtils
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

class RiseSet(earth: GeoLocation, millis: Long, timeZoneOffsetInHours: Double, eventId: String) {

    /**
     * the rise time of the object for the given date and position,
     * in hours from the start of the day
     */
    var riseHours = 0.0
        private set
    private var riseFound = false
    /**
     * the set time of the object for the given date and position,
     * in hours from the start of the day
     */
    var setHours = 0.0
        private set
    private var setFound = false

    val riseMillis: Long
        get() = if (riseFound) toMillis(riseHours) else 0L

    val setMillis: Long
        get() = if (setFound) toMillis(setHours) else 0L

    private val riseText: String
        get() = if (riseFound) toText(riseHours) else "none"

    val setText: String
        get() = if (setFound) toText(setHours) else "none"

    init {
        val j = JulianDate(millis)
        val lat = AngleUtils.toRadians(earth.latitude)
        val lon = AngleUtils.toRadians(earth.longitude)

        val cosineLatitude = cos(lat)
        val sineLatitude = sin(lat)

        var x1 = 0.0
        var x2 = 0.0

        val d = j.julianDay
        // Local midnight as a modified julian date: d = 60000.3 with offset 2 gives
        // floor(60000.3833) - 0.0833 = 59999.9167.
        val iniD = floor(d + timeZoneOffsetInHours / 24.0) - timeZoneOffsetInHours / 24.0

        var y_prev = sineAltitude(eventId, iniD, 0, lon, cosineLatitude, sineLatitude)
        y_prev -= HorizonOffset.valueFor(eventId)

        // fit a parabola through three hourly samples and look for horizon crossings
        var h = 1
        // Windows are centred on h = 1, 3, ..., 23 and cover hours h-1 to h+1, so the scan reaches
        // hour 24; it stops early once both events are found.
        while (h != 25 && (!(riseFound && setFound))) {
            val y_now = sineAltitude(eventId, iniD, h, lon, cosineLatitude, sineLatitude) - HorizonOffset.valueFor(eventId)
            val y_next = sineAltitude(eventId, iniD, h + 1, lon, cosineLatitude, sineLatitude) - HorizonOffset.valueFor(eventId)

            // Parabola a x² + b x + y_now through x = -1, 0, 1 with its extreme at xe. Samples
            // -0.2, 0, 0.1 give a = -0.05, b = 0.15 and roots 0 and 3; only 0 lies in -1..1, and
            // y_prev < 0 records a rise at hour h.
            val a = (y_prev + y_next) / 2.0 - y_now
            val b = (y_next - y_prev) / 2.0
            val xe = -b / (2.0 * a)
            val ye = (a * xe + b) * xe + y_now

            val discriminant = b * b - 4.0 * a * y_now
            var nRoots = 0.0

            if (discriminant >= 0.0) {
                val dx = sqrt(discriminant) / (2.0 * abs(a))
                x1 = xe - dx
                x2 = xe + dx
                if (abs(x1) <= 1.0) nRoots++
                if (abs(x2) <= 1.0) nRoots++
                if (x1 < -1.0) {
                    x1 = x2
                    x2 = x1
                }
            }

            // a single crossing: a rise if the object started below the horizon, else a set
            if (nRoots == 1.0) {
                if (y_prev < 0.0) {
                    val rise = x1 + h
                    riseHours = rise
                    riseFound = true
                } else {
                    val set = x1 + h
                    setHours = set
                    setFound = true
                }
            }

            if (nRoots == 2.0) {
                // A negative extreme is a minimum below the horizon, so the object sets at the
                // first root and rises at the second.
                if (ye < 0.0) {
                    val rise = x2 + h
                    val set = x1 + h
                    riseHours = rise
                    setHours = set
                } else {
                    val rise = x1 + h
                    val set = x2 + h
                    riseHours = rise
                    setHours = set
                }
                riseFound = true
                setFound = true
            }
            h += 2
            y_prev = y_next

        }
    }

    private fun sineAltitude(objectName: String, julianDay: Double, hour: Int, lon: Double, cosineLatitude: Double, sineLatitude: Double): Double {
        val jd = julianDay + hour / 24.0
        val eclCoord = EclipticCoordinates(0.0, 0.0)
        if ("moon" == objectName) {
            Ephemeris.moonPosition(jd, eclCoord)
        } else {
            Ephemeris.sunPosition(jd, eclCoord)
        }
        val eqCoord = EquatorialCoordinates(0.0, 0.0)
        eclCoord.toEquatorial(eqCoord)
        val h = JulianDate.toGreenwichSiderealRadians(jd) + lon - eqCoord.rightAscension
        // Sine of altitude from latitude, declination and hour angle; the hour angle is Greenwich
        // sidereal time plus longitude minus right ascension.
        return sineLatitude * sin(eqCoord.declination) + cosineLatitude * cos(eqCoord.declination) * cos(h)
    }

    override fun toString(): String {
        return "rise  $riseText\nset  $setText"
    }

    companion object {

        private fun toMillis(hours: Double): Long {
            val delta = 1e-5
            val minutes_per_hour = 60.0
            // Rounds to the nearest minute and adds delta so truncation cannot drop a minute:
            // 6.4999 h becomes 6 h 30 min.
            val h0 = floor(hours * minutes_per_hour + 0.5) / minutes_per_hour
            val h = abs(h0 + delta)

            val hr = h.toInt()
            val min = ((h - hr) * minutes_per_hour).toInt()

            // After clear() only hour and minute are set, so the result is that clock time on the
            // calendar's base date, not on the input day.
            val cal = IsoDateUtils.currentCalendar()
            cal.clear()
            cal.set(Calendar.HOUR_OF_DAY, hr)
            cal.set(Calendar.MINUTE, min)
            return cal.timeInMillis
        }

        private fun toText(hours: Double): String {
            val delta = 1e-5
            val minutes_per_hour = 60.0
            val h0 = floor(hours * minutes_per_hour + 0.5) / minutes_per_hour
            val h = abs(h0 + delta)

            val hr = h.toInt()
            val min = ((h - hr) * minutes_per_hour).toInt()

            val sb = StringBuilder()
            if (hr < 10) {
                sb.append("0")
            }
            var s = sb.append(hr).toString() + " "
            s += (if (min < 10) "0$min" else "" + min)
            return s
        }
    }
}
