/*
 * Keeps the weather forecast for one location: it reads cached long-term and nowcasting records,
 * merges them into one time-ordered interval list, and answers lookups by GMT time.
 * CacheRecordsTask fetches and clones both records on the Clock thread. cacheRecordsReady then
 * runs on the location's thread and resets all derived state. It calls readLongterm, then
 * readNowcasting (which trims long-term intervals against the nowcasting end), then buildHourGrid
 * (which relies on nowcastingEndIndex), and finally dispatches onChange. WeatherManager events,
 * requests and the cache task belong to the Clock thread. Forecast state is read only on the
 * thread checked by threadController.
 */
package yo.lib.mp.model.location.weather

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.NewTaskWrapper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import i18n.Strings
import app.time.TimeRange
import app.time.TimeUtils
import app.time.Timer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.util.findForecastIntervalsFor
import yo.lib.mp.model.yodata.YoNumber

class ForecastWeather(private val location: Location) {
    /**
     * Dispatched with a DeltaEvent after every cacheRecordsReady, including the one that finds no
     * data, and whenever isExpired actually changes.
     */
    @JvmField
    val onChange = EventDispatcher()
    /**
     * Re-dispatches launches of WeatherLoadTask, but only those whose request is a "forecast"
     * request for this location's main id.
     */
    @JvmField
    val onNewTask = EventDispatcher()

    /**
     * Error loading weather for the location
     */
    @JvmField
    var error: RsError? = null
    /**
     * Set from the record's download time in readLongterm; cacheRecordsReady does not reset it, so
     * it keeps the last loaded value.
     */
    @JvmField
    var downloadLongtermGmt: Long = 0
    /**
     * Copied into every request built by createRequest.
     */
    private var downloadDelay: Long = 0
    private var mainProviderId: String? = null
    /**
     * The new id only takes effect in the next request built by createRequest; marking
     * location.delta.all does not reload the forecast.
     */
    fun setMainProviderId(mainProviderId: String?) {
        Clock.instance.checkThread()
        if (this.mainProviderId == mainProviderId) return
        this.mainProviderId = mainProviderId
        location.delta.all = true
    }
    private val threadController = location.threadController
    /**
     * Remembers the last value passed to autoUpdater.setEnabled, so repeated calls with the same
     * value do nothing.
     */
    private var isAutoUpdateFlag = false
    /**
     * Taken from the long-term record's update time. It drives updateExpired and is stamped onto
     * long-term intervals that are trimmed during the nowcasting merge.
     */
    var longtermUpdateTime: Long = 0
        get() {
            threadController.checkThread()
            return field
        }
        private set

    /**
     * Check if we can show forecast weather.
     */
    fun have(): Boolean {
        threadController.checkThread()
        return forecastIntervals.isNotEmpty()
    }

    /**
     * Checked by weatherChange and weatherLoadTaskLaunch. The WeatherManager listeners are removed
     * later through a posted call, so events that arrive in between are ignored.
     */
    internal var isDisposed = false
    val autoUpdater: WeatherUpdater = WeatherUpdater(location)
        get() {
            threadController.checkThread()
            return field
        }
    /**
     * One-shot timer whose delay is recomputed by updateExpired; its tick only sets isExpired to
     * true.
     */
    private val expirationTimer = Timer(1000L, 1)
    /**
     * Scratch number reused by findTemperatureForGmt to interpolate without allocating; its value
     * is read right after interpolation.
     */
    private val tempYoNumber = YoNumber()

    /**
     * Maps hours of the longterm forecast to forecast interval indexes.
     * IMPORTANT: this array has a fixed step equal to 3600000 (hour) and starts from longterm
     * forecast start.
     */
    private var hourGrid: MutableList<Long>? = null

    /**
     * When non-null, CacheRecordsTask replaces the long-term record with one parsed from this JSON
     * and nowcasting is skipped. Setting it marks the location delta but does not reload.
     */
    var debugJson: JsonObject? = null
        set(value) {
            field = value
            location.delta.all = true
        }

    /**
     * Nowcasting intervals come first (indexes 0..nowcastingEndIndex), then long-term ones. Both
     * findFpIndexInNowcasting and the hour grid return indexes into this list. Readers always
     * receive a replaced list, never one edited in place.
     */
    var forecastIntervals: List<WeatherInterval> = ArrayList()
        get() {
            threadController.checkThread()
            return field
        }

    /**
     * Total range (longterm + nowcasting).
     */
    var gmtRange: TimeRange? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    /**
     * Longterm range.
     */
    var longTermGmtRange: TimeRange? = null
        /**
         * readNowcasting moves its start forward to the nowcasting end when it trims a long-term
         * interval. This keeps the hour-grid origin aligned with the first long-term entry of the
         * merged list.
         */
        private set

    /**
     * Nowcasting range.
     */
    private var nowcastingGmtRange: TimeRange? = null

    /**
     * The long-term record's finish time; 0 means unknown, and findForecastDayCount then falls
     * back to gmtRange.end.
     */
    private var finishTime: Long = 0

    /**
     * True when the longterm forecast is older than [EXPIRATION_AGE_SEC] seconds.
     */
    var isExpired: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        set(value) {
            threadController.checkThread()
            // Dispatches only on a real change, so the timer firing again or a repeated reset
            // stays silent.
            if (field == value) return
            field = value
            onChange.dispatchEvent(DeltaEvent(Event.CHANGE, Any()))
        }

    var lastResponseLongtermProviderId: String? = null
        get() {
            threadController.checkThread()
            return field
        }

    var lastResponseNowcastingProviderId: String? = null
        get() {
            threadController.checkThread()
            return field
        }

    /**
     * Starts a cache reload for the new request on the Clock thread, then hands the same request
     * to autoUpdater on the location's thread.
     */
    fun locationChange() {
        Clock.instance.checkThread()

        val request = createRequest()
        this.loadCacheRecords(request)

        threadController.postCall {
            autoUpdater.setRequest(request)
        }
    }

    /**
     * Index of the last nowcasting interval in [forecastIntervals], -1 when there is none.
     */
    private var nowcastingEndIndex = 0

    /**
     * Fires once the expiration delay set in updateExpired has elapsed.
     */
    private val tickExpired = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            isExpired = true
        }
    }
    private val onWeatherLoadTaskLaunch = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            weatherLoadTaskLaunch(value)
        }
    }
    private val onWeatherChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            weatherChange(value)
        }
    }
    /**
     * Reacts to WeatherManager.onChange by rebuilding the request and reloading through
     * globalProviderChange.
     */
    private val onGlobalProviderChange = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            globalProviderChange()
        }
    }

    /**
     * Starts as an empty WeatherLink until readLongterm assigns the link from a loaded record.
     */
    var weatherLink: WeatherLink? = WeatherLink()
        private set

    /**
     * The timer listener is attached right away. WeatherManager listeners belong to the Clock
     * thread, so they are registered through a posted call; dispose removes them the same way.
     */
    init {
        autoUpdater.name = "forecast/${location.name}"
        expirationTimer.dispatcher.addEventListener(tickExpired)
        Clock.instance.postCall {
            WeatherManager.onNewTask.addEventListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.addEventListener(onWeatherChange)
            WeatherManager.onChange.addEventListener(onGlobalProviderChange)
        }
    }

    /**
     * Checks whether precipitation is expected between now and the end of the local day.
     */
    fun checkPrecipitationToday(): Boolean {
        // The span runs from now to the next local midnight, which is local day start plus
        // 86400000 ms converted back to GMT.
        val timeZone = location.requireInfo().timeZone
        val day = TimeUtils.startOfDay(timeZone)
        val tomorrow = TimeUtils.trimToDate(day) + 86400000L
        val gmtTomorrow = TimeUtils.toGmt(tomorrow, timeZone)
        val todayForecasts = findForecastIntervals(TimeUtils.nowMs(), gmtTomorrow)
        // True as soon as any interval overlapping that span has precipitation.
        return todayForecasts.firstOrNull { it.weather.sky.precipitation.have() } != null
    }

    fun createRequest(): WeatherRequest {
        Clock.instance.checkThread()
        // Throws IllegalArgumentException when the location has no main id.
        require(location.mainId != null) {
            "location.mainId is null"
        }
        return createRequest(this.location.mainId)
    }

    /**
     * Marks the object disposed and stops the timer and updater at once. Cancelling the cache task
     * and detaching from WeatherManager must happen on the Clock thread, so those run through
     * postCall.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        expirationTimer.dispatcher.removeEventListener(tickExpired)
        expirationTimer.stop()
        autoUpdater.dispose()
        Clock.instance.postCall {
            cacheLoadTask?.let {
                it.cancel()
                cacheLoadTask = null
            }
            WeatherManager.onNewTask.removeEventListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.removeEventListener(onWeatherChange)
            WeatherManager.onChange.removeEventListener(onGlobalProviderChange)
        }
    }

    /**
     * Floors the long-term start to the whole hour, then indexes the grid by whole hours from
     * there. Example: start 10:20 gives origin 10:00; gmt 12:05 gives hourIndex 2 and returns
     * grid[2]. A time before the origin or past the grid's end gives -1.
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        val range = this.longTermGmtRange ?: return -1
        val grid = this.hourGrid ?: return -1
        val start = range.start
        val hourStart = start / 3600000L * 3600000L
        val hourIndex = floor((gmt - hourStart) / 1000.0f / 60.0f / 60.0).toInt()
        return when {
            hourIndex in 0..grid.size - 1 -> grid[hourIndex].toInt()
            else -> -1
        }
    }

    /**
     * Nowcasting slots are 15 minutes (900000 ms). Example: start 10:00 and gmt 10:32 give slot 2.
     * Times outside [start, end) give -1. Callers must check that the range exists, since a null
     * range throws.
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        val range = this.nowcastingGmtRange ?: throw NullPointerException("range is null")
        val start = range.start
        return when {
            gmt < start -> -1
            gmt < range.end -> ((gmt - start) / 900000L).toInt()
            else -> -1
        }
    }

    /**
     * Uses finishTime, or gmtRange.end when it is 0. A finish at 15:00 local time or earlier drops
     * that local day from the count. The count is one plus the day difference to today, capped at
     * 30. It returns 0 when the count exceeds 15 in debug-JSON mode, and negative counts become 0.
     */
    fun findForecastDayCount(): Int {
        threadController.checkThread()
        val gmtRange = this.gmtRange ?: return 0

        var finishTime = getFinishTime()
        if (finishTime == 0L) {
            finishTime = gmtRange.end
        }
        val info = this.location.info ?: throw IllegalStateException("location.info is null")
        var finishDateMs = TimeUtils.localDayStart(finishTime, info.timeZone)
        val todayMs = createTodayDate()
        val hourOfDay = TimeUtils.hourOfDay(TimeUtils.gmtToLocal(finishTime, info.timeZone))
        if (hourOfDay <= 15) {
            finishDateMs -= 86400000L
        }
        var count = TimeUtils.daysBetween(finishDateMs, todayMs).toInt() + 1
        val unexpectedDayCount = count > 30
        if (unexpectedDayCount) {
            Log2.info("finishTime=${TimeUtils.formatDate(finishDateMs)}")
            Log2.info(".")
            Log2.warn("Unexpected day count")
            count = 30
        }
        if (count > 15 && debugJson != null) {
            Log2.warn("Unexpected day count because weather was not updated")
            return 0
        }
        return if (count > 0) count else 0
    }

    /**
     * Returns the local date of today, corrected when the device clock seems to be wrong.
     */
    fun createTodayDate(): Long {
        // Without a forecast range, returns the device's local day start. If the first forecast
        // day is more than 5 days away from that day, it reports the clock as suspicious and uses
        // the first forecast day instead, unless DebugFlags.isClockCheckDisabled is set.
        threadController.checkThread()
        val info = location.info ?: throw NullPointerException("location.info is null")
        val timeZone = info.timeZone
        val today = TimeUtils.startOfDay(timeZone)
        var todayFixed = today
        val range = this.gmtRange ?: return today
        if (!DebugFlags.isClockCheckDisabled) {
            val firstDate = range.start
            val firstDay = TimeUtils.localDayStart(firstDate, timeZone)
            val daysBetween = TimeUtils.daysBetween(firstDay, today)
            if (daysBetween > 5) {
                CrashReporting.recordException(IllegalStateException("Date is setWrong on computer probably"))
                todayFixed = firstDay
            }
        }
        return todayFixed
    }

    fun findForecastIntervals(from: Long, to: Long): List<WeatherInterval> {
        threadController.checkThread()
        return findForecastIntervalsFor(forecastIntervals, from, to)
    }

    /**
     * Returns null when neither nowcasting nor the hour grid covers the time.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        threadController.checkThread()
        val fpIndex = findForecastPointIndexForGmt(gmt)
        if (fpIndex == -1) return null
        return forecastIntervals[fpIndex]
    }

    /**
     * A gmt of 0 is treated as unset. Nowcasting is tried first because its slot number equals its
     * list index. A slot past the list end is reported and then resolved through the hour grid, as
     * is a time outside nowcasting.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        threadController.checkThread()
        if (gmt == 0L) {
            return -1
        }
        if (nowcastingGmtRange != null) {
            var fpIndex = findFpIndexInNowcasting(gmt)
            if (fpIndex > (forecastIntervals.size - 1)) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("gmt", TimeUtils.formatGmt(gmt))
                crashReporting.setIntKey("result", fpIndex)
                crashReporting.setIntKey("forecastIntervals.size()", forecastIntervals.size)
                crashReporting.setStringKey("forecastIntervals[0]", forecastIntervals[0].toString())
                crashReporting.setStringKey("forecastIntervals[size - 1]", forecastIntervals[forecastIntervals.size - 1].toString())
                crashReporting.setStringKey("nowcastingGmtRange", nowcastingGmtRange?.toString())
                crashReporting.recordException(IllegalStateException("Nowcasting index out of range"))
            } else if (fpIndex != -1) {
                return fpIndex
            }
        }
        return findFpIndexInHourGrid(gmt)
    }

    fun isAutoUpdate(): Boolean {
        return isAutoUpdateFlag
    }

    /**
     * The flag is stored before the thread check, and autoUpdater is only told when the value
     * changes.
     */
    fun setAutoUpdate(isAutoUpdate: Boolean) {
        if (this.isAutoUpdateFlag == isAutoUpdate) {
            return
        }
        this.isAutoUpdateFlag = isAutoUpdate
        threadController.checkThread()
        autoUpdater.setEnabled(isAutoUpdate)
    }

    /**
     * Stores the delay and, if the location has a main id, gives autoUpdater a fresh request
     * carrying it. Without an id the delay waits for the next createRequest.
     */
    fun setDownloadDelay(downloadDelay: Long) {
        if (this.downloadDelay == downloadDelay) return
        this.downloadDelay = downloadDelay
        if (location.mainId == null) return
        val request = createRequest()
        this.autoUpdater.setRequest(request)
    }

    /**
     * Short description of the forecast with its first point, for debugging.
     */
    fun toStringFirstPoint(): String {
        threadController.checkThread()
        if (!this.have()) return "no"
        var result = "provider=${lastResponseLongtermProviderId}\nexpired=${isExpired}"
        if (this.forecastIntervals.isNotEmpty()) result += "\nfirst point\n" + this.forecastIntervals[0].toString()
        return result
    }

    override fun toString(): String {
        val result = StringBuilder()
        result.append("provider=${lastResponseLongtermProviderId}\nexpired=${isExpired}\n")

        val n = this.forecastIntervals.size
        for (i in 0 until n) {
            val intrvl = this.forecastIntervals[i]
            result.append(i)
            result.append("  ")
            result.append(intrvl.toStringShallow())
            result.append("\n\n")
        }
        return result.toString()
    }

    private fun getFinishTime(): Long {
        threadController.checkThread()
        return finishTime
    }

    /**
     * Returns NaN when no interval covers the time. Otherwise it moves from this interval's
     * temperature toward the next interval's, by the share of the interval already elapsed.
     * Example: 12:00–13:00 at gmt 12:15 gives fraction 0.25. With no next interval, the interval's
     * own value is returned.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        threadController.checkThread()
        val i = findForecastIntervalForGmt(gmt) ?: return Float.NaN
        val weather = i.weather
        tempYoNumber.value = weather.temperature.value
        val next = i.next
        if (next != null) {
            val fraction = (gmt - i.start).toFloat() / (i.end - i.start)
            tempYoNumber.interpolate(next.weather.temperature, fraction)
        }
        return tempYoNumber.value
    }

    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        threadController.checkThread()
        val i = findForecastIntervalForGmt(gmt) ?: return null
        return i.weather
    }

    /**
     * Every interval must last exactly 15 minutes and start where the previous one ended. The
     * first violation is reported and abandons the merge, leaving the long-term state alone. The
     * provider id and any visibility already filled on earlier intervals remain set.
     */
    private fun readNowcasting(record: WeatherCacheRecord) {
        threadController.checkThread()
        val forecastRecord = record as ForecastWeatherRecord
        val intervals = forecastRecord.intervals
        if (intervals.isEmpty()) {
            return
        }
        val start = intervals[0].start
        val end = intervals[intervals.size - 1].end
        if (TimeUtils.isUnset(start) || TimeUtils.isUnset(end)) {
            CrashReporting.recordException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        lastResponseNowcastingProviderId = record.sourceProviderId
        val current = this.location.weather.current
        var previous: WeatherInterval? = null
        val activeVisibility = current.weather.visibility
        for (nowcastingInterval in intervals) {

            val length = nowcastingInterval.end - nowcastingInterval.start
            if (length != 900000L) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("start", TimeUtils.formatGmt(nowcastingInterval.start))
                crashReporting.setStringKey("end", TimeUtils.formatGmt(nowcastingInterval.end))
                crashReporting.setLongKey("lengthMs", length)
                crashReporting.recordException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }

            if (nowcastingInterval.start >= nowcastingInterval.end) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("nowcasting.start", TimeUtils.formatTime(nowcastingInterval.start))
                crashReporting.setStringKey("nowcasting.end", TimeUtils.formatTime(nowcastingInterval.end))
                crashReporting.recordException(IllegalStateException("nowcastingInterval, start > end"))
            }


            if (previous != null && nowcastingInterval.start != previous.end) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("start", TimeUtils.formatGmt(nowcastingInterval.start))
                crashReporting.setStringKey("end", TimeUtils.formatGmt(nowcastingInterval.end))
                crashReporting.setLongKey("lengthMs", length)
                crashReporting.recordException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }

            // Current visibility fills missing visibility of intervals within an hour of the current update
            val visibility = nowcastingInterval.weather.visibility
            // Visibility is borrowed only when the current weather has it and the interval has
            // none. The interval must start no more than one hour after the current update time;
            // intervals before it have a negative gap and qualify too.
            if (activeVisibility.isProvided() && !visibility.raw.isProvided()) {
                val gap = nowcastingInterval.start - current.updateTime
                if (gap <= 3600000L) {
                    visibility.set(activeVisibility)
                }
            }
            previous = nowcastingInterval
        }
        // Ranges and the end index are set only after every interval has passed the checks.
        nowcastingGmtRange = TimeRange(start, end)
        nowcastingEndIndex = intervals.size - 1

        val longTermRange = this.longTermGmtRange
        // With no long-term data, the nowcasting intervals alone become the list and the total
        // range.
        if (longTermRange == null) {
            this.gmtRange = this.nowcastingGmtRange
            forecastIntervals = intervals
            return
        }

        // Long-term intervals ending before the nowcasting end are dropped, and any still
        // overlapping it are copied with their start moved to that end. Example: with nowcasting
        // 10:00–12:00, 11:00–14:00 becomes 12:00–14:00, 09:00–12:00 shrinks to zero and is
        // skipped, and 14:00–17:00 is kept unchanged.
        val mergedIntervals = ArrayList(intervals)
        for (longtermInterval in this.forecastIntervals) {
            if (longtermInterval.end < end) {
                continue
            }

            if (longtermInterval.start < end) {
                val correctedInterval = WeatherInterval(longtermInterval)
                // The trimmed copy is labelled as forecast data with the long-term update time,
                // since it is a new object rather than the record's own interval.
                correctedInterval.requestId = "forecast"
                correctedInterval.updateTime = longtermUpdateTime
                correctedInterval.setStart(end)
                // Only longTermGmtRange moves here; gmtRange is a separate TimeRange created in
                // readLongterm and keeps the long-term start.
                this.longTermGmtRange?.start = end

                if (correctedInterval.start > correctedInterval.end) {
                    val crashReporting = CrashReporting
                    crashReporting.setStringKey("trimmed.start", TimeUtils.formatTime(correctedInterval.start))
                    crashReporting.setStringKey("trimmed.end", TimeUtils.formatTime(correctedInterval.end))
                    crashReporting.recordException(IllegalStateException("trimmedInterval, start > end"))
                } else if (correctedInterval.start == correctedInterval.end) {
                    continue
                }
                mergedIntervals.add(correctedInterval)
            } else {
                mergedIntervals.add(longtermInterval)
            }
        }
        this.forecastIntervals = mergedIntervals
    }

    /**
     * Runs on the Clock thread. Unsuccessful tasks are ignored, so the previously shown forecast
     * stays. Successful ones are applied on the location's thread.
     */
    private val onCacheRecordsLoadFinish = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            Clock.instance.checkThread()
            cacheLoadTask = null
            val task = event.task as CacheRecordsTask
            if (!task.isSuccess) return
            threadController.postCall {
                cacheRecordsReady(task)
            }
        }
    }

    private var cacheLoadTask: CacheRecordsTask? = null

    /**
     * Builds a "forecast" request for the given id with the current main provider, adding this
     * object's download delay and the location's client item.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        Clock.instance.checkThread()
        require(locationId != null) {
            "locationId is null"
        }
        val rq = this.location.locationManager.createWeatherRequest(locationId, "forecast", this.mainProviderId)
        rq.downloadDelay = downloadDelay
        rq.clientItem = this.location.clientItem
        return rq
    }

    /**
     * The previous task is cancelled only when the new task signals its start, so one of them is
     * always running. The new task also reports its start to location.weather.cacheLoadStart.
     */
    private fun loadCacheRecords(request: WeatherRequest) {
        Clock.instance.checkThread()
        val previousTask = this.cacheLoadTask
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = onCacheRecordsLoadFinish
        task.onStartSignal.addOnce { e: TaskEvent ->
            this.location.weather.cacheLoadStart(e.task)
            if (previousTask != null && previousTask.isRunning) {
                previousTask.cancel()
            }
        }
        task.start()
        cacheLoadTask = task
    }

    /**
     * Captures ids, provider choices and the client item when constructed, so later location
     * changes do not affect a load already in flight. Construction throws when the location has no
     * resolved main id.
     */
    internal class CacheRecordsTask(private val host: ForecastWeather, val request: WeatherRequest) : Task2() {
        private val locationManager = host.location.locationManager
        private val resolvedId = host.location.mainResolvedId ?: throw NullPointerException("mainId is null")
        private val clientItem = host.location.clientItem
        private val isGeoLocation = host.location.isMainGeoLocation
        private val providerId = host.mainProviderId
        private val currentProviderId = locationManager.resolveProviderId(host.location.mainId, "current")
        private val forecastProviderId = locationManager.resolveProviderId(host.location.mainId, "forecast")
        private var debugJson: JsonObject? = null
        var nowcastingRecord: WeatherCacheRecord? = null
        var longtermRecord: WeatherCacheRecord? = null

        /**
         * Takes the debug JSON snapshot at start. For a geo location, the cache request is made
         * only after findBestTransientWeatherRecord calls back, and not at all if the task was
         * cancelled meanwhile.
         */
        override fun doStart() {
            Clock.instance.checkThread()
            this.debugJson = host.debugJson
            val cache = WeatherManager.cache
            if (isGeoLocation) {
                locationManager.findBestTransientWeatherRecord(
                    "forecast",
                    object : WeatherCacheRecord.Callback {
                        override fun run(record: WeatherCacheRecord?) {
                            Clock.instance.checkThread()
                            if (isCancelled) {
                                return
                            }
                            cache.asyncRequestRecord(
                                request,
                                object : WeatherCacheRecord.Callback {
                                    override fun run(record: WeatherCacheRecord?) {
                                        onLongtermRecordReady(record)
                                    }
                                }
                            )
                        }
                    }
                )
            } else {
                cache.asyncRequestRecord(
                    request,
                    object : WeatherCacheRecord.Callback {
                        override fun run(record: WeatherCacheRecord?) {
                            onLongtermRecordReady(record)
                        }
                    },
                )
            }
        }

        /**
         * A debug JSON replaces whatever the cache returned. The record is cloned so later cache
         * updates cannot change it. Nowcasting is fetched for the record's own location id, and
         * only for the "foreca-nowcasting" current provider or the "foreca" forecast provider.
         */
        fun onLongtermRecordReady(r: WeatherCacheRecord?) {
            Clock.instance.checkThread()
            var record: WeatherCacheRecord? = r
            val debugJson = this.debugJson
            if (debugJson != null) {
                val debugRecord = ForecastWeatherRecord(this.resolvedId, "forecast", "yrno")
                debugRecord.readWeatherJson(debugJson)
                record = debugRecord
            }
            longtermRecord = null
            var locationId = this.resolvedId
            if (record != null) {
                longtermRecord = WeatherCacheRecord.clone(record)
                locationId = record.locationId
            }
            if (currentProviderId == "foreca-nowcasting"
                || forecastProviderId == "foreca"
            ) {
                requestNowcastingRecord(locationId)
                return
            }
            mainRecordsReady()
        }

        /**
         * A cancelled task finishes silently. A disposed location ends the task with an error, so
         * onCacheRecordsLoadFinish ignores it.
         */
        internal fun mainRecordsReady() {
            Clock.instance.checkThread()
            if (this.isCancelled) return
            if (host.location.isDisposed) {
                val error = RsError("error", Strings.translate("Error"))
                errorFinish(error)
                return
            }
            done()
        }

        /**
         * A failed nowcasting load still completes the task, with only the long-term record.
         */
        private fun requestNowcastingRecord(locationId: String) {
            Clock.instance.checkThread()
            val resolver = this.locationManager
            val request = resolver.createWeatherRequest(locationId, "nowcasting", providerId)
            request.clientItem = clientItem
            val task = WeatherCacheRecordLoadTask(request)
            task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    Clock.instance.checkThread()
                    if (task.isCancelled || isCancelled) return
                    if (task.isSuccess) {
                        nowcastingRecord = task.record?.let { WeatherCacheRecord.clone(it) }
                    }
                    mainRecordsReady()
                }
            }
            task.start()
        }
    }

    /**
     * Clears every derived field first so stale ranges, grid or error never mix with the new
     * records. Nowcasting is skipped in debug-JSON mode, and the hour grid is built only when a
     * long-term record exists.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        threadController.checkThread()
        gmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        hourGrid = null
        error = null
        finishTime = 0
        forecastIntervals = ArrayList()
        nowcastingEndIndex = -1

        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            // We have no data
            onChange.dispatchEvent(DeltaEvent(Event.CHANGE, Any()))
            return
        }

        task.longtermRecord?.let { this.readLongterm(it) }
        if (debugJson == null && task.nowcastingRecord != null) {
            readNowcasting(task.nowcastingRecord!!)
        }
        if (task.longtermRecord != null) {
            buildHourGrid()
        }

        onChange.dispatchEvent(DeltaEvent(Event.CHANGE, Any()))
    }

    /**
     * Each long-term interval adds one grid entry per hour it spans, holding its index in the
     * merged list. Example: eight nowcasting intervals (0–7), then 12:00–15:00 and 15:00–18:00,
     * give the grid [8,8,8,9,9,9].
     */
    private fun buildHourGrid() {
        threadController.checkThread()
        val pointCount = forecastIntervals.size
        var firstPointIndex = 0
        if (this.nowcastingEndIndex != -1) {
            firstPointIndex = nowcastingEndIndex + 1
        }
        val itrvls = forecastIntervals
        if (itrvls.isEmpty()) {
            return
        }
        if (firstPointIndex >= itrvls.size) {
            return
        }
        hourGrid = mutableListOf<Long>()
        val grid = hourGrid!!

        val firstFullHourIndex = TimeUtils.toHours(itrvls[firstPointIndex].start)
        // More than 500 intervals throws instead of building the grid.
        if (pointCount > 500 || pointCount < 0) {
            throw IllegalStateException("forecastPointCount is too big, value=${pointCount}")
        }

        for (i in firstPointIndex until pointCount) {
            val interval = itrvls[i]
            val start = interval.start
            val end = interval.end
            // An interval whose start is after its end stops the grid there; later times resolve
            // to -1.
            if (start > end) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("from", TimeUtils.formatTime(start))
                crashReporting.setStringKey("to", TimeUtils.formatTime(end))
                crashReporting.recordException(IllegalStateException("forecast interval, from > to"))
                break
            }
            val intervalFirstHourIdx = TimeUtils.toHours(start)
            val intervalLastHourIdx = TimeUtils.toHours(end)

            val firstHourIndex = intervalFirstHourIdx - firstFullHourIndex
            val nhours = intervalLastHourIdx - intervalFirstHourIdx
            // A gap or overlap is only reported, and entries are still appended. The grid keeps
            // the expected index-per-hour shape only if the intervals are contiguous.
            if (firstHourIndex != grid.size.toLong()) {
                CrashReporting.setLongKey("expectedHourIndex", firstHourIndex)
                CrashReporting.setIntKey("grid.length", grid.size)
                CrashReporting.recordException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval over 100 hours is reported and left out of the grid, or thrown when
            // DebugFlags.failFast is set.
            if (nhours > 100) {
                val crashReporting = CrashReporting
                crashReporting.setLongKey("nhours", nhours)
                crashReporting.setStringKey("from", TimeUtils.formatGmt(start))
                crashReporting.setStringKey("to", TimeUtils.formatGmt(end))
                val location = this.location
                crashReporting.setStringKey("location", location.id)
                crashReporting.setStringKey("name", location.info?.name)
                val error = IllegalStateException("nhours is too big")
                if (DebugFlags.failFast) {
                    throw error
                }
                crashReporting.recordException(error)
            } else {
                pushPointIndexToGrid(grid, nhours, i.toLong())
            }
        }
    }

    /**
     * The record's error is copied even when no weather was loaded. An empty interval list leaves
     * the ranges null, so lookups return -1.
     */
    private fun readLongterm(record: WeatherCacheRecord) {
        threadController.checkThread()
        if (record.error != null) {
            this.error = record.error
        }
        val forecastRecord = record as ForecastWeatherRecord
        if (!forecastRecord.isWeatherLoaded) return
        lastResponseLongtermProviderId = forecastRecord.sourceProviderId
        this.weatherLink = forecastRecord.link
        this.downloadLongtermGmt = record.getDownloadTimeAsDate()
        forecastIntervals = forecastRecord.intervals
        if (forecastIntervals.isEmpty()) {
            Log2.warn("forecastIntervals are empty, skipped")
            return
        }
        this.finishTime = forecastRecord.finish
        val firstForecastInterval = forecastIntervals[0]
        val lastForecastInterval = forecastIntervals[forecastIntervals.size - 1]
        if (firstForecastInterval.start == 0L || lastForecastInterval.end == 0L) {
            CrashReporting.recordException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }

        // Two distinct TimeRange objects are created so readNowcasting can move the long-term
        // start without touching the total range.
        longTermGmtRange = TimeRange(firstForecastInterval.start, lastForecastInterval.end)
        gmtRange = TimeRange(firstForecastInterval.start, lastForecastInterval.end)
        this.longtermUpdateTime = forecastRecord.updateTime
        this.updateExpired()
    }

    /**
     * Appends the same list index once for each hour the interval covers.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, nhours: Long, position: Long) {
        threadController.checkThread()
        for (i in 0 until nhours) {
            grid.add(position)
        }
    }

    /**
     * Update "isExpired" value based on the time when weather record was updated
     */
    private fun updateExpired() {
        // EXPIRATION_AGE_SEC is 14 hours. Example: updated 10 hours ago gives ageSec 36000 and
        // remainSec 14400, so the timer fires after 14401000 ms. An unknown (0) or future update
        // time leaves the forecast unexpired with no timer.
        threadController.checkThread()
        isExpired = false
        expirationTimer.stop()
        if (longtermUpdateTime == 0L) return
        val ageSec = ((TimeUtils.nowMs() - longtermUpdateTime) / 1000.0f).toLong()
        if (ageSec < 0) return
        val remainSec = EXPIRATION_AGE_SEC - ageSec
        val remainMs = remainSec * 1000
        if (remainMs < 0) {
            isExpired = true
        } else {
            expirationTimer.setDelay(remainMs + 1000L)
            expirationTimer.setRepeatCount(1)
            expirationTimer.start()
        }
    }

    /**
     * Reloads only for "forecast" cache changes whose location id equals this location's resolved
     * main id.
     */
    private fun weatherChange(e: Event) {
        Clock.instance.checkThread()
        if (this.isDisposed) {
            return
        }
        if (this.location.mainId == null) {
            return
        }
        val we = e as WeatherCache.WeatherChangeEvent
        if (we.requestId != "forecast") {
            return
        }
        if (we.locationId != location.mainResolvedId) {
            return
        }

        this.loadCacheRecords(createRequest())
    }

    /**
     * Matches the request against the main info id and the "forecast" request id, then
     * re-dispatches the task in a fresh wrapper on onNewTask.
     */
    private fun weatherLoadTaskLaunch(e: Event) {
        Clock.instance.checkThread()
        if (this.isDisposed) return
        if (this.location.mainId == null) return
        val t = (e as NewTaskWrapper).task as WeatherLoadTask
        val rq = t.request
        val id = rq.locationId
        val requestId = rq.requestId
        if (!(this.location.mainInfo?.id == id && requestId == "forecast")) {
            // the event is not for this location
            return
        }
        val wrap = NewTaskWrapper(t)
        onNewTask.dispatchEvent(wrap)
    }

    /**
     * If a task for the same location, "forecast" and provider is already running, it is returned
     * instead. The new request's manual, cache-expiry and server-cache options are then not
     * applied.
     */
    fun loadWeather(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        Clock.instance.checkThread()
        val rq = createRequest()
        rq.localCacheExpiresMs = localCacheExpiresMs
        rq.ignoreServerCache = ignoreServerCache
        rq.manual = manual
        val sameTask = WeatherManager.findWeatherTask(rq.locationId, "forecast", rq.providerId)
        if (sameTask != null) {
            if (manual) {
                Log2.info("manual weather update skipped because the task is already running, request=$rq")
            }
            return sameTask
        }
        val task = WeatherLoadTask(rq)
        task.start()
        return task
    }

    fun resolveProviderId(): String? {
        return this.location.locationManager.resolveProviderId(this.location.mainId, "forecast")
    }

    /**
     * Reloads cached records, starts a non-manual load with localCacheExpiresMs of -1, and gives
     * autoUpdater the new request on the location's thread.
     */
    private fun globalProviderChange() {
        Clock.instance.checkThread()
        if (this.location.mainId == null) return
        val request = this.createRequest()
        loadCacheRecords(request)
        loadWeather(manual = false, localCacheExpiresMs = -1L, ignoreServerCache = false)
        threadController.postCall {
            autoUpdater.setRequest(request)
        }
    }

    companion object {
        private const val EXPIRATION_AGE_SEC = 50400L
        private const val INTERVAL_MINUTE_COUNT = 15
    }
}
