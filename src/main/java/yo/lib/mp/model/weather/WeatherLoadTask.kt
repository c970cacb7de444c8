/*
 * Loads weather for one request, either by joining a task already running for the same location,
 * request id and provider, or by reading the cache record and downloading only when that record
 * cannot be used. doStart first tries attachToPendingTask. Otherwise it registers with
 * WeatherManager and loads the cache record, and onCacheRecordReady then either finishes or calls
 * downloadWeather. Progress and finish events from the joined task or the download task are passed
 * on to this task's progress, done and errorFinish. An optional timer ends the run with an error,
 * and doFinish detaches every listener and stops the timer.
 */
package yo.lib.mp.model.weather

import app.core.Clock
import app.core.Log2
import i18n.Strings
import app.time.TimeUtils
import app.time.Timer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.download.NetworkMonitor
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask
import app.telemetry.CrashReporting

/**
 * Loads weather from a remote source.
 * Handles caching.
 */
class WeatherLoadTask(val request: WeatherRequest) : Task2() {
    /**
     * Set only by downloadWeather and cleared in doFinish, so it is non-null only while this
     * task's own download is in use.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * Non-null only while this task is joined to another task. In doFinish it decides whether
     * WeatherManager is told of the finish.
     */
    private var pendingTask: WeatherLoadTask? = null

    /**
     * 0 disables the timeout. Only the value at the first startTimeoutTimer call reaches the
     * lazily built timer, so setTimeoutMs must be called before doStart.
     */
    private var timeoutMs = DEFAULT_TIMEOUT

    private val timeoutTimer: Timer by lazy {
        Timer(timeoutMs, 1).apply {
            onTick.add(onTimeout)
        }
    }

    private val onCacheRecordLoadFinish = object : OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled task ignores the cache result, so no download can begin after
            // cancellation.
            if (isCancelled()) return
            val cacheLoadTask = event.task as WeatherCacheRecordLoadTask
            val record = cacheLoadTask.record
            onCacheRecordReady(record)
        }
    }
    private val onPendingLoadProgress = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val taskEvent = value as TaskEvent
            progress(taskEvent.units, taskEvent.totalUnits)
        }
    }
    private val onPendingLoadFinish = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // This listener is added only after pendingTask is assigned, and doFinish removes it
            // before clearing the field.
            val task = checkNotNull(pendingTask)
            // If the joined task was cancelled, for example by a later request with
            // ignoreLocalCache, this task cancels too instead of finishing.
            if (task.isCancelled()) {
                if (isRunning()) {
                    cancel()
                }
                return
            }
            val error = task.error
            if (error != null) {
                errorFinish(error)
                return
            }
            done()
        }
    }
    private val onWeatherDownloadProgress = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            if (isCancelled()) return
            val taskEvent = value as TaskEvent
            progress(taskEvent.units, taskEvent.totalUnits)
        }
    }
    private val onWeatherDownloadFinish = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as WeatherDownloadTask
            val error = task.error
            Log2.i("onWeatherDownloadFinish: success=" + task.isSuccess() + ", url=" + task.url)
            // The error is checked before cancellation, so a failed download reaches errorFinish
            // even if this task was cancelled.
            if (error != null) {
                errorFinish(error)
                return
            }
            if (isCancelled()) return
            done()
        }
    }
    private val onTimeout = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            log("onTimeout:")
            // The timer may tick after the task has already finished, and this guard prevents
            // finishing twice.
            if (!isRunning()) return
            val e = RsError("error", Strings.get("Update error"))
            e.setDetails("Timeout expired, ms=$timeoutMs")
            errorFinish(e)
        }
    }

    init {
        val thread = Clock.getThreadController()
        threadController = thread
        name = "WeatherLoadTask, request=" + request.requestId
        label = Strings.get("Updating weather")
        // A request without clientItem is only reported to crash reporting. Construction still
        // goes on.
        if (request.clientItem == null) {
            CrashReporting.setStringKey("request", "" + request)
            CrashReporting.recordException(IllegalStateException("clientItem missing"))
        }
    }

    fun setTimeoutMs(timeoutMs: Long) {
        log("setTimeoutMs($timeoutMs)")
        this.timeoutMs = timeoutMs
    }

    override fun toString(): String {
        return "[WeatherLoadTask] $request, uin=$uin"
    }

    /**
     * Returns true when joined. For example, if this request has ignoreLocalCache=true but the
     * pending task's request does not, the pending task is cancelled and false is returned, so
     * this task loads the weather itself.
     */
    private fun attachToPendingTask(): Boolean {
        val pending = WeatherManager.findWeatherTask(request.locationId, request.requestId, request.providerId)
        if (pending != null) {
            log("doStart: found a pending task $pending")
            if (request.ignoreLocalCache && !pending.request.ignoreLocalCache) {
                pending.cancel()
                log("doStart: cancelling a pending task")
            } else {
                if (timeoutMs != 0L) {
                    startTimeoutTimer()
                }
                pendingTask = pending
                pending.onProgressSignal.add(onPendingLoadProgress)
                pending.onFinishSignal.add(onPendingLoadFinish)
                log("doStart: waiting for pending task to finish")
                return true
            }
        }
        return false
    }

    /**
     * Download.
     */
    private fun downloadWeather() {
        Log2.i("WeatherLoadTask.downloadWeather(), request=" + request)
        if (timeoutMs != 0L) {
            startTimeoutTimer()
        }
        val downloadTask = WeatherDownloadTask(request)
        downloadTask.name = "WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId
        // Listeners are attached before start so that events fired during start are not missed.
        downloadTask.onProgressSignal.add(onWeatherDownloadProgress)
        downloadTask.onFinishSignal.add(onWeatherDownloadFinish)
        this.downloadTask = downloadTask
        downloadTask.start()
    }

    /**
     * @param record is possibly null
     */
    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        log("onCacheRecordReady: record=$record")
        // Example for downloadDelay: a stale record downloaded at T with downloadDelay=60000,
        // checked at T+30000, counts as updated and finishes without a download.
        var updated = false
        if (record != null) {
            updated = record.isUpdated(request.localCacheExpiresMs)
            if (!updated && request.downloadDelay != 0L) {
                val date = record.getDownloadTimeAsDate()
                // A NaN download time skips the delay rule.
                if (!TimeUtils.isNaN(date) && TimeUtils.gmtNow() < date + request.downloadDelay) {
                    log("onCacheRecordReady: updated is true because of downloadDelay")
                    updated = true
                }
            }
            // A manual request whose record was downloaded less than 5000 ms ago finishes at once.
            // This check runs before the error and ignoreLocalCache checks, so it also covers
            // those cases.
            if (request.manual && TimeUtils.gmtNow() - record.getDownloadTimeAsDate() < 5000L) {
                done()
                return
            }
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // Reached when there is no record, or when the record is stale, has an error, or the cache
        // is ignored. Without a connection the task fails instead of trying a download.
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        log("before downloadWeather(), localCacheExpiresMs=${request.localCacheExpiresMs}, record=$record, error=${record?.error}, gmtNow=${TimeUtils.gmtNow()}")
        downloadWeather()
    }

    private fun startTimeoutTimer() {
        // Callers check timeoutMs first, so reaching this branch means a call without that check.
        if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")
        // Reset before start so that each call restarts the full interval.
        timeoutTimer.reset()
        timeoutTimer.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        val downloadTask = downloadTask
        if (downloadTask != null) {
            downloadTask.onProgressSignal.remove(onWeatherDownloadProgress)
            downloadTask.onFinishSignal.remove(onWeatherDownloadFinish)
            // An unfinished download is cancelled so that it does not outlive this task.
            if (!downloadTask.isFinished()) {
                downloadTask.cancel()
            }
        }
        timeoutTimer.onTick.remove(onTimeout)
        timeoutTimer.stop()
        val pendingTask = pendingTask
        if (pendingTask != null) {
            pendingTask.onProgressSignal.remove(onPendingLoadProgress)
            pendingTask.onFinishSignal.remove(onPendingLoadFinish)
            this.pendingTask = null
        } else {
            WeatherManager.handleWeatherTaskFinish(e)
        }
        this.downloadTask = null
    }

    override fun doNeed(): Boolean {
        // Applies the same cache test as onCacheRecordReady but without the downloadDelay and
        // manual rules. The task is not needed only when a record exists, is updated and has no
        // error.
        if (request.ignoreLocalCache) return true
        val cacheRecord = WeatherManager.getCache().getRecord(request, false) ?: return true
        return !(cacheRecord.isUpdated(request.localCacheExpiresMs) && cacheRecord.error == null)
    }

    /**
     * If there is another task for the same request, hook to it, otherwise
     * start load task.
     */
    override fun doStart() {
        log("doStart: $request")
        // All signal handling assumes the clock thread, and this check enforces it.
        Clock.getThreadController().checkThread()
        if (attachToPendingTask()) return
        log("doStart: starting cache record load task")
        // Registration happens only on this path, which matches the handleWeatherTaskFinish call
        // in doFinish.
        WeatherManager.handleWeatherTaskLaunch(this)
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = onCacheRecordLoadFinish
        task.start()
    }

    override fun log(message: String) {
        Log2.i(request.requestId + ", " + message)
    }

    companion object {
        private const val DEFAULT_TIMEOUT = 0L // ms, 0 to disable
    }
}
