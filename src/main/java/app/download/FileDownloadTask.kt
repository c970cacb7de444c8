/*
 * Downloads a URL into a directory on a coroutine scope bound to the main thread, switching to the
 * IO dispatcher for file work and the network call. doStart and doRetry each create a fresh scope
 * and call startDownload, and doRetry and doFinish first cancel any earlier scope. The response
 * body is streamed into a sibling file with a .download suffix, and progress is reported on the
 * main thread after each chunk. When the copy completes, the temp file is renamed to the final
 * name before done() is called. Any exception thrown in the coroutine reaches the exception
 * handler, which ends the task through errorFinish.
 */
package app.download

import android.net.Uri
import i18n.Strings
import app.core.DebugFlags
import app.core.Log2
import app.telemetry.Analytics
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.lib.mp.RsError
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.TaskEvent
import java.io.File
import java.io.IOException
import java.util.HashMap

class FileDownloadTask(url: String, destinationPath: String) : FileDownloadTask2(url, destinationPath) {
    private var job: Job? = null
    /**
     * Null until doStart or doRetry runs; cancelScope resets it and job back to null.
     */
    private var scope: CoroutineScope? = null
    private var request: Request? = null

    /**
     * Cancelling the scope cancels the launched download coroutine; it does nothing when no scope
     * exists.
     */
    private fun cancelScope() {
        if (scope != null) {
            scope!!.cancel()
            job = null
            scope = null
        }
    }

    override fun doFinish(e: TaskEvent) {
        cancelScope()
    }

    override fun doRetry(manual: Boolean) {
        // Clears the previous error and cancels the earlier coroutine before a new scope and
        // download start.
        error = null
        cancelScope()
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    override fun doStart() {
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    private fun reportSuccess() {
        val resultFile = checkNotNull(this.resultFile)
        Log2.info("HttpDownload", "Download success, file path=" + resultFile.getPath() + ", exists=" + resultFile.exists())
        done()
    }

    private fun startDownload(manual: Boolean) {
        // When internet access is locked, the task fails at once, before any directory or file is
        // touched.
        if (VehicleController.isInternetAccessLocked) {
            val error = RsError("internetAccessLocked", Strings.translate("Update error"))
            error.addDetails("InternetLock activated")
            errorFinish(error)
            return
        }
        // Any failure inside the download coroutine ends the task with an error
        val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            // Uses noConnection when the network monitor reports no connection and loadError
            // otherwise, and adds the URL as a detail.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                val uri = url
                Log2.info("HttpDownload", "onDownloadError(), error=" + exception + ", uri=" + uri)
                var message = Strings.translate("Network error")
                val errorName: String
                if (!NetworkMonitor.instance.isConnected()) {
                    message = Strings.translate("No connection")
                    errorName = "noConnection"
                } else {
                    errorName = "loadError"
                }
                val errorReport = RsError(errorName, error, message)
                errorReport.addDetails("url=" + url)
                errorFinish(errorReport)
            }
        }
        job = scope?.launch(exceptionHandler) {
            val destinationDir = File(destinationPath)
            var destinationFile: File? = null
            var tempFile: File? = null
            withContext(Dispatchers.IO) {
                // The file name is the URL's last path segment, so .../maps/a.zip gives a.zip; a
                // URL without one fails the check, and that failure goes to the exception handler.
                destinationDir.mkdirs()
                val uri = Uri.parse(url)
                val fileName = uri.getLastPathSegment()
                checkNotNull(fileName)
                destinationFile = File(destinationDir, fileName)
                // The file is downloaded under a temporary name and renamed when complete
                tempFile = File(destinationDir, destinationFile!!.name + ".download")
                // A partial file left by an earlier attempt is deleted so that writing starts from
                // empty.
                if (tempFile!!.exists()) {
                    tempFile!!.delete()
                }
            }
            val params = HashMap<String, String>()
            params["name"] = destinationFile!!.name
            Analytics.instance.logEvent("download_file", params)
            Log2.info("HttpDownload", "download_file, path=" + destinationFile!!.path)
            DownloadRateLimiter.recordDownload(url, constructionStack, name, manual)
            val builder: Request.Builder = Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
            // Manual downloads are marked with an extra request header.
            if (manual) {
                builder.addHeader("manual", "true")
            }
            val request = builder.build()
            this@FileDownloadTask.request = request
            withContext(Dispatchers.IO) {
                Log2.info("HttpDownload", "performing request " + url)
                val response = HttpClientHolder.client.newCall(request).execute()
                Log2.info("HttpDownload", "performing response=" + response + " " + url)
                // A non-success status closes the response and throws, and the exception handler
                // turns that into an error finish.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code ${response.code}")
                }
                // A missing body leaves the IO block without writing anything.
                val body = response.body ?: return@withContext
                val contentLength = body.contentLength()
                val source = body.source()
                val sink = tempFile!!.sink().buffer()
                try {
                    var totalBytes = 0L
                    val buffer = sink.buffer
                    // Each read moves up to 8192 bytes straight into the sink's buffer, and
                    // emitCompleteSegments then writes the full segments to the file.
                    var bytesRead = source.read(buffer, 8192L)
                    while (bytesRead != -1L) {
                        sink.emitCompleteSegments()
                        totalBytes += bytesRead
                        // Progress is a percentage of the declared length, capped at 100; for
                        // example, 4096 of 16384 bytes gives 25.
                        val progressPart = (100 * totalBytes / contentLength).toInt().coerceAtMost(100)
                        // The progress callback runs on the main thread, and the IO loop suspends
                        // for it after each chunk.
                        withContext(Dispatchers.Main) {
                            if (DebugFlags.isDebug) {
                                Log2.info("HttpDownload", "downloadProgress: $progressPart of 100 for $url")
                            }
                            progress(progressPart, 100)
                        }
                        bytesRead = source.read(buffer, 8192L)
                    }
                    sink.flush()
                } finally {
                    sink.close()
                    source.close()
                    response.close()
                }
            }
            Log2.info("HttpDownload", "onDownloadComplete(), uri=" + url)
            // A task cancelled during the transfer stops here and leaves the temp file under its
            // temporary name.
            if (isCancelled()) {
                return@launch
            }
            val renamed = tempFile!!.renameTo(destinationFile!!)
            // resultFile is set before the rename result is checked, so it points at the final
            // path even when renaming fails.
            resultFile = FsFile(destinationFile!!.absolutePath)
            if (renamed) {
                reportSuccess()
                return@launch
            } else {
                Log2.info("HttpDownload", "downloadFile: ERROR renaming " + tempFile!!.absolutePath + " to " + destinationFile!!.absolutePath)
                errorFinish(RsError("error", Strings.translate("Error"), "Error saving download file"))
            }
        }
    }

    companion object {
    }
}
