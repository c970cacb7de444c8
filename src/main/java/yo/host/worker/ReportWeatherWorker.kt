/*
 * Schedules and performs a one-time upload of a weather observation through WorkManager. enqueue
 * turns WeatherWorkData into input data and enqueues it as unique work named TAG1, replacing any
 * pending request, but only when AppBuildInfo.debug is set; cancel removes work by the same tag.
 * startWork wraps two nested Host.startLoading actions in a future, drops observations older than
 * their hold time, and otherwise calls sendData, which filters and formats the input into string
 * params, adds YoServer params and the client id, and sends a ServerRequest. startWork stores the
 * completer in resultCompleter, and sendData and its listener finish the future through it.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.flags.AppBuildInfo
import app.time.TimeUtils
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import app.core.DebugFlags
import app.core.Action
import rs.lib.mp.task.Task2
import app.startup.Host
import app.download.ChangeNotifier
import server.ServerRequest
import v4.Logger
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer

/**
 * Sends user weather report to a server
 */
class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {

    companion object {
        private const val TAG = "ReportWeatherWorker"
        /**
         * Serves as the unique work name in enqueue and as the tag that cancel clears.
         */
        const val TAG1 = "SendWeatherWorker"

        fun cancel(context: Context) {
            Logger.info(TAG, "cancel")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelAllWorkByTag(TAG1)
        }

        fun enqueue(context: Context, data: WeatherWorkData) {
            Logger.info(TAG, "enqueue")
            DebugFlags

            val workManager = WorkManager.getInstance(context)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = data.toWorkData()

            // Waits one second and needs a connected network; each Result.retry is rescheduled
            // with exponential backoff starting at five minutes.
            val request = OneTimeWorkRequestBuilder<ReportWeatherWorker>()
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()

            // Only debug builds enqueue anything; REPLACE makes a newer report supersede one still
            // pending.
            if (AppBuildInfo.debug) {
                workManager.enqueueUniqueWork(TAG1, ExistingWorkPolicy.REPLACE, request)
            }
        }
    }

    private var job: ServerRequest.Handle? = null
    private lateinit var resultCompleter: CallbackToFutureAdapter.Completer<Result>

    /**
     * lat and lon must be Double and utc_observed must be Long, or the cast throws; null from a
     * formatter becomes an empty string, and any value type not listed throws
     * IllegalArgumentException.
     */
    private fun formatValue(key: String, value: Any): String {
        if (key == "lat") {
            return LocationManager.formatLatitudeOrNull(value as Double) ?: ""
        }
        if (key == "lon") {
            return LocationManager.formatLongitudeOrNull(value as Double) ?: ""
        }
        if (key == "utc_observed") {
            return "${TimeUtils.formatGmt(value as Long)}Z"
        }
        if (value is Double) {
            return LocationManager.formatEarthCoordinateOrNull(value) ?: ""
        }
        if (value is Int) {
            return "$value"
        }
        if (value is Float) {
            return "$value"
        }
        if (value is String) {
            return value
        }
        throw IllegalArgumentException("Unexpected parameter $key")
    }

    private fun sendData(data: Data) {
        Logger.info(TAG, "send: gmt=${TimeUtils.formatGmt(WeatherWorkData.fromData(data).utcObserved)}")
        // Copies the map so entries can be removed: nulls, NaN floats and doubles, and holdFor,
        // which startWork uses only for the age check and which is not sent.
        var map = data.keyValueMap.toMutableMap()
        val it = map.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            var remove = entry.value == null
            val value = entry.value
            if (value is Float && value.isNaN()) {
                remove = true
            }
            if (value is Double && value.isNaN()) {
                remove = true
            }
            val key = entry.key
            if (key == "holdFor") {
                remove = true
            }
            if (remove) {
                it.remove()
            }
        }
        // Any input key that also appears in YoServer.params is overwritten by the server value,
        // and cid is set last.
        val params = map.map { it.key to formatValue(it.key, it.value) }.toMap().toMutableMap()

        YoServer.params.names().forEach {
            params[it] = YoServer.params.get(it) ?: "null"
        }
        params["cid"] = YoServer.clientId

        // While ChangeNotifier is enabled the work fails at once without sending, so WorkManager
        // does not retry it.
        if (ChangeNotifier.isEnabled()) {
            Logger.info(TAG, "send: InternetAccessLock")
            resultCompleter.set(Result.failure())
            return
        }
        val request = ServerRequest()
        request.setListener { success ->
            if (DebugFlags.debug) {
                Toast.makeText(applicationContext, "User weather send success=$success", Toast.LENGTH_LONG).show()
            }
            // A failed send returns retry, so the backoff set in enqueue applies.
            val result = if (success) Result.success() else Result.retry()
            resultCompleter.set(result)
        }
        job = request.send(params)
    }

    override fun startWork(): ListenableFuture<Result> {
        Logger.info(TAG, "startWork:")
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Host.startLoading(Action {
                // The completer is stored before the inner task runs, because sendData and its
                // listener complete through resultCompleter.
                resultCompleter = completer

                Host.startLoading(Action {
                    val data = WeatherWorkData.fromData(inputData)

                    val now = TimeUtils.now()

                    /*
                     * do not proceed if the data is too old.
                     */
                    val dt = now - data.utcObserved
                    // For example, with an observation 600000 ms old and holdForMillis of 300000,
                    // dt exceeds the hold time and the future is cancelled without sending.
                    if (dt > data.holdForMillis) {
                        Logger.info(TAG, "skipping work because data is too old - ${dt} ms")
                        completer.setCancelled()
                        return@Action
                    }
                    sendData(inputData)
                })
            })
        }

        // Runs on the WorkerExecutors executor; a cancelled future, whether from the age check or
        // from WorkManager stopping the work, cancels the server request handle if one was sent.
        future.addListener({
            if (future.isCancelled) {
                job?.cancel()
                job = null
            }
            if (future.isDone) {
                Logger.info(TAG, "done")
            }
        }, WorkerExecutors.getExecutor())
        return future
    }
}
