/*
 * Keeps one Location's "current" weather in step with the shared weather cache and loader. Each
 * reload builds a WeatherRequest with createRequest and starts a CacheRecordTask on the main
 * thread. That task's finish callback passes the record to mainCacheRecordReady, which applies it
 * on the location's thread and fires onChange. WeatherManager listeners start reloads when the
 * cache entry or the provider changes, and they forward matching load tasks through onNewTask.
 * After each applied record, updateExpired arms a one-shot timer that later sets isExpired.
 * Listeners are added on the main thread after construction and removed there after dispose.
 */
package yo.lib.mp.model.location.weather

import app.core.Clock
import app.core.Log2
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.time.Timer
import kotlinx.serialization.json.JsonObject
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.NewTaskWrapper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

class CurrentWeather
/**
 * Current weather
 */
(private val location: Location) {

    private val threadController: ThreadController
    // One-shot timer armed by updateExpired; its tick sets isExpired to true through tickExpired.
    private val expirationTimer: Timer

    /**
     * true - auto update enabled, false - disabled
     */
    private var isAutoUpdate = false
    /**
     * true - the weather is outdated
     */
    var isExpired = false
        get() {
            threadController.checkThread()
            return field
        }
        set(isExpired) {
            threadController.checkThread()
            // Setting the same value fires nothing; only a real change fires onChange.
            if (field == isExpired) {
                return
            }
            field = isExpired
            val e = DeltaEvent(Event.defaultType(), Any())
            onChange.fire(e)
        }
    // The only cache task whose finish is applied; it is replaced on each loadCacheRecord and
    // cleared when it finishes or on dispose.
    private var cacheLoadTask: CacheRecordTask? = null
    var weatherLink: WeatherLink?
        private set
    private var debugJson: JsonObject? = null
    @JvmField
    var onChange = EventDispatcher()
    @JvmField
    var onNewTask = EventDispatcher()
    // Listeners are kept as fields so that dispose can remove the same instances that init added.
    private val tickExpired: ObjectEventListener<Any?>
    private val onWeatherLoadTaskLaunch: ObjectEventListener<Any?>
    private val onWeatherChange: ObjectEventListener<Any?>
    private val onWeatherManagerChange: ObjectEventListener<Any?>
    @JvmField
    var downloadGmt: Long = 0
    @JvmField
    var weather = MomentWeather()
    var lastResponseProviderId: String? = null
        private set
    private var isDisposed = false
    @JvmField
    var presentationSafeExpirationAge = false
    val autoUpdater: WeatherUpdater
    private var downloadDelay: Long = 0
    // Passed to createWeatherRequest as is; null until setMainProviderId sets it.
    private var mainProviderId: String? = null
    private val onCacheRecordLoadFinish: Task2.OnFinishCallback

    // Runs on any WeatherManager change: it reloads the cached record, asks loadWeather for a
    // non-manual load with -1 as localCacheExpiresMs and no server-cache bypass, and gives the
    // updater the new request. Without a main id there is nothing to request, and createRequest
    // would throw.
    private fun globalProviderChange() {
        Clock.getMainThreadInstance().checkThread()
        if (location.mainId == null) {
            return
        }
        val request = createRequest()
        loadCacheRecord(request)
        loadWeather(false, -1, false)
        autoUpdater.setRequest(request)
    }

    private fun loadCacheRecord(request: WeatherRequest) {
        Clock.getMainThreadInstance().checkThread()
        // The previous task is cancelled once the new one has started; only the new one delivers.
        val oldTask = cacheLoadTask
        // The new task is created and stored before it starts, so the finish callback of any older
        // task no longer matches cacheLoadTask.
        val task = CacheRecordTask(this, request)
        cacheLoadTask = task
        task.onFinishCallback = onCacheRecordLoadFinish
        task.onStartSignal.listenOnce {
            Clock.getMainThreadInstance().checkThread()
            // location.weather is told of the new task only once it has actually started.
            location.weather.cacheLoadStart(task)
            if (oldTask != null && oldTask.isRunning) {
                oldTask.cancel()
            }
        }
        task.start()
    }

    private fun mainCacheRecordReady(record: CurrentWeatherRecord?) {
        // The alert report goes to location.weather at once, on the calling thread, while the
        // weather itself is applied later on the location's thread.
        location.weather.mainAlertReportReady(
            if (record == null) null else record.alertReport
        )
        threadController.runLater {
            if (this.isDisposed) {
                return@runLater
            }
            // A null record clears the weather but leaves weatherLink, downloadGmt,
            // lastResponseProviderId and the expiration state as they were.
            if (record == null) {
                weather.clear()
            } else {
                lastResponseProviderId = record.weather.providerId
                weather.setContent(record.weather)
                val error = record.error
                // The record's error is set after its content, and apply() is called once both are
                // set.
                if (error != null) {
                    weather.setError(error)
                }
                weather.apply()
                weatherLink = record.weather.link
                downloadGmt = record.getDownloadTimeAsDate()
                updateExpired()
            }
            Log2.logInfo("CurrentWeather.mainCacheRecordReady(), weather updated, location=" + location.info?.id)
            val e = DeltaEvent(Event.defaultType(), Any())
            // onChange fires in both the cleared case and the applied case.
            onChange.fire(e)
        }
    }

    private fun updateExpired() {
        threadController.checkThread()
        // Resets to not expired and stops any pending timer first, so an unset or future update
        // time leaves the weather counted as fresh with no timer running.
        isExpired = false
        expirationTimer.stop()
        val tmTime = weather.updateTime.value
        if (TimeUtils.isUnset(tmTime)) {
            return
        }
        // Age in whole seconds, truncated: an update 7,200,500 ms ago gives 7200.
        val ageSec = ((TimeUtils.now() - tmTime) / 1000.0f).toLong()
        if (ageSec < 0L) return
        var expirationAgeSec = if (presentationSafeExpirationAge) PRESENTATION_SAFE_EXPIRATION_AGE_SEC else DEFAULT_EXPIRATION_AGE_SEC
        if (location.info?.stationInfo?.isPws() == true) {
            // A personal weather station uses 4800 s (80 min), overriding both the default 10800 s
            // and the presentation-safe 28800 s.
            expirationAgeSec = PWS_EXPIRATION_AGE_SEC
        }
        // Example: a default age of 10800 s and an ageSec of 7200 give leftMs 3,600,000; the timer
        // then fires once after 3,601,000 ms, one second past the limit, and tickExpired sets
        // isExpired.
        val leftMs = (expirationAgeSec - ageSec) * 1000
        if (leftMs < 0L) {
            // Already past the limit, so the weather is marked expired at once and no timer is
            // started.
            isExpired = true
        } else {
            expirationTimer.setDelay(leftMs + 1000)
            expirationTimer.setRepeatCount(1)
            expirationTimer.start()
        }
    }

    private fun weatherChange(e: Event) {
        Clock.getMainThreadInstance().checkThread()
        if (this.isDisposed) {
            return
        }
        if (this.location.mainId == null) {
            return
        }
        val event = e as WeatherCache.WeatherChangeEvent
        val locationId = event.locationId
        val requestId = event.requestId
        // Only the "current" request for this location's resolved main id (the cache's key, "#home"
        // resolved) triggers a reload.
        if (!(locationId == location.mainResolvedId && requestId == "current")) {
            return
        }
        // A fresh request is built so that the reload uses the current provider, delay and client
        // item.
        loadCacheRecord(createRequest())
    }

    private fun weatherLoadTaskLaunch(e: Event) {
        Clock.getMainThreadInstance().checkThread()
        if (this.isDisposed) {
            return
        }
        if (this.location.mainId == null) {
            return
        }
        val newTaskEvent = e as NewTaskWrapper
        val task = newTaskEvent.task as WeatherLoadTask
        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        val info = location.mainInfo
        val id = info?.id
        // This matches against mainInfo's id, not against mainResolvedId as weatherChange does,
        // and also requires the provider the location manager has selected for that id.
        if (!(locationId == id && requestId == "current"
                        && providerId == location.locationManager.findSelectedProviderId(
                    id,
                    "current"
                ))
        ) {
            return
        }
        // Listeners receive a new NewTaskWrapper around the same task.
        val event = NewTaskWrapper(task)
        onNewTask.fire(event)
    }

    val updateTime: Long
        get() = weather.updateTime.value

    fun have(): Boolean {
        return weather.have
    }

    /**
     * Returns true if auto update enabled
     */
    fun isAutoUpdate(): Boolean {
        return isAutoUpdate
    }

    fun getDebugJson(): JsonObject? {
        return debugJson
    }

    fun createRequest(): WeatherRequest {
        Clock.getMainThreadInstance().checkThread()
        val locationId = location.mainId
        // globalProviderChange, weatherChange and setDownloadDelay check mainId before calling
        // here; other callers get this exception when there is no main id.
        if (locationId == null) {
            throw IllegalStateException("locationId is null")
        }
        val result = location.locationManager.createWeatherRequest(
            locationId, "current", mainProviderId
        )
        // The current downloadDelay and the location's clientItem are copied onto every request
        // built here.
        result.downloadDelay = downloadDelay
        result.clientItem = location.clientItem
        return result
    }

    fun loadWeather(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask? {
        Clock.getMainThreadInstance().checkThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        // If a task for the same location, "current" and provider is found, it is returned as is,
        // and this call's manual, localCacheExpiresMs and ignoreServerCache are not applied to it.
        var result = WeatherManager.findWeatherTask(request.locationId, "current", request.providerId)
        if (result != null) return result
        result = WeatherLoadTask(request)
        result.start()
        return result
    }

    /**
     * Current location has changed.
     */
    fun locationChange() {
        val name = location.mainInfo?.formatTitle()
        Log2.logInfo("CurrentWeather.locationChange(), name=" + name)
        Clock.getMainThreadInstance().checkThread()
        // Unlike globalProviderChange, this only reloads the cached record and resets the updater;
        // it starts no download and throws if the location has no main id.
        val request = createRequest()
        loadCacheRecord(request)
        autoUpdater.setRequest(request)
    }

    fun setAutoUpdate(value: Boolean) {
        threadController.checkThread()
        if (isAutoUpdate == value) return
        isAutoUpdate = value
        autoUpdater.setEnabled(value)
    }

    fun setDebugJson(value: JsonObject?) {
        debugJson = value
        // The JSON is read by the next CacheRecordTask in doStart, where it replaces the cache
        // record.
        location.delta.all = true
    }

    fun dispose() {
        threadController.checkThread()
        // isDisposed is set first so that pending runLater blocks and late cache callbacks see it;
        // cancelling the cache task and removing the listeners happen later on the main thread,
        // mirroring how init added them.
        isDisposed = true
        expirationTimer.stop()
        autoUpdater.dispose()
        Clock.getMainThreadInstance().runLater {
            if (cacheLoadTask != null) {
                cacheLoadTask!!.cancel()
                cacheLoadTask = null
            }
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onWeatherManagerChange)
        }
    }

    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) {
            return
        }
        val locationId = location.mainId
        // Without a main id the new delay is not stored, so a later call with the same value is
        // not treated as a repeat.
        if (locationId == null) return
        downloadDelay = value
        val request = createRequest()
        // Only the updater gets the new request; no cache reload or download is started here.
        autoUpdater.setRequest(request)
    }

    fun setMainProviderId(value: String?) {
        Clock.getMainThreadInstance().checkThread()
        if (mainProviderId == value) return
        mainProviderId = value
        val request = createRequest()
        // A provider change reloads the cached record for the new provider and resets the updater.
        loadCacheRecord(request)
        autoUpdater.setRequest(request)
    }

    override fun toString(): String {
        return "provider=" + lastResponseProviderId + "\n" +
                "expired=" + isExpired + "\n" +
                weather.toString()
    }

    // Loads the cache record for one request on the main thread; resolvedId, clientItem and
    // isGeoLocation are taken from the location when the task is constructed.
    internal class CacheRecordTask(host: CurrentWeather, request: WeatherRequest) : Task2() {

        private val host: CurrentWeather
        val request: WeatherRequest
        private val locationManager: LocationManager
        private val resolvedId: String
        private val clientItem: String?
        private val isGeoLocation: Boolean
        private var debugJson: JsonObject? = null
        var currentRecord: CurrentWeatherRecord? = null

        init {
            Clock.getMainThreadInstance().checkThread()
            this.host = host
            this.request = request
            val location = host.location
            locationManager = location.locationManager
            resolvedId = location.mainResolvedId
                ?: throw NullPointerException("location.mainId is null")
            clientItem = location.clientItem
            isGeoLocation = location.isMainGeoLocation
        }

        fun mainRecordReady(cacheRecord: WeatherCacheRecord?) {
            Clock.getMainThreadInstance().checkThread()
            var recordX = cacheRecord
            if (debugJson != null) {
                // When debug JSON is set, a record built from it under resolvedId, "current" and
                // "metar" replaces whatever the cache returned, including null.
                val copy = CurrentWeatherRecord(resolvedId, "current", "metar")
                copy.readWeatherJson(debugJson!!)
                recordX = copy
            }
            // A cancelled task or a disposed host returns here without calling done() or
            // errorFinish().
            if (isCancelled) {
                return
            }
            if (host.isDisposed) {
                return
            }
            if (host.location.isDisposed) {
                // A disposed location ends the task with an error, so the host's finish callback
                // skips it and the shown weather stays as it was.
                errorFinish(RsError("error", Strings.get("Error")))
                return
            }
            if (recordX != null) {
                // A record of another type is reported to crash reporting, and the task still ends
                // with done() and currentRecord left null.
                if (recordX !is CurrentWeatherRecord) {
                    CrashReporting.setStringKey("record", recordX.toString())
                    CrashReporting.recordException(IllegalStateException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
                // A clone is stored rather than the cache's instance.
                currentRecord = recordX.clone() as CurrentWeatherRecord
            }
            // A null record also ends here with currentRecord null, which mainCacheRecordReady
            // treats as clearing the weather.
            done()
        }

        override fun doStart() {
            Clock.getMainThreadInstance().checkThread()
            // Debug JSON is read once, at start; a later setDebugJson affects only the next task.
            debugJson = host.getDebugJson()
            val cache = WeatherManager.getCache()
            // Geo locations take the best transient record from the location manager through
            // TransientRecordCallback instead of making a cache request.
            if (isGeoLocation) {
                locationManager.findBestTransientWeatherRecord(
                    "current", TransientRecordCallback(cache, this)
                )
                return
            }
            cache.asyncRequestRecord(request, OnRecordReady())
        }

        private inner class OnRecordReady : WeatherCacheRecord.Callback {
            override fun run(item: WeatherCacheRecord?) {
                Clock.getMainThreadInstance().checkThread()
                this@CacheRecordTask.mainRecordReady(item)
            }
        }
    }

    companion object {
        /**
         * 3 h is 10800 s; the presentation-safe age adds 5 h for 28800 s; the personal weather
         * station age is 80 min, or 4800 s.
         */
        private const val DEFAULT_EXPIRATION_AGE_SEC: Long = 3 * 60 * 60
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC: Long = DEFAULT_EXPIRATION_AGE_SEC + 5 * 60 * 60
        private const val PWS_EXPIRATION_AGE_SEC = 80 * 60.toLong()
    }

    init {
        weatherLink = WeatherLink()
        threadController = location.threadController
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "current/" + location.name
        // The initial 1000 ms delay is replaced by updateExpired before each start.
        expirationTimer = Timer(1000, 1)
        tickExpired = ObjectEventListener { o: Any? -> this.isExpired = true }
        onWeatherLoadTaskLaunch = ObjectEventListener { o: Any? -> weatherLoadTaskLaunch(o as Event) }
        onWeatherChange = ObjectEventListener { o: Any? -> weatherChange(o as Event) }
        onWeatherManagerChange = ObjectEventListener { o: Any? -> globalProviderChange() }
        expirationTimer.event.addListener(tickExpired)
        // Listener registration is deferred to the main thread, matching the removal in dispose.
        Clock.getMainThreadInstance().runLater {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onWeatherManagerChange)
        }
        // Only the latest task's record is applied: an older load that finishes late (no record
        // before the download) must not clear the newer weather. A task that did not succeed
        // leaves the shown weather unchanged.
        onCacheRecordLoadFinish = Task2.OnFinishCallback { e: TaskEvent ->
            Clock.getMainThreadInstance().checkThread()
            if (e.task !== cacheLoadTask) return@OnFinishCallback
            // Cleared before the record is applied, so that dispose does not cancel a task that
            // has already finished.
            cacheLoadTask = null
            val task = e.task as CacheRecordTask
            if (!task.isSuccess) {
                return@OnFinishCallback
            }
            mainCacheRecordReady(task.currentRecord)
        }
    }
}
