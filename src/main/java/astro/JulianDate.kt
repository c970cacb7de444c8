package astro

import app.time.TimeUtils

class JulianDate(millis: Long) {
    var dayIndex: Int = 0
        private set
    private var lastMillis = 0L
    private var year: Double = 0.0
    private var month: Double = 0.0
    var day: Double = 0.0
    private var hour: Double = 0.0
    private var minute: Double = 0.0
    private var second: Double = 0.0

    /**
     * the modified julian date for the current date and time,
     * cached until the time changes or the cache is invalidated
     */
    val julianDay: Double
        get() {
            if (!cachedJulianDay.isNaN())
                return cachedJulianDay

            var y = year
            var M = month
            // January and February count as months 13 and 14 of the year before, which puts the
            // leap day at the end of the year.
            if (M <= 2) {
                M += 12
                y--
            }
            val d = truncate(y / 4.0)
            val c = truncate(y / 100.0)
            val centuries = d - c + truncate(y / 400.0)
            // Integer form of 30.6001*(M+1); the integer scaling avoids floating error in the
            // month length.
            val days = truncate(306001 * (M + 1) / 10000)
            val date = day
            val time = (hour + minute / 60 + second / 3600.0) / 24
            // The constant 679004 makes the result a modified Julian date, about 2400000.5 less
            // than the Julian date.
            cachedJulianDay = 365 * y - 679004 + centuries + days + date + time
            return cachedJulianDay
        }

    /**
     * Starts at 0.0, not NaN, so a date built with millis 0 reports 0 until set or invalidated.
     */
    private var cachedJulianDay = 0.0

    fun invalidateJulianDay() {
        cachedJulianDay = Double.NaN
    }

    init {
        if (millis != 0L)
            setTimeMillis(millis)
    }

    fun setTimeMillis(millis: Long) {
        val seconds = millis / 1000L
        // Only whole seconds are compared, so calls within the same second do nothing.
        if (lastMillis == seconds) return
        lastMillis = seconds

        // day can change
        val dayIndex = (millis / (24 * 60 * 60 * 1000)).toInt()

        if (dayIndex != this.dayIndex) {
            // update date
            this.dayIndex = dayIndex
            year = TimeUtils.getYear(millis).toDouble()
            month = (TimeUtils.getMonth(millis) + 1).toDouble()
            day = TimeUtils.getDayOfMonth(millis).toDouble()
        }
        // minute can change
        var left = millis % (24 * 60 * 60 * 1000)
        hour = (left / (60 * 60 * 1000)).toDouble()
        left -= (hour.toLong() * 60 * 60 * 1000)
        minute = (left / (60 * 1000)).toDouble()
        left -= (minute.toLong() * 60 * 1000)
        second = (left / (1000)).toDouble()

        cachedJulianDay = Double.NaN

    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(year)
        builder.append("-")
        builder.append(month)
        builder.append("-")
        builder.append(day)
        builder.append(" ")
        builder.append(hour)
        builder.append(" ")
        if (minute < 10) builder.append("0")
        builder.append(minute)
        return builder.toString()
    }


    companion object {


        /**
         * calculate the Greenwich sidereal time in radians for the given modified julian date
         *
         * @param jd the modified julian date
         */
        fun toGreenwichSiderealRadians(jd: Double): Double {

            val d = Math.floor(jd)
            // Julian centuries since J2000
            val T = (jd - 51544.5) / 36525
            // 86400.0 - sidereal seconds in one day
            // ((d-51544.5)/36525* 8640184.812866) - theta in sideral seconds + noon jd
            // + (jd - d) * 86400.0 * 1.0027379093 - fraction to seconds and part of total sidereal rotation
            // + (0.093104- 6.2E-6*T)*T*T - higher order terms
            val theta = 24110.54841 + ((d - 51544.5) / 36525 * 8640184.812866) + (jd - d) * 86400.0 * 1.0027379093 +
                    (0.093104 - 6.2E-6 * T) * T * T

            // map to 0, 86400 seconds, where 86400sec = 2PI rad (factor 2 * PI / 86400)
            return 7.27220521664304e-05 * modulo(theta, 86400.0)
        }

        fun truncate(d: Double): Double {
            // Rounds toward zero, so -1.5 becomes -1, unlike floor.
            return if (d < 0) Math.ceil(d) else Math.floor(d)
        }

        private fun modulo(a: Double, b: Double): Double {
            val c = a / b
            return b * (c - truncate(c))
        }
    }
}
