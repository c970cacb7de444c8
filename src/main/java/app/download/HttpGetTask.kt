/*
 * Downloads a URL with OkHttp and passes each successful response to a subclass's parseResponse.
 * load checks the Clock thread, records the attempt with DownloadRateLimiter and fails early if
 * internet access is locked. It then builds and enqueues the request, and the OkHttp callbacks
 * post every outcome back to the Clock thread. A NoOpTask child is added in doInit; it is marked
 * done on success and receives byte progress from a network interceptor that wraps each response
 * body. Start and retry both go through load, and doCancel aborts the stored Call.
 */
package app.download

import app.telemetry.CrashReporting
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.NoOpTask
import java.io.IOException

abstract class HttpGetTask(url: String) : BytesTask(url) {
    /**
     * Child added in doInit. The success path calls its done(), and ProgressSource feeds its
     * progress().
     */
    private val task = NoOpTask()
    /**
     * Holds the last enqueued call so doCancel can abort it; each load replaces it.
     */
    private var call: Call? = null
    private val client: OkHttpClient

    /**
     * Called on OkHttp's callback thread after responseHeaders and contentType are set; the body
     * must be read here because use closes the response afterwards.
     */
    protected abstract fun parseResponse(response: Response)

    init {
        client = OkHttpUtil.createClient().apply {
            // Wraps each response body so that download progress is reported to the task
            addNetworkInterceptor(Interceptor { chain: Interceptor.Chain ->
                val originalResponse = chain.proceed(chain.request())
                val body = originalResponse.body
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(this@HttpGetTask, checkNotNull(body)))
                    .build()
            })
        }.build()
    }

    private fun load(manual: Boolean) {
        Clock.thread().checkThread()

        DownloadRateLimiter.recordDownload(url, error2, name, manual)

        // The attempt is already recorded when this check fails the task, before any request is
        // built.
        if (VehicleController.isInternetAccessLocked) {
            val error = RsError("internetAccessLocked", "Update error")
            error.internalDetails = "InternetAccessLocked"
            errorFinish(error)
            return
        }
        val request: Request
        // Request.Builder.url and addHeader throw IllegalArgumentException for a malformed URL or
        // header; that is reported to crash reporting and turned into a task error.
        try {
            val rqBuilder = Request.Builder().url(this.url)
            for ((key, value) in headers) {
                rqBuilder.addHeader(key, value)
            }
            request = rqBuilder.build()
        } catch (iae: IllegalArgumentException) {
            CrashReporting.setStringKey("url", url)
            CrashReporting.recordException(iae)
            errorFinish(RsError(iae, iae.message))
            return
        }
        val call = client.newCall(request)
        this.call = call

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls this on its own thread, so handling moves to the Clock thread; a
                // cancelled call also arrives here as an IOException.
                Clock.thread().post({ reportError(e) })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit, including the early return for a status
                // outside 200..299.
                response.use {
                    if (!response.isSuccessful) {
                        val error = HttpError(response.code, Strings.localize("Update error"), response.message)
                        Clock.thread().post({ errorFinish(error) })
                        return
                    }

                    // LinkedHashMap keeps header order, but a repeated header name keeps only its
                    // last value.
                    val headerMap = LinkedHashMap<String, String>()
                    for (entry in response.headers) {
                        headerMap[entry.first] = entry.second
                    }
                    responseHeaders = headerMap
                    contentType = response.body?.contentType()?.toString()

                    parseResponse(response)
                    // Completion is posted to the Clock thread and skipped if the task was
                    // cancelled meanwhile.
                    Clock.thread().post {
                        if (!isCancelled) {
                            task.done()
                        }
                    }
                }
            }
        })
    }

    /**
     * A cancelled task reports nothing. Otherwise the error id is noConnection when NetworkMonitor
     * reports no connection, or loadError if it does not.
     */
    private fun reportError(e: IOException) {
        if (isCancelled) {
            return
        }
        if (!NetworkMonitor.instance.isConnected()) {
            errorFinish(RsError("noConnection", Strings.localize("No connection"), e.message))
            return
        }

        errorFinish(RsError("loadError", Strings.localize("Update error"), e.message))
    }

    override fun doCancel() {
        Clock.thread().checkThread()
        call?.cancel()
    }

    override fun doInit() {
        super.doInit()
        add(task)
    }

    override fun doRetry(manual: Boolean) {
        Log2.info("AndroidHttpGetDataTask.doRetry(), url=$url")
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }

    /**
     * Wraps the network response body so reads go through ProgressSource, while type and length
     * pass through unchanged.
     */
    private class ProgressResponseBody(private val host: HttpGetTask, private val responseBody: ResponseBody) : ResponseBody() {

        /**
         * Lazy, so the source is wrapped once and every source() call returns the same buffered
         * stream.
         */
        private val bufferedSource by lazy {
            wrapSource(responseBody.source()).buffer()
        }

        override fun contentType(): MediaType? = responseBody.contentType()

        override fun contentLength(): Long = responseBody.contentLength()

        override fun source(): BufferedSource = bufferedSource

        private fun wrapSource(source: Source): Source {
            return ProgressSource(source)
        }

        // Counts the bytes read and posts the progress to the main thread
        private inner class ProgressSource internal constructor(delegate: Source) : ForwardingSource(delegate) {
            var bytesRead: Int = 0

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val retLength = super.read(sink, byteCount)
                // -1 marks end of stream and adds nothing. For example, reads of 8192 and 1808
                // bytes on a 10000-byte body post 8192/10000 and then 10000/10000.
                if (retLength != -1L) {
                    bytesRead += retLength.toInt()
                }
                // contentLength is -1 when the length is unknown, so progress is then reported
                // against -1.
                val totalBytes = responseBody.contentLength().toInt()

                // Posted on every read, including the final end-of-stream read, which repeats the
                // last count.
                Clock.thread().post({
                    Log2.info("main-progress $bytesRead/$totalBytes")
                    host.task.progress(bytesRead, totalBytes)
                })
                return retLength
            }
        }
    }
}
