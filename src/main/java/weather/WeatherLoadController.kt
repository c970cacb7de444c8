/*
 * Loads current weather for locations and reports on it. Each loadWeather call creates a
 * WeatherLoadTask that is recorded in loadTasks under its location id and submitted to a shared
 * ChildLimitTask queue. The queue is created on demand and forgotten when it finishes. When a
 * tracked task finishes, its id is dispatched on statusRegistry. Callers then read getWeather,
 * hasError or isLoading, which work from that map and from the weather cache. Most public methods
 * assert the main thread.
 */
package weather

import app.time.TimeUtils
import astro.MoonEphemeris
import app.util2.AppInitializer
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.ChildLimitTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Manages loading weather data.
 */
class WeatherLoadController {
    /**
     * Receives a location id each time a task that is still tracked finishes. cancelAll removes
     * every listener.
     */
    val statusRegistry = EventDispatcher()
    private var loadQueue: ChildLimitTask? = null
    private val loadTasks = HashMap<String, WeatherLoadTask>()
    private val iconPicker = WeatherIconPicker()
    private val positionHelper: MoonEphemeris
        get() = positionHelperLazy.value
    /**
     * Created on first use and then shared. isNightAt calls setTime on it before every query.
     */
    private val positionHelperLazy = lazy { MoonEphemeris() }
    /**
     * Clearing the field makes the next loadWeather build a fresh queue.
     */
    private val onQueueFinished: (Event) -> Unit = {
        AppInitializer.assertMainThread()
        loadQueue = null
    }
    /**
     * Throws IllegalStateException when the event is not a TaskEvent or has no task.
     */
    private val onTaskFinished: (Event) -> Unit = {
        check(it is TaskEvent)
        val task = checkNotNull(it.task)
        handleLoadedTask(task as WeatherLoadTask)
    }
    private val locationManager: LocationManager
        get() = YoModel.locationManager

    fun cancelAll() {
        statusRegistry.removeAll()
        // This detaches the finish handlers so that later completions dispatch nothing. The tasks
        // themselves are not touched here.
        for (entry in loadTasks.iterator()) {
            val loadTask = entry.value
            loadTask.onFinishSignal.remove(onTaskFinished)
        }
        loadTasks.clear()
        if (loadQueue != null) {
            loadQueue!!.onFinishSignal.remove(onQueueFinished)
            loadQueue = null
        }
    }

    private fun getCacheRecord(locationId: String): WeatherCacheRecord? {
        // Uses the same "current" request shape as loadWeather, so both refer to one cache entry.
        val request = locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.cache.getRecord(request, false)
    }

    private fun isNightAt(time: Long, info: LocationInfo): Boolean {
        val ephemeris = positionHelper
        ephemeris.setTime(time)
        val altitude = ephemeris.topocentricPosition(info.earthPosition).altitude
        // An altitude of exactly 0 counts as day.
        return altitude < 0
    }

    private fun handleLoadedTask(task: WeatherLoadTask) {
        AppInitializer.assertMainThread()
        val locationId = task.request.locationId
        // Tasks dropped by cancelLoad or cancelAll produce no notification.
        if (loadTasks.containsKey(locationId)) {
            statusRegistry.dispatch(locationId)
        }
    }

    fun getWeather(locationId: String): Weather? {
        AppInitializer.assertMainThread()
        // Returns null when there is no cache record, when the record has no weather loaded, or
        // when location info is missing. The cast below throws if the record is not a
        // CurrentWeatherRecord.
        val record = getCacheRecord(locationId) ?: return null
        if (!record.isWeatherLoaded) return null
        val currentRecord = record as CurrentWeatherRecord
        val model = currentRecord.weather
        val temperature = WeatherUtil.formatTemperature(model, false)
        val info = LocationInfoCollection.getOrNull(locationId) ?: return null
        val isNight = isNightAt(TimeUtils.now(), info)
        val iconIndex = iconPicker.pickNativeIconOffset(model, isNight)
        val isUpdated = currentRecord.isUpdated()
        return Weather(temperature, iconIndex, isUpdated)
    }

    fun hasError(locationId: String): Boolean {
        AppInitializer.assertMainThread()
        val task = loadTasks.get(locationId)
        // An untracked location never reports an error, even when its cache record has one.
        if (task == null) return false
        if (task.isFinished && !task.isSuccess) return true
        // A task that has not finished yet also reports an error while its cache entry holds an
        // error or no loaded weather.
        val record = getCacheRecord(locationId) ?: return false
        return record.error != null || !record.isWeatherLoaded
    }

    fun isLoading(locationId: String): Boolean {
        AppInitializer.assertMainThread()
        val loadTask = loadTasks.get(locationId)
        if (loadTask == null) return false
        return !loadTask.isFinished
    }

    fun loadWeather(locationId: String) {
        AppInitializer.assertMainThread()
        if (DebugFlags.strictLoading) {
            // In strict mode a duplicate request throws; otherwise it is silently ignored.
            check(!loadTasks.containsKey(locationId)) { "Already loaded" }
        }
        if (loadTasks.containsKey(locationId)) return
        Log2.info("WeatherLoadController", "loadWeather: " + locationId)
        val request = locationManager.createWeatherRequest(locationId, "current")
        request.manual = true
        request.clientItem = "favoriteLocations"
        val loadTask = WeatherLoadTask(request)
        loadTask.onFinishSignal.add(onTaskFinished)
        loadTasks[locationId] = loadTask
        // loadQueue is only stored once it has started, so a non-null queue already runs and just
        // takes the new task. A new queue gets its finish handler, is stored and is started.
        var queue = loadQueue
        if (queue == null) {
            queue = ChildLimitTask(3)
            queue.name = "LocationSearch.WeatherLoadTask"
        }
        queue.submit(loadTask)
        if (!queue.isStarted) {
            queue.onFinishSignal.addOnce(onQueueFinished)
            loadQueue = queue
            queue.start()
        }
    }

    fun cancelLoad(locationId: String) {
        AppInitializer.assertMainThread()
        val loadTask = loadTasks.get(locationId)
        if (loadTask == null) return
        loadTask.onFinishSignal.remove(onTaskFinished)
        // The task stays in its queue. Only tracking and notification stop.
        loadTasks.remove(locationId)
    }

    /**
     * Keeps tasks that have not finished, and finished ones whose cache record isUpdated. It drops
     * finished tasks that hasError reports and finished ones without an updated record. Removal
     * goes through the iterator, so the map can be changed during the loop.
     */
    fun pruneFinished() {
        val iterator = loadTasks.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val locationId = entry.key
            val loadTask = entry.value
            if (!loadTask.isFinished) {
                continue
            }
            if (hasError(locationId)) {
                iterator.remove()
            } else {
                val record = getCacheRecord(locationId)
                if (record != null && record.isUpdated()) {
                    continue
                } else {
                    iterator.remove()
                }
            }
        }
    }

}
