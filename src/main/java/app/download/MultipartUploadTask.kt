/*
 * Uploads form fields as a multipart POST with OkHttp and stores the response bytes, headers and
 * content type on the task. doStart and doRetry both call load, which logs the request with
 * DownloadRateLimiter, builds the body and enqueues the call. OkHttp callbacks run off the
 * dispatcher thread, so their results are posted to Clock.dispatcher(). Success ends with
 * progressTask.done() and failures with errorFinish. Upload progress fills the first half of
 * progressTask's percentage and response download progress the second half.
 */
package app.download

import app.telemetry.CrashReporting
import app.core.Clock
import app.core.Log2
import i18n.Strings
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.NoOpTask

class MultipartUploadTask(url: String) : FormRequestTask(url) {
    /**
     * Kept so doCancel can cancel the request in flight; it stays null until load reaches enqueue.
     */
    private var call: Call? = null
    /**
     * Child task added in doInit; it carries the overall percentage, and its done() marks success.
     */
    private val progressTask = NoOpTask()
    private val client: OkHttpClient
    /**
     * Two steps: step 0 is the request upload and step 1 the response download.
     */
    private val progressSteps = 2

    companion object {}

    init {
        val builder = OkHttpUtil.createClient()
        // A network interceptor wraps each response body, so reading that body reports progress
        // through logUploadProgress.
        builder.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalResponse = chain.proceed(chain.request())
                val originalBody = checkNotNull(originalResponse.body)
                return originalResponse.newBuilder()
                    .body(ProgressResponseBody (null, originalBody, ::logUploadProgress))
                    .build()
            }
        })
        client = builder.build()
    }

    /**
     * Receives response-body read progress from the interceptor and reports it as step 1, the
     * second half.
     */
    private fun logUploadProgress(progress: Int) {
        Log2.info("onProgress(), downloading mask: $progress%")
        postProgress(progress, 1)
    }

    // Maps the progress of one step onto the overall progress across all steps, in percent
    private fun postProgress(progress: Int, step: Int) {
        val totalSteps = progressSteps * 100
        // Example: progress 50 at step 1 gives 150 of 200, so 75%. At step 0 the same progress
        // gives 25%, and anything past 200 is capped at 100%.
        val fullProgress = ((progress + step * 100).coerceAtMost(totalSteps).toFloat() / (totalSteps).toFloat() * 100).toInt()
        // Posted because callers run on OkHttp threads, while progressTask is driven on the
        // dispatcher.
        Clock.dispatcher().post {
            progressTask.progress(fullProgress, 100)
        }
    }


    private fun reportDownloadProgress(progress: Int) {
        postProgress(progress, 0)
    }

    private fun handleIoError(error: IOException) {
        // Errors after cancellation, such as the one that call.cancel() causes, are ignored.
        if (this.isCancelled) {
            return
        }

        // A missing network maps to a noConnection error; any other I/O failure maps to loadError.
        if (!NetworkMonitor.instance.isConnected()) {
            errorFinish(RsError("noConnection", Strings.get("No connection"), error.message))
        } else {
            errorFinish(RsError("loadError", Strings.get("Update error"), error.message))
        }
    }

    private fun load(manual: Boolean) {
        Clock.dispatcher().clear()
        // With manual false, more than 20 recent automatic requests to this URL make this call
        // throw, and the exception leaves load uncaught.
        DownloadRateLimiter.recordDownload(this.url, this.error2, this.content, manual)
        // When ChangeNotifier.isEnabled() is true, the task fails with internetAccessLocked before
        // any request is built.
        if (ChangeNotifier.isEnabled()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.setDetails("InternetAccessLocked")
            errorFinish(error)
            return
        }

        val request = try {
            val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // String values become text parts and FormPart values become file parts. Other types
            // throw IllegalStateException, which the catch below does not handle.
            for ((key, value) in formFields) when (value) {
                is String -> multipartBuilder.addFormDataPart(key, value)
                is FormPart -> {
                    val requestBody = ByteArrayRequestBody(
                        value.data,
                        object : ProgressListener {
                            private var photoStart: Long = 0

                            override fun onStart() {
                                Log2.info("photo upload finished")
                                contentLength = Clock.now() - photoStart
                            }

                            override fun onComplete() {
                                Log2.info("photo upload started: " + value.data.size + " bytes ")
                                photoStart = Clock.now()
                            }

                            override fun onProgress(progress: Long, dataSize: Long) {
                                // Example: 512 of 1024 bytes sent gives 50, which is reported as
                                // step 0, so 25% overall.
                                val progress2 = (progress.toFloat() / dataSize * 100).toInt()
                                Log2.info("onProgress(), uploading photo: $progress2%")
                                reportDownloadProgress(progress2)
                            }
                        },
                        checkNotNull(value.contentType.toMediaTypeOrNull())
                    )

                    multipartBuilder.addFormDataPart(key, value.fileName, requestBody)
                }
                else -> throw IllegalStateException("Unexpected value type: $value")
            }

            val uploadBody = ProgressRequestBody(multipartBuilder.build(), null)
            Request.Builder().url(
                this.url
            ).post(
                uploadBody
            ).build()
        } catch (e: IllegalArgumentException) {
            CrashReporting.instance.setStringKey("url", url)
            CrashReporting.instance.recordException(e)
            errorFinish(RsError(e, e.message))
            return
        }

        call = client.newCall(request)
        call!!.enqueue(object : Callback {
            // Runs on an OkHttp thread, so handling is posted to the dispatcher.
            override fun onFailure(call: Call, e: IOException) {
                Clock.dispatcher().post {
                    this@MultipartUploadTask.handleIoError(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                this@MultipartUploadTask.let { task ->
                    response.use {
                        // Non-2xx status codes fail the task with an HttpError that carries the
                        // status code and message.
                        if (!response.isSuccessful) {
                            val error = HttpError(response.code, Strings.get("Error"), response.message)
                            Clock.dispatcher().post {
                                errorFinish(error)
                            }
                            return
                        }
                        // A header name that repeats keeps only its last value.
                        val headers = LinkedHashMap<String, String>()
                        for (header in response.headers) {
                            headers[header.first] = header.second
                        }
                        task.responseHeaders = headers
                        // The whole body is read into memory on the OkHttp thread before done() is
                        // posted.
                        task.fileBytes = response.body?.byteStream()?.readBytes()
                        task.contentType = response.body?.contentType()?.toString()
                        Clock.dispatcher().post {
                            task.progressTask.done()
                        }
                    }
                }
            }
        })
    }

    override fun doCancel() {
        Clock.dispatcher().clear()
        call?.cancel()
    }

    override fun doInit() {
        super.doInit()
        add(progressTask)
    }

    /**
     * Each retry builds and enqueues a fresh call with the given manual flag.
     */
    override fun doRetry(manual: Boolean) {
        Log2.info("AndroidMultipartFormUploadTask.doRetry(), url=" + this.url)
        load(manual)
    }

    /**
     * A first start uses the manual flag already set on the task.
     */
    override fun doStart() {
        super.doStart()
        load(manual)
    }
}
