/*
 * Runs one weather download for a single location and request as WorkManager work, and skips the
 * download when the cached weather record is already updated. startWork stores the future's
 * completer and passes Host.startLoading a LoadFromInputTask, whose run calls loadFromInputData.
 * That method either completes the future at once or calls loadWeather, which starts a
 * WeatherLoadTask. TaskFinishListener then hands the finished task to waitForSaveVacant, which
 * sets the result. onStopped cancels the task kept in loadTask, and the companion schedules unique
 * periodic work named by buildUniqueName.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.android.DeviceUtils
import app.flags.AppBuildInfo
import app.startup.Host
import com.google.common.util.concurrent.ListenableFuture
import app.core.Action
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherDownloadWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Wraps loadFromInputData in the Action type that Host.startLoading accepts.
     */
    class LoadFromInputTask(private val worker: WeatherDownloadWorker) : Action {
        override fun run() {
            worker.loadFromInputData()
        }
    }

    private val workerParams: WorkerParameters = params
    /**
     * Assigned in startWork before loading begins, and every outcome of loadFromInputData,
     * loadWeather and waitForSaveVacant is reported through it, so reading it earlier throws for
     * an uninitialized lateinit.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    // Kept so that onStopped() can cancel it
    var loadTask: Task2? = null

    fun loadFromInputData() {
        val data = workerParams.inputData
        // The cast throws if the key is absent; enqueueWork always writes locationId, requestId
        // and clientItem.
        val locationId = data.getString("locationId") as String
        val info = LocationInfoCollection.getOrNull(locationId)
        // A location that is no longer in the collection cancels the future instead of attempting
        // a load.
        if (info == null) {
            completer.setCancelled()
            return
        }
        val requestId = data.getString("requestId") as String
        val clientItem = data.getString("clientItem") as String

        val locationManager = Host.model.locationManager
        val request = locationManager.createWeatherRequest(locationId, requestId)
        // For the home location with geolocation on, the cache lookup goes through the location
        // manager's transient records and its callback, and the callback either succeeds on an
        // updated record or falls through to loadWeather.
        if ("#home" == locationId && locationManager.isGeoLocationEnabled) {
            locationManager.findBestTransientWeatherRecord(requestId, object: WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    if (record != null && record.isUpdated()) {
                        completer.set(Result.success())
                        return
                    }
                    loadWeather(locationId, requestId, clientItem)
                }
            })
            // The callback completes the future later, so the cache check below must not also run.
            return
        }

        val cache = WeatherManager.getCache()
        val record = cache.getRecord(request, false)
        // An updated record means no download is needed, so the work reports success without
        // loading.
        if (record != null && record.isUpdated()) {
            completer.set(Result.success())
            return
        }
        loadWeather(locationId, requestId, clientItem)
    }

    private fun loadWeather(locationId: String, requestId: String, clientItem: String) {
            val request = Host.model.locationManager.createWeatherRequest(locationId, requestId)
            Log2.i("WeatherDownloadWorker.loadWeather(), requestId=${requestId}, locationId=${request.locationId}, clientItem=${clientItem}")
            // If a load for the same location, request and provider is already in progress, this
            // run counts as success rather than starting a second load.
            if (WeatherManager.isLoading(locationId, requestId, request.providerId)) {
                completer.set(Result.success())
                return
            }
            request.background = !Host.applicationBackgroundMonitor.isForeground()
            // "_w" suffix tags requests made by this worker
            request.clientItem = clientItem + "_w"
            val cache = WeatherManager.getCache()
            val record = cache.getRecord(request, false)
            // The provider comes from the request, or from the cached record when the request has
            // none; it may still be null.
            var providerId = request.providerId
            if (providerId == null && record != null) {
                providerId = record.providerId
            }
            // When this provider is limited in the background, the ongoing notification controller
            // is starting and the screen is off, the download is delayed by the remotely
            // configured number of milliseconds.
            if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
                val controller = Host.ongoingNotificationController
                if (controller != null && controller.isStarting && !DeviceUtils.isScreenOn(applicationContext)) {
                    request.downloadDelay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                }
            }
            val task = WeatherLoadTask(request)
            // Stored before start so that onStopped can cancel it.
            loadTask = task
            task.name = task.name + ", from WeatherJobService"
            task.onFinishSignal.add(TaskFinishListener(task, this))
            task.start()
    }

    /**
     * Fires once, because it removes itself on the first event; a cancelled task leaves the result
     * to be set elsewhere.
     */
    class TaskFinishListener(
        private val task: WeatherLoadTask,
        private val worker: WeatherDownloadWorker) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            task.onFinishSignal.remove(this)
            if (task.isCancelled) return
            worker.waitForSaveVacant(task)
        }
    }

    /**
     * The result is set only inside the whenVacant callback: a cancelled task cancels the future,
     * a task with an error yields failure, and anything else yields success.
     */
    private fun waitForSaveVacant(task: Task2) {
        YoModel.saveWatcher.whenVacant {
            if(task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            completer.set(Result.success())
        }
    }

    /**
     * The cancel is posted through Clock instead of running inline; only a task that is still
     * running is cancelled, and loadTask is cleared either way.
     */
    override fun onStopped() {
        Clock.getInstance().post {
            val task = loadTask
            if (task == null) return@post
            if (task.isRunning) {
                task.cancel()
            }
            loadTask = null
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The completer is saved before loading starts, because every later step completes the
        // future through it.
        return CallbackToFutureAdapter.getFuture  { completer ->
            this.completer = completer
            Host.startLoading(LoadFromInputTask(this))
        }
    }

    companion object {

        /**
         * Schedules a periodic weather download for the location and request.
         */
        fun enqueueWork(
            resolvedId: String,
            requestId: String,
            clientItem: String,
        ) {
            // The id must be resolved: it must still be non-empty after stripGn, and it must not
            // begin with "#", so the "#home" alias is rejected here.
            require(LocationId.stripGn(resolvedId) != "") {"locationId is an empty string"}
            require(!resolvedId.startsWith("#"))
            val workManager = WorkManager.getInstance(Host.context)

            val dataBuilder: Data.Builder = Data.Builder()
                .putString("locationId", resolvedId)
                .putString("requestId", requestId)
            dataBuilder.putString("clientItem", clientItem)
            val data = dataBuilder.build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The remote value is in minutes, so 30 becomes 30 × 60 × 1000 = 1,800,000 ms;
            // WorkManager raises periodic intervals below its 15-minute minimum.
            val intervalMillis = YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60 * 1_000
            val name = buildUniqueName(resolvedId, requestId)
            // The shared "weather_download" tag lets the controller list all these works, and the
            // name tag marks the single location and request.
            val request = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java,
                intervalMillis, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .addTag("weather_download")
                    .addTag(name)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            // KEEP leaves an existing work with the same name untouched, so repeated scheduling
            // does not reset its period; nothing is enqueued unless work is enabled in the build
            // info.
            if (AppBuildInfo.workEnabled) {
                workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
            }
        }

        /**
         * For example, resolvedId "123" and requestId "current" give
         * "weather_download:123/current".
         */
        fun buildUniqueName(resolvedId: String, requestId: String): String {
            return "weather_download" + ":" + resolvedId + "/" + requestId
        }
    }
}
