/*
 * Keeps one location's weather fresh by deciding, on each trigger, whether to wait, attach to a
 * running download or start a new one. setEnabled subscribes to timer ticks, network changes,
 * screen-on and ChangeNotifier events, and every one of them funnels into validate. validate asks
 * the weather cache for a record, and the record callbacks either compute the next download time
 * and arm the timer or call sendRequest. When a task finishes, onWeatherTaskFinish updates the
 * retry state and validates again. State is changed on Clock's thread controller, and nothing
 * loads until setRequest has supplied a request.
 */
package yo.lib.mp.model.location.weather

import app.flags.AppBuildInfo
import app.flags.ScreenManager
import app.core.Clock
import app.core.Log2
import app.download.ChangeNotifier
import app.download.NetworkMonitor
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.time.Timer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Provides scheduled weather synchronization mechanism.
 */
class WeatherUpdater(
    private val location: Location
) {


    /**
     * When false, the tick listener is never subscribed and computed delays never start the timer,
     * so refreshes come only from network, screen, lock or request events.
     */
    var isTimerEnabled = true
    private val timer: Timer by lazy(WeatherUpdaterTimerClosure2)

    /**
     * Copied into every request by sendRequest; together with Location.isMainGeoLocation it routes
     * cache results through the best-transient-record lookup in OnCacheRecordReady.
     */
    @JvmField
    var background: Boolean = false

    private var debugRequestsCount: Long = 0

    /**
     * Start, in Clock ms, of the current loop-check window; validate opens a new window when more
     * than INFINITE_LOOP_CHECK_SECONDS have passed or the clock went backwards.
     */
    private var inifiniteLoopCheckStart: Long = 0

    /**
     * Count of consecutive failures from the same error source; validateStep2 uses it to pick the
     * retry delay, and any change of source restarts it.
     */
    private var retryCount = 0

    /**
     * Last known connectivity; forced to true whenever connection detection is unsupported, so
     * onConnectionChange never treats a lost connection as the reason to stop retrying.
     */
    private var isConnected = false

    /**
     * Changed only by setMainEnabled; validate and the cache callbacks do nothing while it is
     * false.
     */
    var isEnabled = false
        private set

    /**
     * Set synchronously by dispose, so an enable scheduled earlier through setEnabled sees it and
     * does not re-register listeners.
     */
    var isDisposed = false
    var name: String? = null
    /**
     * Assigned only in setRequest; validate returns early until then.
     */
    private lateinit var request: WeatherRequest
    /**
     * The task being waited on, either started here or adopted from WeatherManager; while it is
     * set, validate returns without requesting again.
     */
    private var weatherLoadTask: WeatherLoadTask? = null

    /**
     * Counts down once per validate call inside the current window; the report fires only when it
     * reaches exactly 0.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT

    /**
     * Infinite loop debug log.
     */
    private var infiniteLoopLog = ""

    private val threadController: ThreadController

    /**
     * Error source of the last result; a different source resets retryCount.
     */
    private var lastErrorSource = ERROR_SOURCE_NO

    /**
     * Retry delays in seconds for every error source except LAN.
     */
    private var serverRetryIntervals: IntArray = DEFAULT_SERVER_RETRY_INTERVALS

    private var isConnectionDetectionSupported = true

    private var debugInitTime: Long

    init {
        threadController = location.threadController
        debugInitTime = Clock.getTime()
    }


    /**
     * Clears the finished task and updates retry state. A "noConnection" error while detection is
     * supported resets retries and skips validate, because onConnectionChange validates once
     * connectivity returns.
     */
    private val onWeatherTaskFinish = object : rs.lib.mp.event.ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            Clock.getThreadController().checkThread()
            if (WeatherUpdater.TRACE) {
                appendLog(
                    "WeatherUpdater.onWeatherTaskFinish(), name=" + name
                        + ", request...\n" + request
                )
            }
            val task = value.task as WeatherLoadTask
            task.onFinishSignal.remove(this)
            weatherLoadTask = null
            if (task.isCancelled) {
                if (WeatherUpdater.TRACE) {
                    appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                }
                validate()
                return
            }
            var errorId: String? = null
            val error = task.error
            if (error != null) {
                errorId = error.errorId
                appendLog("errorId=$errorId")
            }
            val errorSource = findErrorSource(errorId)
            // Example: two UnknownHostException failures in a row give retryCount 1, then 2; a
            // following unknown error switches source, resets to 0 and increments to 1; a success
            // sets 0.
            if (errorSource != ERROR_SOURCE_NO
                && (errorSource != ERROR_SOURCE_NO_CONNECTION || !isConnectionDetectionSupported)
            ) {
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                }
                retryCount++
            } else {
                retryCount = 0
            }
            lastErrorSource = errorSource
            if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
                if (WeatherUpdater.TRACE && errorSource != ERROR_SOURCE_NO) {
                    appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
                }
                validate()
            }
        }
    }

    /**
     * Maps an error id to an error source.
     */
    private fun findErrorSource(errorId: String?): Int {
        // null means no error, UnknownHostException maps to LAN, "noConnection" maps to no
        // connection, and any other id maps to unknown.
        var result = ERROR_SOURCE_NO
        if (errorId != null) {
            result = ERROR_SOURCE_UNKNOWN
            if ("java.net.UnknownHostException" == errorId) {
                result = ERROR_SOURCE_LAN
            } else if ("noConnection" == errorId) {
                result = ERROR_SOURCE_NO_CONNECTION
            }
        }
        return result
    }

    /**
     * Fired when the delay armed in validateStep2 or OnBestWeatherRecordReady expires.
     */
    private val tick = object : rs.lib.mp.event.ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (WeatherUpdater.TRACE) {
                appendLog("WeatherUpdater.tick(), name=" + name)
            }
            Clock.getThreadController().checkThread()
            validate()
        }
    }

    private val onScreenOn = fun() {
        if (TRACE) appendLog("WeatherUpdater, onScreenOn()")
        validate()
    }

    /**
     * Without detection, every network event resets retries and validates; with detection, only a
     * real change does, and regaining the connection also resets retries.
     */
    private val onConnectionChange = fun() {
        if (!isConnectionDetectionSupported) {
            retryCount = 0
            if (TRACE) appendLog("WeatherUpdater.onConnectivityAction(), not supported")
            validate()
            return
        }
        if (isConnected == NetworkMonitor.isConnected()) return
        isConnected = NetworkMonitor.isConnected()
        if (isConnected) retryCount = 0
        appendLog("WeatherUpdater.onConnectivityAction(), end")
        validate()
    }

    private val onInternetAccessLockChange = object : rs.lib.mp.event.ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            appendLog("WeatherUpdater.onInternetAccessLockChange()")
            validate()
        }
    }

    /**
     * Besides logging, it appends a timestamped line, with the millisecond part, to
     * infiniteLoopLog, which validate clears at each new window and sends when the loop guard
     * fires.
     */
    private fun appendLog(s: String) {
        Log2.info(s)

        val loopLogS = TimeUtils.getTimeMs().let { time ->
            TimeUtils.formatDate(time) + "." + time%1000 + " " + s + "\n"
        }
        infiniteLoopLog += loopLogS
    }

    /**
     * Starts weather loading.
     */
    private fun sendRequest() {
        Clock.getThreadController().checkThread()

        if (WeatherUpdater.TRACE) {
            appendLog(
                "WeatherUpdater.sendRequest(), name=" + name
                    + ", request...\n" + request
                    + ", retryCount=" + retryCount
            )
        }

        debugRequestsCount++
        request.background = background
        request.clientItem = location.clientItem
        // The task is stored before start so a validate call made before it finishes is skipped
        // rather than starting a duplicate.
        val task = WeatherLoadTask(request)
        task.name = task.name + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        task.start()
    }

    /**
     * No-op when the state is unchanged. Enabling subscribes the tick (if the timer is enabled),
     * the network, screen and ChangeNotifier listeners, then validates. Disabling stops the timer
     * and unsubscribes them all.
     */
    private fun setMainEnabled(b: Boolean) {
        Clock.getThreadController().checkThread()
        if (TRACE) {
            appendLog("WeatherUpdater.validate(), run(), b=$b, name=$name")
        }
        if (isEnabled == b) return
        isEnabled = b
        if (b && isTimerEnabled) {
            timer.event.add(tick)
        } else {
            timer.stop()
            if (timer.event.has(tick)) timer.event.remove(tick)
        }
        if (!b) {
            NetworkMonitor.events.remove(onConnectionChange)
            ScreenManager.screenEvents.remove(onScreenOn)
            ChangeNotifier.INSTANCE.changedEvent.remove(onInternetAccessLockChange)
            return
        }
        NetworkMonitor.events.listen(onConnectionChange)
        ScreenManager.screenEvents.listen(onScreenOn)
        // Snapshot taken at enable so the first network event is compared against the current
        // state.
        isConnected = NetworkMonitor.isConnected()
        if (!isConnectionDetectionSupported) isConnected = true
        ChangeNotifier.INSTANCE.changedEvent.add(onInternetAccessLockChange)
        validate()
    }

    /**
     * Central decision step: it guards against loops, skips while blocked or busy, adopts a
     * running task, or asks the cache for a record.
     */
    private fun validate() {
        if (!isEnabled) return
        Clock.getThreadController().checkThread()

        val ms = Clock.getTime()

        // Example: after a reset, 50 more calls within 5 seconds bring the counter to 0 and
        // trigger the report; later calls in that window go negative and do not report again.
        val elapsedMs = ms - inifiniteLoopCheckStart
        if (elapsedMs > INFINITE_LOOP_CHECK_SECONDS * 1000L || elapsedMs < 0) {
            if (TRACE) {
                appendLog("infiniteLoopCheckStart reset, name=" + name)
            }
            inifiniteLoopCheckStart = ms
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        } else {
            infiniteLoopCounter--

            val c = infiniteLoopCounter
            if (TRACE) appendLog("c=$c, inifiniteLoopCheckStart=" + TimeUtils.formatGmt(inifiniteLoopCheckStart) + ", ms=$ms")

            if (c == 0) {
                CrashReporting.setStringKey("name", name)
                CrashReporting.setStringKey("request", "" + request)
                CrashReporting.setStringKey("inifiniteLoopCheckStart", TimeUtils.formatGmt(inifiniteLoopCheckStart))
                CrashReporting.setLongKey("ms", ms)
                var log = infiniteLoopLog
                // Keeps only the last 1018 characters; a 1500-character log becomes the substring
                // from 482 to 1500, prefixed by "[cut]".
                val max = 1018
                if (log.length > max) {
                    val start = 0.coerceAtLeast(log.length - max)
                    log = log.substring(start, start + max)
                    log = "[cut]" + log
                }
                CrashReporting.setStringKey("loopLog", log)
                // Only debug builds above versionCode 25 crash here; other builds only record the
                // keys.
                if (AppBuildInfo.isDebugEnabled() && AppBuildInfo.versionCode > 25) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }

        if (TRACE) {
            appendLog(
                "WeatherUpdater.validate(), name=" + name
                    + ", running=" + isEnabled
                    + ", name=" + name
                    + ", weatherLoadTask=" + weatherLoadTask
            )
        }
        if (!isEnabled) {
            if (TRACE) {
                appendLog("skip a")
            }
            return
        }
        // While ChangeNotifier reports true, nothing is scheduled; onInternetAccessLockChange
        // validates again when that changes.
        if (ChangeNotifier.isEnabled() == true) return
        if (!::request.isInitialized) return

        if (TRACE) appendLog("validate(), request...\n$request")

        val locationId = request.locationId

        // The pending timer is stopped first, so whichever path follows replaces the old delay.
        timer.stop()
        if (weatherLoadTask != null) {
            if (TRACE) {
                appendLog("skip d")
            }
            return
        }
        val requestId = request.requestId
        // Reuses a task WeatherManager is already running for the same location, request id and
        // provider; finding one that has already finished breaks the expected invariant and
        // throws.
        val task = WeatherManager.findWeatherTask(locationId, requestId, request.providerId)
        if (task != null) {
            if (task.isFinished) throw IllegalStateException("Task is already finished")
            task.onFinishSignal.add(onWeatherTaskFinish)
            weatherLoadTask = task
            if (TRACE) {
                appendLog("skip e")
            }
            return
        }
        val cache = WeatherManager.cache
        // Continues asynchronously in OnCacheRecordReady.
        cache.asyncRequestRecord(request, OnCacheRecordReady())
    }

    /**
     * Schedules the next download from the cache record, or sends a request right away.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        var nextDownloadGmt: Long
        var downloadGmt: Long
        val gmtNow = TimeUtils.nowGmt()
        if (TRACE) {
            appendLog("record.getDownloadTime()=" + record.downloadTime)
        }
        // Reset each pass; only the paths that download because the cache is mismatched, dated in
        // the future or due set it back to true.
        request.setIgnoreLocalCache(false)
        // A record with no download time means nothing was downloaded yet, so nextDownloadGmt
        // stays 0 and a request goes out at once; such a record carrying an error is rejected.
        if (record.downloadTime == null) {
            val error = record.error
            if (error != null) {
                CrashReporting.setStringKey("error", error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
            nextDownloadGmt = 0
            downloadGmt = 0
        } else {
            val cacheDelay = record.getNextDownloadIntervalSec()
            val cacheProviderId = record.providerId
            val cacheStationId = record.stationId
            // A cached record from another provider or station does not answer this request, so it
            // bypasses the local cache and downloads now.
            if (cacheProviderId != request.resolveProviderId()
                || cacheStationId != request.stationId
            ) {
                if (TRACE) {
                    appendLog(
                        "before sendRequest()"
                            + ", cacheProviderId=" + cacheProviderId + ", request.providerId=" + request.providerId
                            + ", cacheStationId=" + cacheStationId + ", request.stationId=" + request.stationId
                    )
                }
                request.setIgnoreLocalCache(true)
                sendRequest()
                return
            }
            downloadGmt = record.getDownloadTimeAsDate()
            if (downloadGmt == 0L) downloadGmt = TimeUtils.nowGmt()
            val error = record.error
            if (error != null) {
                val errorSource = findErrorSource(error.errorId)
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }
                var retryIntervals: IntArray
                retryIntervals = serverRetryIntervals
                if (errorSource == ERROR_SOURCE_LAN) {
                    retryIntervals = LAN_RETRY_INTERVALS
                }
                // Example with the default server intervals {5,10,60,300,900,1800}: retryCount 0
                // or 1 gives 5 s, 3 gives 60 s, and 9 is clamped to the last entry, 1800 s.
                val index = retryCount
                var delaySec: Int
                if (index == 0) {
                    delaySec = retryIntervals[0]
                } else {
                    delaySec = retryIntervals[if (index - 1 > retryIntervals.size - 1) retryIntervals.size - 1 else index - 1]
                }
                nextDownloadGmt = downloadGmt + delaySec * 1000L
            } else if (downloadGmt > gmtNow) {
                request.setIgnoreLocalCache(true)
                sendRequest()
                return
            } else {
                nextDownloadGmt = downloadGmt + cacheDelay * 1000
            }
        }
        if (nextDownloadGmt == 0L) {
            if (TRACE) appendLog("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }
        // Example: downloaded at 12:00 with a 900 s interval, next is 12:15; at 12:10 the delay is
        // 300000 ms and the timer is armed for it.
        var delay = nextDownloadGmt - gmtNow
        if (TRACE) appendLog(
            "WeatherUpdater.validate(), name=" + name
                + ", delay=" + delay / 1000 / 60 + " min, delay=" + delay
                + ", nextDownloadGmt=" + TimeUtils.formatGmt(nextDownloadGmt) + ", gmt=" + TimeUtils.formatTime(TimeUtils.nowGmt())
                + ", downloadTime=" + TimeUtils.formatGmt(downloadGmt) + ", downloadTimeText=" + record.downloadTime
                + ", httpCacheAgeSec=" + 0
        )
        if (delay <= 0) {
            if (WeatherUpdater.TRACE) {
                appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            }
            request.setIgnoreLocalCache(true)
            sendRequest()
            return
        }
        // With the timer disabled, the computed delay is dropped.
        if (isTimerEnabled) {
            timer.delay = delay
            timer.start()
        }
    }

    /**
     * Marks the updater as disposed at once, but the unsubscribe and task detach are posted to
     * Clock's thread controller; the task itself is only stopped from notifying this updater.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        Clock.getThreadController().post {
            setMainEnabled(false)
            val task = weatherLoadTask
            if (task != null) {
                task.onFinishSignal.remove(onWeatherTaskFinish)
                weatherLoadTask = null
            }
        }
        if (TRACE) appendLog("WeatherUpdater.dispose(), name=" + name)
    }

    /**
     * Enables or disables connection detection.
     */
    fun setConnectionDetectionSupported(b: Boolean) {
        Clock.getThreadController().checkThread()
        if (isConnectionDetectionSupported == b) return
        isConnectionDetectionSupported = b
        isConnected = if (b) NetworkMonitor.isConnected() else true
    }

    /**
     * Starts/stops weather update scheduler.
     */
    fun setEnabled(isEnabled: Boolean) {
        Clock.getThreadController().schedule {
            if (isDisposed) return@schedule
            setMainEnabled(isEnabled)
        }
    }

    /**
     * A change of location, provider or station resets retries and the loop-check window, so
     * failures of the old request neither delay nor trip the guard for the new one; then it
     * validates.
     */
    fun setRequest(inputRequest: WeatherRequest) {
        Clock.getThreadController().schedule {
            if (::request.isInitialized) {
                val same = (request.locationId == inputRequest.locationId
                    && request.providerId == inputRequest.providerId
                    && request.stationId == inputRequest.stationId)
                if (!same) {
                    retryCount = 0
                    inifiniteLoopCheckStart = Clock.getTime()
                    infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                    if (TRACE) appendLog("setRequest(), inifiniteLoopCheckStart="+ TimeUtils.formatGmt(inifiniteLoopCheckStart)+", infiniteLoopCounter="+infiniteLoopCounter)
                }
            }
            request = inputRequest
            if (TRACE) appendLog("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.locationId)
            validate()
        }
    }

    /**
     * Values are seconds, with element 0 used for the first retry; validateStep2 reads index 0, so
     * the array must not be empty.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        Clock.getThreadController().checkThread()
        serverRetryIntervals = intervals
    }

    /**
     * Applied best record found in entire location. Or original weather record from the cache
     */
    private inner class OnBestWeatherRecordReady(private val record: WeatherCacheRecord?) : WeatherCacheRecord.Callback {
        override fun run(bestWeatherRecord: WeatherCacheRecord?) {
            if (!isEnabled) return
            var result = record

            // replace by a better record
            if (bestWeatherRecord != null && bestWeatherRecord.isUpdated()) {
                result = bestWeatherRecord
            }

            if (result == null) {
                appendLog("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }

            val gmtNow = TimeUtils.nowGmt()

            if (WeatherUpdater.TRACE) {
                appendLog("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=$result")
            }

            var downloadGmt = result.getDownloadTimeAsDate()
            var nextDownloadGmt = downloadGmt + result.getNextDownloadIntervalSec() * 1000L

            var updated = result.isUpdated()

            if (WeatherUpdater.TRACE) appendLog("updated=" + updated + ", downloadDelay=" + request.downloadDelay)
            // Example: downloaded at 10:00 with downloadDelay of 30 minutes, at 10:20 next becomes
            // 10:30, updated turns true and the timer waits 10 minutes.
            if (!updated && request.downloadDelay != 0L && TimeUtils.isSet(downloadGmt)) {
                // force update
                nextDownloadGmt = downloadGmt + request.downloadDelay
                updated = gmtNow < nextDownloadGmt
                if (updated) appendLog("WeatherUpdater, updated is true because of downloadDelay")
            }

            if (updated) {
                if (downloadGmt == 0L) throw IllegalStateException("downloadGmt is NaN")
                var delay = nextDownloadGmt - gmtNow
                appendLog("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000 + " sec, bestWeatherRecord.locationId=" + result.locationId)
                // With tracing on, a negative delay is reported and replaced by 5 minutes.
                if (WeatherUpdater.TRACE && delay < 0) {
                    CrashReporting.setLongKey("delay", delay)
                    CrashReporting.setStringKey("gmtNow", TimeUtils.formatGmt(gmtNow))
                    CrashReporting.setStringKey("downloadGmt", TimeUtils.formatGmt(downloadGmt))
                    CrashReporting.setStringKey("nextDownloadGmt", TimeUtils.formatGmt(nextDownloadGmt))
                    CrashReporting.setLongKey("bestWeatherRecord.getExpireAgeSec()", result.outdatedAgeSec)
                    CrashReporting.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 5 * 60 * 1000L // 5 minutes
                }
                if (isTimerEnabled) {
                    timer.delay = delay
                    timer.start()
                }
            } else {
                validateStep2(result)
            }
        }

    }

    /**
     * For the main geo-location in background mode, it asks the location manager for the best
     * transient record; otherwise a missing record triggers an immediate download.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {
        override fun run(r: WeatherCacheRecord?) {
            if (WeatherUpdater.TRACE) {
                appendLog(
                    "WeatherUpdater.OnCacheRecordReady(), record.providerId=" + r?.providerId + ", request.providerId=" + request.providerId
                )
            }
            if (location.isMainGeoLocation && background) {
                val locationManager = location.locationManager
                val requestId = request.requestId
                if (WeatherUpdater.TRACE) appendLog("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                locationManager.findBestTransientWeatherRecord(requestId, OnBestWeatherRecordReady(r))
            } else {
                if (r == null) {
                    sendRequest()
                    return
                }
                validateStep2(r)
            }
        }
    }

    /**
     * Error-source codes are compared only within this class; all interval arrays are in seconds.
     */
    companion object {
        @JvmField
        var TRACE = false
        private val ERROR_SOURCE_NO = -1
        private val ERROR_SOURCE_LAN = 1
        private val ERROR_SOURCE_NO_CONNECTION = 2
        private val ERROR_SOURCE_UNKNOWN = 0
        private val INFINITE_LOOP_CHECK_COUNT = 50
        private val INFINITE_LOOP_CHECK_SECONDS = 5
        /**
         * Used instead of serverRetryIntervals when the last error was UnknownHostException.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 5 * 60)
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS =
            intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60) // 5 min->10 min->15 min->30 min
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(10 * 60, 20 * 60, 40 * 60) // 10 min->20 min->40 min
    }
}
