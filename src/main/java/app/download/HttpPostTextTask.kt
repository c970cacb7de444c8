/*
 * Sends text as a POST body with OkHttp and stores the response body string in response. load runs
 * the same sequence as the GET task: thread check, download recording, internet-lock check,
 * request build, then enqueue. Callbacks post results to the Clock thread. Each response body is
 * wrapped in ProgressResponseBody bound to the NoOpTask child, and that child is marked done once
 * handleBody has stored the text.
 */
package app.download

import app.telemetry.CrashReporting
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.NoOpTask
import java.io.IOException

class HttpPostTextTask(url: String, text: String) : JsonPostTask(url, text) {
    /**
     * Child added in doInit; handleBody calls done() on it after storing the response.
     */
    private val task = NoOpTask()
    /**
     * Kept so doCancel can abort the in-flight request; each load replaces it.
     */
    private var call: Call? = null
    private val client: OkHttpClient

    init {
        client = OkHttpUtil.createClient().apply {
            addNetworkInterceptor(Interceptor { chain: Interceptor.Chain ->
                val originalResponse = chain.proceed(chain.request())
                val body = originalResponse.body
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(task, checkNotNull(body)))
                    .build()
            })
        }.build()
    }

    private fun load(manual: Boolean) {
        Clock.thread().checkThread()

        // A local copy, so the same URL is recorded, requested and sent to crash reporting.
        val url = this.url
        DownloadRateLimiter.recordDownload(url, error2, name, manual)

        if (VehicleController.isInternetAccessLocked) {
            val error = RsError("internetAccessLocked", "Update error")
            error.internalDetails = "InternetAccessLocked"
            errorFinish(error)
            return
        }
        val request: Request
        try {
            val rqBuilder = Request.Builder().url(url)
            for ((key, value) in headers) {
                rqBuilder.addHeader(key, value)
            }
            val t = text
            // If contentType2 does not parse as a media type, toMediaTypeOrNull yields null and
            // the body carries no media type.
            val requestBody = t.toRequestBody(this.contentType2.toMediaTypeOrNull())
            request = rqBuilder.post(requestBody).build()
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
                // Cancelling the call also arrives here; reportError drops it once isCancelled is
                // set.
                Clock.thread().post({ reportError(e) })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        val error = HttpError(response.code, Strings.localize("Update error"), response.message)
                        Clock.thread().post { errorFinish(error) }
                        return
                    }
                    // The body is read fully on the OkHttp thread while use keeps the response
                    // open, and only the string crosses to the Clock thread. A missing body gives
                    // null.
                    val bodyString = response.body?.string()
                    Clock.thread().post { handleBody(bodyString) }
                }
            }
        })
    }

    /**
     * Cancelled tasks report nothing. Otherwise the error id is noConnection or loadError
     * depending on NetworkMonitor, and both errors carry the IOException message.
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

    /**
     * Runs on the Clock thread. A cancel that lands before this post leaves response unset and the
     * child not done.
     */
    private fun handleBody(s: String?) {
        if (isCancelled) {
            return
        }

        response = s

        task.done()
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
        // Retry reruns the whole load, recording another download and issuing a new call.
        Log2.info("AndroidPostTextTask.doRetry(), url=$url")
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }
}
