/*
 * Runs a WorkManager job that resolves location info for a latitude and longitude passed as input
 * data, then refreshes cached home weather when needed. startWork stores its Completer and asks
 * Host.startLoading to call startGeoJob, which builds an outer CompositeTask around a
 * LocationInfoDownloadTask. When that download succeeds, its finish callback adds a weather
 * CompositeTask of NoOpTask waiters from findWeatherTask to the outer one. When the outer
 * composite finishes, notifyTaskFinished waits for the model save watcher to become vacant before
 * resolving the future. onStopped cancels the outer composite on the main thread, and the
 * companion enqueues, cancels and queries the job under one unique work name.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import app.core.Action
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.startup.Host
import v4.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import app.telemetry.CrashReporting

/**
 * If offline then AndroidX WorkManager will reschedule as soon as network is back on.
 */
class DownloadGeoLocationInfoWorker(context: Context, private val params: WorkerParameters): ListenableWorker(context, params) {
    /**
     * Assigned in startWork before startGeoJob can run; notifyTaskFinished reads it, so a finish
     * that reached it before assignment would throw.
     */
    lateinit var completer: Completer<Result>
    /**
     * Kept so that onStopped can cancel the running work; onStopped also clears it.
     */
    var compositeTask: CompositeTask? = null

    /**
     * The returned future stays pending until notifyTaskFinished calls set or setCancelled on the
     * completer.
     */
    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.debug("DownloadGeoLocationInfoWorker.startWork()")
            this@DownloadGeoLocationInfoWorker.completer = completer
            Host.startLoading(Action {
                startGeoJob()
            })
        }
    }

    fun startGeoJob() {

        // A worker stopped while the host was still loading starts no tasks.
        if (isStopped) {
            Log2.info("onHostReady(), worker already stopped, skipped")
            return
        }

        val inputData = params.inputData
        // NaN is the default for a missing key; altitude and accuracy may stay NaN and are passed
        // to locationInfoKnown unchanged.
        val lat = inputData.getDouble("latitude", Double.NaN)
        val lon = inputData.getDouble("longitude", Double.NaN)
        val altitude = inputData.getDouble("altitude", Double.NaN)
        val accuracy = inputData.getFloat("accuracy", Float.NaN)
        val clientItem = inputData.getString("clientItem")

        // Missing coordinates throw inside the Host.startLoading action rather than setting a
        // failure result.
        if (lat.isNaN() == true || lon.isNaN() == true) {
            throw RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon)
        }

        val host = Host
        val model = host.model
        val locationManager = model.locationManager
        // The request carries Float coordinates, while locationInfoKnown later gets the original
        // Double values.
        val request = ServerLocationInfoRequest(lat.toFloat(), lon.toFloat())
        request.isBackground = !host.applicationBackgroundMonitor.isForeground()
        request.clientItem = clientItem
        // A missing clientItem is reported but not fatal, and the request goes out with a null
        // clientItem.
        if (clientItem == null) {
            CrashReporting.instance.report(IllegalStateException("clientItem missing"))
        }
        val task = LocationInfoDownloadTask(request)

        val compositeTask = CompositeTask()
        this.compositeTask = compositeTask
        // The outer composite passes itself to notifyTaskFinished, so its cancelled and error
        // state decide the work result.
        compositeTask.setOnFinishCallbackFun {
            notifyTaskFinished(compositeTask)
        }
        compositeTask.add(task)

        task.name += ", from DownloadGeoLocationInfoWorker"

        // Weather tasks are added only after a successful, uncancelled download; otherwise the
        // composite holds just the location task.
        task.onFinishCallback = Task2.OnFinishCallback {
            Logger.debug("DownloadGeoLocationInfoWorker.onFinish(), request=" + task.request + ", isSuccess=" + task.isSuccess)
            if (task.error != null) {
                Logger.debug("error=" + task.error)
            }
            if (!task.isCancelled) {
                if (task.isSuccess) {
                    // A successful task is expected to carry info; checkNotNull throws if it does
                    // not.
                    val info = checkNotNull(task.info)
                    locationManager.geoLocationMonitor.locationInfoKnown(lat, lon, altitude, accuracy, info)

                    // download weather

                    val weatherTask = CompositeTask()
                    weatherTask.name = "geojob.compositeTask.weather"
                    val controller = host.weatherDownloadWorksController
                    Logger.debug("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=" + controller.hasHomeWork)
                    // Waiters are added only for the weather kinds the controller has work for;
                    // with neither, the weather composite is empty.
                    if (controller.hasHomeWork) {
                        weatherTask.add(findWeatherTask("current"))
                    }
                    if (controller.hasForecastWork) {
                        weatherTask.add(findWeatherTask("forecast"))
                    }

                    // Added from inside the location task's finish callback, while the outer
                    // composite is already running.
                    compositeTask.add(weatherTask)
                }
            }
        }

        Logger.debug("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    /**
     * The cancel is posted to the main-thread clock rather than run on the calling thread, and the
     * reference is cleared whether or not the task was still running.
     */
    override fun onStopped() {
        Logger.debug("DownloadGeoLocationInfoWorker.onStopped()")
        Clock.mainThreadInstance().post {
            compositeTask?.let {
                if (it.isRunning) it.cancel()
                compositeTask = null
            }
        }
    }

    /**
     * Results wait until the save watcher is vacant. Cancellation takes precedence over error, and
     * error over success, so a failed location download yields Result.failure().
     */
    private fun notifyTaskFinished(task: Task2) {

        Logger.debug("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        YoModel.saveWatcher.whenVacant {
            Logger.debug("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            Logger.debug("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    /**
     * Returns a NoOpTask started at once that acts as a latch. It finishes when a cached record is
     * already updated, when a matching load is in progress, or when a newly started
     * WeatherLoadTask finishes. Only the waiter joins the composite, not the load task.
     */
    private fun findWeatherTask(request: String): NoOpTask {
        val waiter = NoOpTask()
        waiter.start()
        val host = Host
        val model = host.model
        val locationManager = model.locationManager
        locationManager.findBestTransientWeatherRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(weatherRecord: WeatherCacheRecord?) {
                if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                    Logger.debug("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=" + request + ", record: " + (if (weatherRecord != null) "updated=" + weatherRecord.isUpdated() + ", location=" + weatherRecord.locationId else "null"))
                }
                // A null record or a record that is not updated triggers a load for "#home" with
                // this request kind.
                if (weatherRecord == null || !weatherRecord.isUpdated()) {
                    Logger.debug("request=" + request + ", good weather record not found, instantly update weather")
                    val weatherRequest = locationManager.createWeatherRequest("#home", request)
                    weatherRequest.background = true
                    weatherRequest.clientItem = "geoJob_s"
                    // If a load for the same location, kind and provider is already running, the
                    // waiter finishes at once without waiting for that load.
                    if (WeatherManager.isLoading("#home", request, weatherRequest.providerId)) {
                        waiter.done()
                        return
                    }
                    val task = WeatherLoadTask(weatherRequest)
                    task.name += ", from DownloadGeoLocationInfoWorker"
                    task.onFinishSignal.addListener(object : ObjectEventListener<TaskEvent> {
                        override fun onEvent(value: TaskEvent) {
                            Logger.debug("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + task.request)
                            if (task.error != null) {
                                Logger.debug("error=" + task.error)
                            }
                            // The listener removes itself so it fires once; the isFinished check
                            // skips done on a waiter that has already finished.
                            task.onFinishSignal.removeListener(this)
                            if (!waiter.isFinished) {
                                waiter.done()
                            }
                        }
                    })
                    task.start()
                    return
                }
                // An updated record needs no load, so the waiter completes unless it was
                // cancelled.
                if (waiter.isCancelled) return
                waiter.done()
            }
        })
        return waiter
    }

    companion object GeoInfoWorkerCompanion {
        private const val ID_DOWNLOAD_LOCATION_INFO = "download-geo-location-info"

        /**
         * With REPLACE, a new enqueue supersedes any pending or running job under the same name,
         * so only the latest coordinates are processed. The CONNECTED constraint holds the job
         * until a network is available.
         */
        fun enqueueDownload(lat: Double, lon: Double, altitude:Double, accuracy: Float, clientItem: String?) {
            Log2.info("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(Host.context)
            val inputData = Data.Builder()
                    .putDouble("latitude", lat)
                    .putDouble("longitude", lon)
                    .putDouble("altitude", altitude)
                    .putFloat("accuracy", accuracy)
                    .putString("clientItem", clientItem)
                    .build()
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val request = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            workManager.enqueueUniqueWork(ID_DOWNLOAD_LOCATION_INFO, ExistingWorkPolicy.REPLACE, request)
        }

        fun cancelDownload() {
            val workManager = WorkManager.getInstance(Host.context)
            workManager.cancelUniqueWork(ID_DOWNLOAD_LOCATION_INFO)
        }

        /**
         * future.get() blocks the calling thread. Only the first WorkInfo is checked, and it
         * counts as active when ENQUEUED or RUNNING. An empty list, or an ExecutionException or
         * InterruptedException, yields false, and the exception is reported.
         */
        val isDownloadActive: Boolean
            get() {
                val workManager = WorkManager.getInstance(Host.context)
                val future = workManager.getWorkInfosForUniqueWork(ID_DOWNLOAD_LOCATION_INFO)
                try {
                    val workInfos = future.get()
                    if (workInfos.size == 0) {
                        return false
                    }
                    val state = workInfos[0].state
                    return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                } catch (e: java.util.concurrent.ExecutionException) {
                    CrashReporting.instance.report(e)
                } catch (e: java.lang.InterruptedException) {
                    CrashReporting.instance.report(e)
                }
                return false
            }
    }
}
