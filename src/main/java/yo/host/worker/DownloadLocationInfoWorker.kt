/*
 * Downloads server location info for a resolved location id inside a WorkManager job. startWork
 * stores its Completer and asks Host.startLoading to call startDownload, which builds a
 * ServerLocationInfoRequest marked background when the app is not in the foreground and starts a
 * LocationInfoDownloadTask. A one-shot finish listener hands the finished task to
 * notifyTaskFinished, which waits for the model save watcher to be vacant and then resolves the
 * future. onStopped cancels the task on the main thread, and the companion enqueues the work under
 * the resolved id.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.flags.AppBuildInfo
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import app.core.Action
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.startup.Host
import v4.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * If offline then AndroidX WorkManager will reschedule as soon as network is back on.
 */
class DownloadLocationInfoWorker(context: Context, private val params: WorkerParameters): ListenableWorker(context, params) {
    /**
     * Assigned in startWork before startDownload runs and read by notifyTaskFinished to resolve
     * the future.
     */
    lateinit var completer: Completer<Result>
    /**
     * Kept so that onStopped can cancel the download; onStopped also clears it.
     */
    var locationTask: Task2? = null

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.debug("DownloadGeoLocationInfoWorker.startWork()")
            this@DownloadLocationInfoWorker.completer = completer
            Host.startLoading(Action {
                startDownload()
            })
        }
    }

    fun startDownload() {

        val inputData = params.inputData
        // Both input keys are required; checkNotNull throws IllegalStateException when either is
        // missing, with the message "clientItem missing" for the second.
        val resolvedId = checkNotNull(inputData.getString("resolvedId"))
        val clientItem = checkNotNull(inputData.getString("clientItem")) { "clientItem missing" }
        val request = ServerLocationInfoRequest(resolvedId)
        request.isBackground = !Host.applicationBackgroundMonitor.isForeground()
        // The suffix is appended to the caller's value, so "abc" is sent as "abc_w".
        request.clientItem = clientItem + "_w"
        val task = LocationInfoDownloadTask(request)
        locationTask = task
        task.name += ", from DownloadLocationInfoWorker"

        // The listener removes itself so it runs once; a cancelled task returns before
        // notifyTaskFinished and sets no result here.
        task.onFinishSignal.addListener(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                Log2.info("DownloadLocationInfoWorker.onFinish(), request=" + task.request)
                if (task.error != null) {
                    Log2.info("error=" + task.error)
                }
                task.onFinishSignal.removeListener(this)
                if (task.isCancelled) return

                notifyTaskFinished(task)
            }
        });

        Logger.debug("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.request)
        task.start()
    }

    companion object LocationInfoWorkerCompanion {

        /**
         * The unique work name is the resolved id itself, and KEEP leaves an existing pending or
         * running job for that id in place and drops the new request.
         */
        fun enqueueDownload(resolvedId: String, clientItem: String) {
            Logger.debug("download(), resolvedId=" + resolvedId)
            val workManager = WorkManager.getInstance(Host.context)
            val inputData = Data.Builder()
                .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            // Work is enqueued only when AppBuildInfo.debug is true; otherwise the built request
            // is not submitted.
            if (AppBuildInfo.debug) {
                workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, request)
            }
        }
    }

    override fun onStopped() {
        Logger.debug("DownloadLocationInfoWorker.onStopped()")
        // The cancel is posted to the main-thread clock, and the reference is cleared whether or
        // not the task was still running.
        Clock.mainThreadInstance().post {
            locationTask?.let {
                if (it.isRunning) it.cancel()
                locationTask = null
            }
        }
    }

    /**
     * After the save watcher becomes vacant, a cancelled task sets the future cancelled, an error
     * yields Result.failure(), and anything else yields Result.success().
     */
    private fun notifyTaskFinished(task: Task2) {

        Logger.debug("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        YoModel.saveWatcher.whenVacant {
            Logger.debug("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            Logger.debug("DownloadLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }
}
