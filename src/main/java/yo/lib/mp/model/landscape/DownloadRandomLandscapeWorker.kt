/*
 * Loads a random landscape manifest through DownloadRandomLandscapeManifestTask, then turns each
 * download pair it lists into a separate FileDownloadWorker request. startWork creates the task,
 * sets its finish callback and starts it. The callback maps cancel, error and success onto the
 * worker's future, and only on success calls onManifestLoadDone to build and enqueue the file
 * requests. onStopped posts a cancel of the running task to the main thread, guarded by an
 * isInitialized check so a stop before startWork has assigned the task does nothing.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import app.telemetry.CrashReporting
import com.google.common.util.concurrent.ListenableFuture
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.file.DownloadRequest
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Assigned in startWork; reading it earlier throws, which is why onStopped checks
     * isInitialized first.
     */
    private lateinit var compositeTask: DownloadRandomLandscapeManifestTask

    private fun createFileDownloadRequest(downloadRequest: DownloadRequest): OneTimeWorkRequest {
        val builder = FileDownloadWorker.createRequest(downloadRequest.url, downloadRequest.dir.file)
        val linear = BackoffPolicy.LINEAR
        // The second setBackoffCriteria call replaces this one, so with verbose logging each file
        // retries after 10 seconds instead of 1 hour.
        builder.setBackoffCriteria(linear, 1L, TimeUnit.HOURS)
        if (DebugFlags.verboseLogging) {
            builder.setBackoffCriteria(linear, 10L, TimeUnit.SECONDS)
        }
        return builder.build() as OneTimeWorkRequest
    }

    /**
     * Called when the landscape manifest is loaded; enqueues a download request for each of its files.
     */
    internal fun onManifestLoadDone() {
        // Reached only from the success branch of the finish callback; checkNotNull throws
        // IllegalStateException if the task finished without an id or download pairs.
        val landscapeShortId = checkNotNull(compositeTask.landscapeShortId)
        val list = checkNotNull(compositeTask.downloadPairs)
        var fileRequestList = ArrayList<OneTimeWorkRequest>()
        for (downloadPair in list) {
            val request = createFileDownloadRequest(downloadPair)
            fileRequestList.add(request)
        }
        val context = ActivityProvider.context
        // Without featureFlagD the requests are built and logged but never enqueued; with it,
        // beginWith takes the whole list as the first step of one chain, so the files download in
        // parallel.
        if (AppBuildInfo.featureFlagD) {
            WorkManager.getInstance(context).beginWith(fileRequestList).enqueue()
        }
        Log2.logInfo("enqueue landscape file downloads, landscapeId=$landscapeShortId, requests.size=${fileRequestList.size}")
    }

    override fun onStopped() {
        Clock.mainThreadInstance().post {
            if (this::compositeTask.isInitialized) {
                if (compositeTask.isRunning) {
                    compositeTask.cancel()
                }
            }
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        // The string returned at the end of this block is only a debug label for the future.
        val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            Log2.logInfo("random-landscape DownloadRandomLandscapeWorker.startWork()")
            compositeTask = DownloadRandomLandscapeManifestTask()
            compositeTask.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    if (!compositeTask.isSuccess) {
                        val errorMessage = compositeTask.error
                        val cancelled = compositeTask.isCancelled
                        Log2.logInfo("random-landscape error=$errorMessage, cancelled=$cancelled")
                    }
                    // Cancel is checked before error, so a cancelled task that also holds an error
                    // ends as cancelled, not retry; an error gives retry, which reschedules using
                    // the 1-hour linear backoff from createRequestBuilder.
                    if (compositeTask.isCancelled) {
                        completer.setCancelled()
                    } else if (compositeTask.error != null) {
                        completer.set(ListenableWorker.Result.retry())
                    } else {
                        onManifestLoadDone()
                        completer.set(ListenableWorker.Result.success())
                    }
                }
            }
            // An exception thrown by start ends the work as failure, with no retry, and is sent to
            // crash reporting.
            try {
                compositeTask.start()
            } catch (e: Exception) {
                CrashReporting.recordException(e)
                completer.set(ListenableWorker.Result.failure())
            }
            "Random landscape download"
        }
        return future
    }

    companion object {
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val inputData = Data.Builder().build()
            // The work runs only with a connected network; input data is empty.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val builder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
            builder
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS)
            return builder
        }
    }
}
