/*
 * Holds weather cache records in memory, keyed by location, request kind and provider, fills them
 * from finished weather downloads, and writes changed records to JSON files under
 * weatherCachePath. A download enters through afterWeatherDownload, which builds or updates a
 * record, stores it in the map, updates the location's server info, requests validation and
 * dispatches a WeatherChangeEvent. Validation runs onValidate, which purges stale records at most
 * once a day and then saves. Saving gathers records flagged isSavePending into a SaveTask; while
 * one runs, another save only sets a flag, and the finish listener then starts a follow-up task.
 */
package yo.lib.mp.model.weather.cache

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.telemetry.CrashReporting
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.file.FsFile
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ControlledFunction
import app.time.TimeUtils
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCache(weatherCachePath: String) {
    /**
     * Dispatches WeatherChangeEvent after each handled download, and from putRecord when asked to
     * notify.
     */
    var onWeatherChange = EventDispatcher()

    /**
     * Receives a start-type TaskEvent whose target is the SaveTask, just before that task begins
     * its file writes.
     */
    @JvmField
    var onSaveTaskLaunch = EventDispatcher()
    /**
     * Clock.currentTimeMs of the last purge pass; the initial 0 lets the first validation purge.
     */
    private var lastPurgeGmt: Long = 0

    /**
     * Non-null while a SaveTask runs; save() checks it so that two save tasks never overlap.
     */
    private var runningSaveTask: Task2? = null

    /**
     * Set when a save is asked for while another is running, so the finish listener knows to start
     * one more.
     */
    private var isSavePending = false

    /**
     * Map keys come from createCacheKey; insertion order also sets the order in which records are
     * collected for saving.
     */
    private val recordMap = LinkedHashMap<String, WeatherCacheRecord>()

    /**
     * Calls to invalidate() below request the purge-and-save pass in onValidate; the function is
     * tied to the clock thread controller.
     */
    private val validateAction = ControlledFunction(::onValidate, "WeatherCache.validate", Clock.getThreadController())

    val weatherCachePath: String

    /**
     * On finish it detaches from the old task; if a save was requested meanwhile it starts a new
     * SaveTask with the records flagged since then and listens to it in turn, otherwise it clears
     * runningSaveTask so the next save() can start at once.
     */
    private val onSaveTaskFinish = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = runningSaveTask
            task?.onFinishSignal?.remove(this)

            if (isSavePending) {
                isSavePending = false
                Log2.info("restarting save task ...")
                val task = SaveTask(findRecordsToSave())
                task.name = "myRunningSaveTask"
                task.onFinishSignal.add(this)
                runningSaveTask = task
                runningSaveTask?.start()
            } else {
                runningSaveTask = null
            }
        }
    }

    init {
        this.weatherCachePath = weatherCachePath
    }

    /**
     * Collects flagged records and clears each flag while collecting, so a record is written once
     * per flag and only picked up again after it is flagged anew; an empty result is allowed.
     */
    private fun findRecordsToSave(): List<WeatherCacheRecord> {
        return recordMap.keys.filter {
            recordMap[it]!!.isSavePending
        }.map {
            recordMap[it].also {
                it!!.isSavePending = false
            }!!
        }
    }

    fun afterWeatherDownload(task: WeatherDownloadTask) {
        Clock.getThreadController().assertThread()
        // A task with an error never reaches the JSON parsing of the success path.
        if (task.error != null) {
            onWeatherDownloadError(task)
            return
        }
        onWeatherDownloadSuccess(task)
    }

    /**
     * forceExist creates the record if it is missing, so the error and its download time are kept
     * and saved; the event uses request.providerId, which may be null.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val gmt = TimeUtils.getCurrentGmt()
        val record = getRecord(request, forceExist = true)
        if (record != null) {
            record.error = error
            record.setDownloadTime(gmt)
            record.stationId = request.stationId
            record.isSavePending = true
        }

        validateAction.invalidate()

        val e = WeatherChangeEvent(request.locationId, request.requestId, request.providerId)
        onWeatherChange.dispatch(e)
    }

    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val result = checkNotNull(task.json?.jsonObject)
        val weatherJson = result["weather"]?.jsonObject
        val requestId = request.requestId
        val locationId = request.locationId
        val normalLocationId = LocationId.normalizeIdNotNull(request.locationId)
        // The server must name its provider; without it the request goes to crash reporting and
        // the exception stops the whole update.
        val serverProviderId = JsonUtils.getString(JsonUtils.getObject(weatherJson, "provider"), "id")
        if (serverProviderId == null) {
            CrashReporting.setStringKey("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        if (DebugFlags.enabled) {
            Log2.info("WeatherCache.onWeatherDownloadSuccess(), url=${task.url}")
        }

        val requestProviderId = request.resolveProviderId()

        // A provider mismatch is reported only for foreca-nowcasting requests, and processing
        // continues with the server's data.
        if (request.providerId == "foreca-nowcasting" && request.providerId != serverProviderId) {
            val crashReporter = CrashReporting
            crashReporter.setStringKey("serverProviderId", serverProviderId)
            crashReporter.setStringKey("url", task.url)
            crashReporter.recordException(IllegalStateException("requested foreca-nowcasting mismatch"))
        }

        if (requestId == "current") {
            val currentRecord = CurrentWeatherRecord(normalLocationId, requestId, requestProviderId)
            currentRecord.readAlertReportJson(JsonUtils.getObject(result, "alertReport"))
            currentRecord.readWeatherJson(checkNotNull(weatherJson))
            updateCache(request, result, currentRecord)

            // if nowcasting present save this record also
            (JsonUtils.getObject(result, "nowcasting"))?.let {
                val nowcastingRequest = WeatherRequest(locationId, "nowcasting", request.providerId)
                val nowcastingCacheRecord = ForecastWeatherRecord(normalLocationId, "nowcasting", requestProviderId)
                nowcastingCacheRecord.readNowcastingJson(weatherJson, it)
                updateCache(nowcastingRequest, result, nowcastingCacheRecord)
            }
        } else if (requestId == "forecast") {
            val forecastWeatherRecord = ForecastWeatherRecord(normalLocationId, requestId, requestProviderId)
            forecastWeatherRecord.readForecastJson(weatherJson)
            forecastWeatherRecord.url = task.url
            val d = forecastWeatherRecord.updateTime
            val gmt = TimeUtils.getCurrentGmt()
            // 48 * 60 * 60 * 1000 = 172,800,000 ms, two days; an older update time is only logged
            // and the record is still cached.
            if (gmt - d > 48 * 60 * 60 * 1000) {
                Log2.error("ForecastWeatherRecord update time is older than 2 days, updateTime=$d, gmt=$gmt")
            }
            updateCache(request, result, forecastWeatherRecord)
        } else {
            // Any other request id throws, so server info, validation and the change event are
            // skipped.
            throw IllegalArgumentException("Unknown request type $requestId")
        }
        // Records are stored first, then server info and validation, then the event, so listeners
        // find the new record already in the map.
        updateServerLocationInfo(task)

        validateAction.invalidate()

        val e = WeatherChangeEvent(locationId, requestId, requestProviderId)
        onWeatherChange.dispatch(e)
    }

    private fun updateCache(request: WeatherRequest, response: JsonObject, cacheRecord: WeatherCacheRecord) {
        val gmt = TimeUtils.getCurrentGmt()
        val httpHeaders = response["httpHeaders"]?.jsonObject
        if (httpHeaders == null) {
            Log2.warning("WeatherCache.this.fillResponse(), httpHeaders missing")
            // Without headers the record is never put into the map, yet the caller still
            // dispatches its change event.
            return
        }
        val maxAgeString = httpHeaders["maxAge"]?.jsonPrimitive?.content
        var maxAgeSec = -1
        // Example: maxAge "600" gives outdatedAgeSec 600, "172800" is clamped to 86400, and a
        // missing or non-numeric value leaves -1 after a crash report.
        if (httpHeaders["maxAge"] != null && maxAgeString != null) {
            try {
                maxAgeSec = Integer.parseInt(maxAgeString)
            } catch (ee: NumberFormatException) {
                CrashReporting.recordException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        } else {
            CrashReporting.recordException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        }
        if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
            Log2.severe("WeatherCache, maxAgeSec is too large", "maxAgeSec=${maxAgeSec}")
            maxAgeSec = MAX_AGE_LIMIT_SEC
        }

        cacheRecord.error = null
        cacheRecord.setSuccessfulDownloadTime(gmt)
        cacheRecord.setDownloadTime(gmt)
        cacheRecord.outdatedAgeSec = maxAgeSec.toLong()
        cacheRecord.stationId = request.stationId
        cacheRecord.isSavePending = true

        // Flags are already set above, and callers dispatch their own event, so putRecord neither
        // re-flags nor notifies here.
        putRecord(request, cacheRecord, markSavePending = false, notifyChange = false)
    }

    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        val response = checkNotNull(task.json?.jsonObject)
        val requestId = request.requestId
        val locationId = request.locationId
        val requestProviderId = request.resolveProviderId()
        val weatherJson = response["weather"]?.jsonObject
        // Station info is read only for "current" responses; for "forecast" it stays null and is
        // never assigned.
        var stationInfo: StationInfo? = null
        if (requestId == "current") {
            val stationJson = JsonUtils.getObject(weatherJson, "station")
            stationInfo = StationInfo.fromJson(stationJson)
        }
        val locationInfo = LocationInfoCollection.getOrNull(locationId)
        if (locationInfo == null) {
            Log2.error("WeatherManager.updateLocationInfo(), info missing, id=$locationId")
            return
        }
        val serverInfo = locationInfo.serverInfo
        if (requestId == "current") {
            // Provider and station are written only when the request left them unset, meaning the
            // server chose them.
            if (request.providerId == null) {
                serverInfo.setProviderId("current", requestProviderId)
            }
            if (request.stationId == null) {
                serverInfo.stationInfo = stationInfo
            }
        } else if (requestId == "forecast") {
            if (request.providerId == null) {
                serverInfo.setProviderId("forecast", requestProviderId)
            }
        }
        // Apply the server info only when it was changed
        if (serverInfo.isInvalid) {
            serverInfo.apply()
            // The location info is applied with its delta flagged as a server change.
            locationInfo.requestDelta().server = true
            locationInfo.apply()
        }
    }

    /**
     * The optional callback receives the task's record once the load task finishes; with a null
     * callback the load still runs.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = Task2.OnFinishCallback {
            val record = task.record
            callback?.run(record)
        }
        task.start()
    }

    /**
     * Returns the cached record, creating a missing one when forceExist is set.
     */
    fun getRecord(request: WeatherRequest, forceExist: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveProviderId()
        val clock = Clock.getThreadController()
        clock.assertThread()
        var record: WeatherCacheRecord?
        val key = createCacheKey(request.locationId, request.requestId, providerId)
        record = if (recordMap.containsKey(key)) {
            recordMap[key]
        } else {
            recordMap[key]
        }
        // The created record goes into the map at once, so later lookups return this same object.
        if (record == null && forceExist) {
            record = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            recordMap[key] = record
        }
        return record
    }

    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, markSavePending: Boolean, notifyChange: Boolean): WeatherCacheRecord {
        Clock.getThreadController().assertThread()
        // Example: a request with null providerId and a record with providerId "p" is keyed
        // "<location>_<request>_p"; an existing entry under that key is replaced.
        var providerId = request.providerId
        if (providerId == null) {
            providerId = record.providerId
        }
        val locationId_ = LocationId.normalizeIdNotNull(request.locationId)
        val key = createCacheKey(locationId_, request.requestId, providerId)
        recordMap[key] = record
        if (markSavePending) {
            record.isSavePending = true
            validateAction.invalidate()
        }

        if (notifyChange) {
            val e = WeatherChangeEvent(locationId_, request.requestId, providerId)
            onWeatherChange.dispatch(e)
        }
        return record
    }

    /**
     * Requests validation so that the next SaveTask can write the user weather file when that
     * object is flagged.
     */
    fun userWeatherPending() {
        validateAction.invalidate()
    }

    /**
     * Keyed only from the record's own fields; it always notifies but never marks the record for
     * saving.
     */
    fun putRecord(record: WeatherCacheRecord) {
        Clock.getThreadController().assertThread()
        val key = createCacheKey(LocationId.normalizeIdNotNull(record.locationId), record.requestId, record.providerId)
        recordMap[key] = record
        val e = WeatherChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatch(e)
    }

    fun onValidate() {
        // Purging before saving keeps removed records out of the collected save list.
        purgeRecords()
        save()
    }

    private fun purgeRecords() {
        Clock.getThreadController().assertThread()
        // Purge at most once a day
        var applyAge: Long = 86400000
        val t = Clock.currentTimeMs()
        if (t - lastPurgeGmt < applyAge) return
        var count = 0

        val iterator: MutableIterator<Map.Entry<String, WeatherCacheRecord>> = recordMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val record = recordMap[entry.key]!!
            applyAge = if ("forecast" == record.requestId) {
                FORECAST_WEATHER_EXPIRATION_MS
            } else {
                CURRENT_WEATHER_EXPIRATION_MS
            }
            // Example: a current record downloaded 25 hours ago is 90,000,000 ms old, at least
            // 86,400,000, so it is removed; only the map entry goes, and no file is deleted here.
            if (Clock.currentTimeMs() - record.getDownloadTimeAsDate() < applyAge) continue
            iterator.remove()
            count++
        }
        // Updated even when nothing was purged, so the next pass waits a full day.
        lastPurgeGmt = Clock.currentTimeMs()
        if (count == 0) return
        Log2.log(LOG_TAG, "purgeRecords: purged $count. Record count ${recordMap.size}")
    }

    private fun save() {
        Log2.log(LOG_TAG, "WeatherCache.save()")
        Clock.getThreadController().assertThread()
        // The request is not lost: onSaveTaskFinish starts another SaveTask when this flag is set.
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        val task = SaveTask(findRecordsToSave())
        task.name = "myRunningSaveTask"
        task.onFinishSignal.add(onSaveTaskFinish)
        runningSaveTask = task
        task.start()
    }

    private fun log(s: String) {
        Log2.debug("WeatherCache", s)
    }

    class WeatherChangeEvent(var locationId: String, var requestId: String, var providerId: String?) : Event("change")

    /**
     * Record JSON is serialized when the task is built, so later changes to a record need a new
     * flag and save; a failed write is only logged, and its cleared flag is not restored.
     */
    private inner class SaveTask(forecasts: List<WeatherCacheRecord>) : CompositeTask() {
        init {
            var i = 0
            val n = forecasts.size
            while (i < n) {
                val record = forecasts[i]
                val dir = FsFile(weatherCachePath)
                // Creates the cache directory before each record's write task.
                dir.mkdirs()
                val file = FsFile(weatherCachePath + "/" + createCacheFileName(record))
                val text = JsonUtils.toJsonStringNonNull(record.toJson())
                val task = FileTaskFactory.newWriteTextTask(file.getPath(), text)
                task.onFinishCallback = Task2.OnFinishCallback {
                    if (task.error != null) {
                        Log2.warning("WeatherCache.SaveTask, error...\n${task.error}")
                    }
                }
                add(task)
                i++
            }
            val userWeather = WeatherManager.userWeather
            // The user weather flag is cleared when the write is queued, not when it finishes.
            if (userWeather.isSavePending) {
                userWeather.isSavePending = false
                val saveTask = FileTaskFactory.newWriteTextTask(
                    weatherCachePath + "/" + USER_WEATHER_FILE_NAME,
                    JsonUtils.toJsonStringNonNull(userWeather.toJson())
                )
                add(saveTask)
            }
        }

        override fun doStart() {
            // Listeners see the launch before any child write starts.
            val e = TaskEvent(TaskEvent.startType)
            e.target = this
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }
    }

    companion object {
        private const val LOG_TAG = "WeatherCache"
        const val CACHE_FILE_EXTENSION = ".json"
        /**
         * One day; larger server max-age values are clamped to this.
         */
        private const val MAX_AGE_LIMIT_SEC = 86400
        const val USER_WEATHER_FILE_NAME = "user_weather.json"
        /**
         * One day for current and nowcasting records, against five days (432,000,000 ms) for
         * forecasts.
         */
        private const val CURRENT_WEATHER_EXPIRATION_MS: Long = 86400000
        private const val FORECAST_WEATHER_EXPIRATION_MS: Long = 432000000

        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(record.locationId, record.requestId, record.providerId)
        }

        /**
         * Example: location "L", request "forecast" and provider null give "L_forecast" after
         * stripGn; a provider adds "_" and its id.
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            var result = LocationId.stripGn(locationId) + "_" + requestId
            if (providerId != null) {
                result += "_" + providerId
            }
            return result
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val result = createCacheKey(locationId, requestId, providerId)
            return if (result.startsWith("gn:")) {
                result.replace("gn:", "") + CACHE_FILE_EXTENSION
            } else {
                result + CACHE_FILE_EXTENSION
            }
        }
    }
}
