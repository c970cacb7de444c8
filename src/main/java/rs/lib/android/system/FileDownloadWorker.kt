/*
 * A WorkManager worker that downloads one URL into a directory. createRequest builds a request
 * that carries "url" and "dirPath" as input data. When the work runs, startWork wraps
 * startDownload in a future; startDownload builds and starts a DownloadParams task and attaches a
 * DownloadFinishListener. The listener completes the future as cancelled, failure or success,
 * based on the task's state. onStopped posts a cancellation to the ActivityProvider handler, which
 * stops the task if one was started and is still running.
 */
package rs.lib.android.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.ActivityProvider
import app.log3.AppLog
import androidx.work.NetworkType
import java.io.File
import java.util.concurrent.TimeUnit
import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class FileDownloadWorker(context: Context, params: WorkerParameters) :
    ListenableWorker(context, params) {

    /**
     * Set in startDownload; read by the finish listener and by cancelDownloadTask.
     */
    private lateinit var downloadTask: DownloadParams

    override fun onStopped() {
        AppLog.info("FileDownloadWorker.onStopped(), future, url=" + inputData.getString("url"))
        // The cancellation runs on that handler, not on the thread that calls onStopped.
        ActivityProvider.getHandler().post { cancelDownloadTask() }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        AppLog.info("FileDownloadWorker.startWork(), url=" + inputData.getString("url"))
        // The future stays pending until DownloadFinishListener calls the completer.
        val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            startDownload(completer)
        }
        return future;
    }

    companion object {
        fun createRequest(url: String, dir: File): androidx.work.OneTimeWorkRequest.Builder {
            val data = Data.Builder()
                .putString("url", url)
                .putString("dirPath", dir.absolutePath)
                .build()
            // The work waits for a connected network.
            val constraints = androidx.work.Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Retries back off linearly, starting at one hour.
            return androidx.work.OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                // constraints
                .setConstraints(constraints)
                // data
                .setInputData(data)
                .setBackoffCriteria(androidx.work.BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        }
    }


    private fun startDownload(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
        // A missing url or dirPath throws IllegalArgumentException inside the future's resolver,
        // and no task is created.
        val url = inputData.getString("url") ?: throw IllegalArgumentException("URL is null")
        AppLog.info("FileDownloadWorker.startWork(), future, url=$url")
        val dirPath = inputData.getString("dirPath") ?: throw IllegalArgumentException("DIR_PATH is null")
        val dir = FsFile(dirPath)
        val task = DownloadParams(url, dir)
        // Storing the task before starting it lets onStopped cancel it and lets the listener read
        // its state.
        downloadTask = task

        task.onFinishCallback = DownloadFinishListener(this, completer)
        task.start()
        // This is returned to CallbackToFutureAdapter as a label for the future, not as the work
        // result.
        return "File download"
    }

    private fun cancelDownloadTask() {
        // onStopped can come before startDownload has stored a task, so the lateinit field is
        // checked first.
        if (::downloadTask.isInitialized) {
            if (downloadTask.isRunning) downloadTask.cancel()
        }
    }


    class DownloadFinishListener(
        private val worker: FileDownloadWorker,
        private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    ) : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = worker.downloadTask
            // Cancellation is checked before error, so a cancelled task always completes as
            // cancelled.
            if (task.isCancelled) {
                completer.setCancelled()
                return
            }
            // Any error ends the work with Result.failure; nothing here asks for a retry.
            if (task.error != null) {
                completer.set(ListenableWorker.Result.failure())
            } else {
                completer.set(ListenableWorker.Result.success())
            }
        }
    }

}
