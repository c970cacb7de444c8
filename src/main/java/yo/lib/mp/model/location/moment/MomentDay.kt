/*
 * Caches per-day values for a location's current moment: sun and moon rise/set, human dark time,
 * temperature range, season id, moon phase and weekday. Each value is computed lazily by its
 * getter and kept until validate() clears the caches. apply() runs validate() only after
 * invalidate() has marked the object stale. Once isEnabled is true, location changes and
 * MidnightWatcher day changes call invalidate(), which also resets the moment cache and requests a
 * day delta from the model. validate() dispatches onChange only when the moment's day start has
 * moved to another day.
 */
package yo.lib.mp.model.location.moment

import astro.RiseSet
import app.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import app.telemetry.CrashReporting
import text.CharClass
import app.time.TemperaturePoint
import app.time.MidnightWatcher
import app.time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.weather.TemperaturePointRange
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.yodata.YoNumber

/**
 * All location, info and moment reads go through momentModel at call time, so a replaced location
 * or moment is picked up on the next computation.
 */
class MomentDay(private val momentModel: MomentModel) {
    private var _sunRiseSetTime: RiseSet? = null
    private var _sunHumanDarkTime: RiseSet? = null
    private var _moonRiseSetTime: RiseSet? = null
    private var _temperatureRange: TemperaturePointRange? = null
    /**
     * A separate flag is needed because null is a legitimate computed range (no info, no usable
     * forecast), so a null field alone cannot mean "not computed".
     */
    private var isTemperatureRangeValid = false
    private var _seasonId: String? = null
    private var _isMoonGrowing = false
    /**
     * NaN means the phase is not computed yet; validate() resets it to NaN and isMoonGrowing
     * computes it on demand.
     */
    private var moonPhase = 0.0
    private var dateChangeMonitor: MidnightWatcher? = null
    /**
     * False means the next apply() runs validate(); invalidate() returns early until apply() has
     * set it true at least once.
     */
    private var isValid: Boolean = false
    /**
     * Local start of the day taken from moment.dayStart; dispose() sets it to 0, which
     * findTemperatureRange() rejects.
     */
    var date: Long = 0
        private set
    /**
     * Day-of-week number from TimeUtils.getWeekDay(); isWeekend counts 0 and 6 as weekend days.
     */
    var weekDay: Int = 0
        private set
    @JvmField
    val onChange = EventDispatcher()

    private val location: Location
        get() = momentModel.location

    private val moment: Moment
        get() = momentModel.moment

    /**
     * When set, overrides the computed season id
     */
    var debugSeasonId: String? = null
        set(value) {
            // Any change invalidates, so the model gets a day delta even though the getter returns
            // the override without caching it.
            if (field === value) return
            field = value
            this.invalidate()
        }

    var isEnabled = false
        set(value) {
            // Because the flag starts false and equal values return here, the first call that gets
            // past this check sets it to true.
            if (field == value) return
            field = value

            // The watcher is created lazily on the first effective toggle, and date is seeded from
            // the current dayStart at that moment.
            var monitor = this.dateChangeMonitor
            if (monitor == null) {
                monitor = MidnightWatcher(momentModel.moment)
                this.date = momentModel.moment.dayStart
                this.dateChangeMonitor = monitor
            }

            // Disabling removes both subscriptions so neither location edits nor midnight
            // rollovers invalidate this day any more.
            if (!value) {
                momentModel.location.onChange.remove(this.onLocationChange)
                monitor.dayChangeEvent.removeListener(this.onDateChange)
            } else {
                momentModel.location.onChange.add(this.onLocationChange)
                monitor.dayChangeEvent.addListener(this.onDateChange)
            }
        }
    private var isDisposed: Boolean = false

    fun isNotableDate(kind: Int): Boolean {
        val location = this.momentModel.location

        // Fails via checkNotNull when the location has no info loaded.
        return checkNotNull(location.info).isNotableDate(date, kind)
    }

    private val moonRiseSetTime: RiseSet?
        get() {
            val location = this.location
            val info = location.info
            if (info == null) {
                return null
            }

            // Cached until validate() clears it; returns null without location info instead of
            // throwing.
            if (this._moonRiseSetTime == null) {
                this._moonRiseSetTime = RiseSet(info.earthPosition, date, info.timeZone.toDouble(), "moonRiseSet")
            }
            return this._moonRiseSetTime
        }

    val isWeekend: Boolean
        get() {
            return this.weekDay == 6 || this.weekDay == 0
        }

    val isMoonGrowing: Boolean
        get() {
            // NaN means validate() cleared the phase, so recompute before reading the growing
            // flag.
            if (java.lang.Double.isNaN(this.moonPhase)) {
                this.updateMoonPhase()
            }
            return this._isMoonGrowing
        }

    /**
     * Reading these getters computes and caches the values as a side effect, so printing can
     * trigger forecast and astronomy work.
     */
    override fun toString(): String {
        var result = ""
        result += "temperature range  " + this.temperatureRange
        result += "\nseasonId=" + this.seasonId
        result += "\nSun..." + "\n"
        result += CharClass.indent(this.sunRiseSetTime.toString())
        if (this.moonRiseSetTime != null) {
            result += "\nMoon..." + "\n"
            result += CharClass.indent(this.moonRiseSetTime.toString())
        }
        return result
    }

    private fun findDateSnowLevel(gmt: Long): Float {
        // Snow level is used only when the requested gmt falls on today's date in the location's
        // zone; otherwise NaN, which makes both "> 0" and "== 0" tests in findSeasonId false.
        val zoneKey = TimeUtils.localNow(this.location.requireInfo().timeZone)
        val currentWeather = this.location.weather.current
        return if (currentWeather.have() && TimeUtils.startOfDay(zoneKey) == TimeUtils.startOfDay(gmt)) currentWeather.weather.sky.precipitation.snow.level else Float.NaN
    }

    /**
     * Find interpolated temperature for the forecast gmt time
     */
    private fun findForecastTemperatureAt(gmt: Long, prevInterval: WeatherInterval?): Float {
        var fraction: Float
        // Interpolates linearly between prevInterval and its successor. Example: intervals at
        // 12:00 (3°) and 15:00 (6°), gmt 13:00 gives fraction 1/3 and 3 + 3 * 1/3 = 4°.
        if (prevInterval == null) {
            return java.lang.Float.NaN
        }
        val nextInterval: WeatherInterval? = prevInterval.next
        if (nextInterval == null) {
            // Without a following interval the last known temperature is used as is.
            return prevInterval.weather.temperature.value
        }
        val gmtStart: Long = prevInterval.start
        val gmtEnd: Long = nextInterval.start
        fraction = (gmt - gmtStart).toFloat() / (gmtEnd - gmtStart).toFloat()
        // Out-of-range fractions are reported and clamped to the nearest endpoint instead of
        // extrapolating.
        if (fraction < 0) {
            CrashReporting.recordException(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
            fraction = (0).toFloat()
        } else if (fraction > 1) {
            CrashReporting.recordException(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
            fraction = (1).toFloat()
        }
        return interpolateNumber(prevInterval.weather.temperature, nextInterval.weather.temperature, fraction)
    }

    private fun findSeasonId(gmt: Long): String {
        val location = this.momentModel.location
        val temperatureRange = this.temperatureRange
        val info = location.info
        if (info == null) {
            return DEFAULT_SEASON_ID
        }

        // An explicit season on the location wins over the season map and weather.
        val locationSeasonId = location.seasonId
        if (locationSeasonId != null) {
            return locationSeasonId
        }

        val seasonMap = checkNotNull(info.seasonMap)
        val seq = seasonMap.sequence
        if (seq.size == 0) {
            Log2.error(RuntimeException("seq.size()=0, seasonMap=" + seasonMap))
            return "summer"
        }
        // The season map gives the base season, which the weather checks below may override.
        val seasonIndex = seasonMap.findSeasonIndex(gmt)
        var seasonId = seq[seasonIndex].seasonId
        val dateSnowLevel = this.findDateSnowLevel(gmt)
        // Snow actually lying today forces winter regardless of the calendar season.
        if (dateSnowLevel > 0) {
            return "winter"
        }
        // A calendar winter is downgraded when today has zero snow or the day's max is at least
        // 5°: the closest season is used, and if that is still winter it becomes "naked". Example:
        // map says winter, max 7° → the neighbouring season id is returned.
        if (!"winter".equals(seasonId)) {
            // season is not winter, do nothing
        } else if (dateSnowLevel == 0.0f || temperatureRange != null && checkNotNull(temperatureRange.max).value >= 5) {
            // no snow or too warm: take the closest season, winter turns into naked
            val winterSeason = checkNotNull(seasonMap.findClosestSeasonToDate(seasonIndex, gmt))
            seasonId = winterSeason.seasonId

            if ("winter".equals(seasonId)) {
                seasonId = "naked"
            }
            return seasonId
        }
        // Reached for non-winter seasons or a winter that was not downgraded; forces winter when
        // the max is at or below -2°, or the min is below -5° and snow is falling. Example: autumn
        // with max -3° → "winter".
        if (temperatureRange != null && (checkNotNull(temperatureRange.max).value <= -2 || checkNotNull(temperatureRange.min).value < -5 && this.findSkySnow())) {
            seasonId = "winter"
        }
        return seasonId
    }

    private fun findSkySnow(): Boolean {
        val location = this.location
        val timeZone: Float = location.requireInfo().timeZone
        val forecast = location.weather.forecast
        // Holds a day difference, not a time; 0 means this day is today in the location's zone.
        val gmtCurrent: Long = TimeUtils.daysBetween(TimeUtils.localNow(timeZone), this.date)
        if (gmtCurrent == 0L) {
            val currentWeather = location.weather.current
            if (currentWeather.have()) {
                val precipitation = currentWeather.weather.sky.precipitation
                if (precipitation.isSnow() || precipitation.isSnowAndRain()) {
                    return true
                }
            }
        }
        val lStart = TimeUtils.localToGmt(this.date, timeZone)
        val startIndex = forecast.findForecastPointIndexForGmt(lStart)
        // The end index is exclusive, so the scan covers intervals from the day's start up to the
        // one containing start+24h; a -1 from either lookup skips the forecast check.
        val endIndex = forecast.findForecastPointIndexForGmt(lStart + 24 * 60 * 60 * 1000)
        if (startIndex != -1 && endIndex != -1) {
            val intervals = forecast.forecastIntervals
            var i = startIndex
            while (i < endIndex) {
                val interval = intervals[i]
                val precipitation = interval.weather.sky.precipitation
                if (precipitation.isSnow() || precipitation.isSnowAndRain()) {
                    return true
                }
                i++
            }
        }

        return false
    }

    fun findForecastTemperatureRangeGmtForGmtRange(gmtStart: Long, gmtEnd: Long): TemperaturePointRange? {
        // Collects the interpolated temperature at gmtStart and at gmtEnd plus the temperature at
        // every interval start between them.
        val range = TemperaturePointRange(null, null)

        val weather = this.location.weather
        val forecast = weather.forecast
        val intervals = forecast.forecastIntervals
        val startIndex = forecast.findForecastPointIndexForGmt(gmtStart)
        var endIndex = forecast.findForecastPointIndexForGmt(gmtEnd)

        // With neither end inside the forecast there is nothing to measure.
        if (startIndex == -1 && endIndex == -1) {
            return null
        }

        var fromIndex: Int
        // A start before the forecast begins scans from the first interval.
        if (startIndex == -1) {
            fromIndex = 0
        } else {
            val temperature = findForecastTemperatureAt(gmtStart, intervals[startIndex])
            range.expand2(gmtStart, temperature)
            fromIndex = startIndex + 1

            // Start falls in the last interval: only the interpolated start point is returned.
            if (fromIndex == intervals.size) {
                return range
            }
        }

        if (endIndex == -1) {
            // An end beyond the forecast scans through the last interval.
            endIndex = intervals.size - 1
        } else {
            val temperature = this.findForecastTemperatureAt(gmtEnd, intervals[endIndex])
            range.expand2(gmtEnd, temperature)
        }

        var i = fromIndex

        while (i <= endIndex) {
            val interval = intervals[i]
            val temp = interval.weather.temperature.value
            range.expand2(interval.start, temp)
            i++
        }

        // Null when no point set min or max.
        if (range.min == null || range.max == null) {
            Log2.log("range.min or range.max is null, range=$range")
            return null
        }

        return range
    }

    private fun findTemperatureRange(gmt: Long): TemperaturePointRange? {
        // date is 0 before enabling and after dispose().
        if (gmt == 0L) {
            throw IllegalStateException("date is NaN")
        }

        val location: Location = this.location
        val info = location.info
        if (info == null) {
            Log2.log("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + location.resolvedId)
            return null
        }
        val timeZone: Float = info.timeZone
        val timeZoneOffset = (1000 * 60 * 60 * timeZone).toLong()
        val now: Long = TimeUtils.getGmtNow()
        val forecast = location.weather.forecast
        val intervals = forecast.forecastIntervals
        val localMidnight = TimeUtils.atHourOfDay(gmt, 0f)

        val localNow = TimeUtils.localNow(timeZone)
        val gmtStart: Long
        // For today, past hours are skipped by starting at the forecast point after the one
        // containing now.
        if (TimeUtils.daysBetween(localNow, gmt) == 0L && intervals.isNotEmpty()) {
            // The date is today, start from the next forecast point
            val index = forecast.findForecastPointIndexForGmt(now) + 1
            if (index >= intervals.size) {
                Log2.log("indexStart is out of bounds, indexStart=" + index + ", forecastIntervals.size()="
                        + intervals.size + ", gmtNow=" + now)
                return null
            }
            gmtStart = intervals[index].start
        } else {
            // Otherwise start from the local midnight of the date
            gmtStart = TimeUtils.localToGmt(localMidnight, timeZone)
        }

        var forecastRange: TemperaturePointRange? = null
        // gmtStart plus the zone offset is the local start; the forecast is queried only if it
        // begins no later than the end of the day.
        if (gmtStart + timeZoneOffset <= gmt + 86400000L) {
            // 24 - 1/60 hours is 23:59 local, the last minute of the day.
            val gmtEndOfDay = TimeUtils.atHourOfDay(gmt, 24 - 1 / 60f)
            val gmtEnd = TimeUtils.localToGmt(gmtEndOfDay, timeZone)

            forecastRange = this.findForecastTemperatureRangeGmtForGmtRange(gmtStart, gmtEnd)
            // The range is converted to local time so it can be compared and merged with the local
            // current-weather point below.
            forecastRange?.toLocalTime(timeZone)
        }

        val currentWeather = location.weather.current
        if (currentWeather.have()) {
            val timeSeconds = currentWeather.weather.updateTime.value
            if (TimeUtils.isNaN(timeSeconds)) {
                throw IllegalStateException("currentWeatherGmt is NaN")
            }

            val currentWeatherGmt = TimeUtils.gmtToLocal(timeSeconds, timeZone)

            // The observed current temperature widens the range only when its update time falls on
            // this day; it alone forms the range when the forecast gave none.
            if (TimeUtils.daysBetween(currentWeatherGmt, gmt) == 0L) {
                val f = currentWeather.weather.temperature.value
                if (forecastRange != null) {
                    forecastRange.expand2(currentWeatherGmt, f)
                } else {
                    val weatherPoint = TemperaturePoint(currentWeatherGmt, f)
                    forecastRange = TemperaturePointRange(weatherPoint, weatherPoint)
                }
            }
        }
        return forecastRange
    }

    private fun interpolateNumber(a: YoNumber, b: YoNumber, fraction: Float): Float {
        val aNumber = a.value
        val bNumber = b.value
        // A NaN on either side yields NaN instead of a partial value.
        return if (java.lang.Double.isNaN(aNumber.toDouble()) || java.lang.Double.isNaN(bNumber.toDouble())) java.lang.Float.NaN else aNumber + (bNumber - aNumber) * fraction
    }

    private fun updateMoonPhase() {
        val location = this.momentModel.location
        val info = location.info
        if (info == null) {
            return
        }
        // Local day start converted to GMT, so the phase is evaluated at the location's midnight.
        var gmt = this.date
        gmt = TimeUtils.startOfDay(gmt)
        gmt = TimeUtils.localToGmt(gmt, info.timeZone)

        val computer = location.sunMoonStateComputer
        computer.setTime(gmt)
        val moonInfo = computer.computeMoonInfo(info.earthPosition)
        // damping is stored as the phase and enabled as the growing flag; only the NaN check reads
        // moonPhase afterwards.
        this.moonPhase = moonInfo.damping.toDouble()
        this._isMoonGrowing = moonInfo.enabled
    }

    private fun validate() {
        // Caches are cleared before the info check, so the lazy getters recompute on next read
        // even when info is absent.
        this.isTemperatureRangeValid = false
        this._seasonId = null
        this._sunRiseSetTime = null
        this._sunHumanDarkTime = null
        this._moonRiseSetTime = null
        this.moonPhase = java.lang.Double.NaN

        val info = this.location.info
        if (info == null) {
            return
        }
        val moment = this.moment

        var isChanged = false
        val day_start: Long = moment.dayStart
        // Compared by calendar day, so a later time on the same day neither moves date nor fires
        // onChange.
        if (TimeUtils.daysBetween(this.date, day_start) != 0L) {
            this.date = day_start
            isChanged = true
        }

        // A NaN day start is reported and the weekday keeps its previous value.
        if (TimeUtils.isNaN(day_start)) {
            val report = CrashReporting
            report.setStringKey("moment", java.lang.String.valueOf(moment))
            report.recordException(IllegalStateException("moment.date is NaN"))
        } else {
            this.weekDay = TimeUtils.getWeekDay(day_start)
        }

        if (!isChanged) {
            return
        }

        this.onChange.dispatch(null)
    }

    fun apply() {
        // Caches are rebuilt at most once per invalidation.
        if (this.isValid) {
            return
        }
        this.validate()
        this.isValid = true
    }

    fun invalidate() {
        // Already stale: avoids repeated cache resets and delta requests when several events
        // arrive before the next apply().
        if (!this.isValid) {
            return
        }
        this.isValid = false
        this.momentModel.moment.resetCache()
        // Flags the day part of the model's pending delta so consumers refresh day-dependent data.
        this.momentModel.requestDelta().day = true
    }

    private val onLocationChange: (Event) -> Unit = { _ -> this.invalidate() }

    val seasonId: String
        get() {
            val debugSeasonId = this.debugSeasonId
            // The debug override is returned directly and bypasses the cache.
            if (debugSeasonId != null) return debugSeasonId
            var seasonId = this._seasonId
            if (seasonId == null) {
                if (TimeUtils.isNaN(this.date)) {
                    val report = CrashReporting
                    report.setBoolKey("isEnabled", this.isEnabled)
                    report.setBoolKey("isDisposed", this.isDisposed)
                    throw IllegalStateException("date is NaN")
                }
                seasonId = findSeasonId(this.date)
                this._seasonId = seasonId
            }
            return seasonId
        }


    val sunRiseSetTime: RiseSet
        get() {
            // Unlike the moon and human-dark getters, this one requires location info instead of
            // returning null.
            val info = this.location.requireInfo()
            var result = this._sunRiseSetTime
            if (result == null) {
                val timeZone: Float = info.timeZone
                val gmt: Long = TimeUtils.localToGmt(this.date, timeZone)
                result = RiseSet(info.earthPosition, gmt, info.timeZone.toDouble(), "sunRiseSet")
                this._sunRiseSetTime = result
            }
            return result
        }


    /**
     * Same caching scheme as sunRiseSetTime, but returns null when the location has no info.
     */
    val sunHumanDarkTime: RiseSet?
        get() {
            val location = this.location
            val info = location.info
            if (info == null) {
                return null
            }

            if (this._sunHumanDarkTime == null) {
                val timeZone = info.timeZone
                val gmt = TimeUtils.localToGmt(this.date, timeZone)
                this._sunHumanDarkTime = RiseSet(info.earthPosition, gmt, info.timeZone.toDouble(), "humanDark")
            }
            return this._sunHumanDarkTime
        }

    fun dispose() {
        this.isDisposed = true
        // Disabling first removes the location and day listeners, then the watcher is stopped;
        // date 0 makes later temperature reads throw.
        this.isEnabled = false
        this.dateChangeMonitor?.stop()
        this.date = 0
    }


    val temperatureRange: TemperaturePointRange?
        get() {
            // The flag is set before computing, so the range is computed once per validation even
            // when the result is null.
            if (!this.isTemperatureRangeValid) {
                this.isTemperatureRangeValid = true
                this._temperatureRange = this.findTemperatureRange(this.date)
            }
            return this._temperatureRange
        }

    private val onDateChange: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        // A midnight rollover invalidates the day so the next apply() moves date to the new day.
        override fun onEvent(e: Any?) {
            invalidate()
        }
    }

    companion object {
        /**
         * Used when the location has no info to take a season from.
         */
        private val DEFAULT_SEASON_ID = "summer"
    }
}
