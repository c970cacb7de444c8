/*
 * Produces the cache record for a weather request, first from the in-memory WeatherManager cache
 * and otherwise from a JSON file on disk, with the main thread controller set as its
 * threadController. A record already in memory at construction makes doNeed false. doStart checks
 * again, and only on a miss loads the file, builds a record of the matching type, fills it with
 * readJson and puts it into the cache before finishing. A missing file is not an error and leaves
 * record null.
 */
package yo.lib.mp.model.weather.cache

import app.core.Clock
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task2() {
    var record: WeatherCacheRecord? = null
        private set

    init {
        threadController = Clock.getMainController()
        name = "WeatherLoadFromCacheTask, request=" + request.requestId
        label = "Updating weather"
        record = WeatherManager.getCache().getRecord(request, false)
    }

    /**
     * Nothing to do when the constructor already found the record in memory.
     */
    override fun doNeed(): Boolean = record == null

    override fun doStart() {
        val cache = WeatherManager.getCache()
        // Checked again because the cache may have been filled after construction.
        record = cache.getRecord(request, false)
        if (record != null) {
            done()
            return
        }
        val path = "cache://weather/" + WeatherCache.createCacheFileName(
            request.locationId,
            request.requestId,
            request.resolveProviderId())
        val loadTask = JsonDiskLoadTask(path)
        loadTask.setNoFileOk(true)
        loadTask.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val json = loadTask.mpJson
                // A null result, such as a missing file allowed by setNoFileOk, finishes the task
                // with record still null.
                if (json == null) {
                    onRecordTaskFinish()
                    return
                }
                val record = buildCacheRecord(request)
                record.readJson(json)
                cache.putRecord(record)
                this@WeatherCacheRecordLoadTask.record = record
                onRecordTaskFinish()
            }
        })
        loadTask.start()
    }

    private fun onRecordTaskFinish() {
        // After cancellation done is not called from here.
        if (this.isCancelled) return
        done()
    }

    companion object {

        /**
         * "nowcasting" shares ForecastWeatherRecord with "forecast"; any other request id throws.
         */
        fun buildCacheRecord(request: WeatherRequest): WeatherCacheRecord {

            val locationId = request.locationId
            val requestId = request.requestId
            val providerId = request.resolveProviderId()
            when (requestId) {
                "current" -> return CurrentWeatherRecord(locationId, requestId, providerId)
                "forecast", "nowcasting" -> return ForecastWeatherRecord(locationId, requestId, providerId)
                else -> {
                    throw IllegalArgumentException("Unknown request id " + request.requestId)
                }
            }
        }
    }
}
