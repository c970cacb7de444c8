/*
 * Provides the app's OkHttp client setup and a blocking fetch of a URI as a stream. createClient
 * returns a builder with timeouts from Limits and a user-agent interceptor, plus an optional
 * logger. fetchStream sends a GET through HttpClientHolder.client and returns the body's byte
 * stream, or null when access is locked, the response fails or an exception is logged.
 */
package app.download

import android.net.Uri
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

object OkHttpUtil {
    /**
     * Returns the builder rather than a built client, so callers can add settings before build().
     */
    @JvmStatic
    fun createClient(enableLogging: Boolean = true): OkHttpClient.Builder {

        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(Limits.timeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(Limits.elapsedMillis, TimeUnit.MILLISECONDS)
            .readTimeout(Limits.retryDelayMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(Limits.maxWaitMillis, TimeUnit.MILLISECONDS)
            .addInterceptor(UserAgentInterceptor("SampleApp ${AppBuildInfo.versionName} Android"))

        if (enableLogging) {
            val loggingInterceptor = HttpLoggingInterceptor()
            // Debug builds log headers but not bodies; other builds keep the interceptor but log
            // nothing.
            loggingInterceptor.level = when (DebugFlags.isDebug) {
                true -> HttpLoggingInterceptor.Level.HEADERS
                else -> HttpLoggingInterceptor.Level.NONE
            }
            clientBuilder.addInterceptor(loggingInterceptor)
        }
        return clientBuilder
    }

    fun fetchStream(uri: Uri): java.io.InputStream? {
        logMessage("fromOKHttp: uri=%s", uri)
        var input: java.io.InputStream? = null
        try {
            val client = HttpClientHolder.client
            val url = URL(uri.toString())
            val request = Request.Builder().url(url).build()

            // Checked after the request is built but before it is sent, so a locked state returns
            // null without any network call.
            if (VehicleController.isInternetAccessLocked) return null
            // execute() is synchronous and blocks the calling thread until the response arrives.
            val response = client.newCall(request).execute()
            if (response == null) {
                logMessage("fromOKHttp: response null")
                return null
            }
            if (!response.isSuccessful) {
                logMessage("fromOKHttp: response code=%d, success=%b", response.code, response.isSuccessful)
                // Failed responses are closed here; a successful one stays open because the
                // returned stream reads from it, so the caller must close that stream.
                response.close()
                return null
            }
            input = response.body!!.byteStream()
        } catch (e: java.net.MalformedURLException) {
            Log2.logException(e)
        } catch (e: IOException) {
            Log2.logException(e)
        }
        return input
    }

    private fun logMessage(message: String, vararg args: Any?) {
        // message is a format pattern whose %s, %d and %b placeholders are filled from args in
        // order.
        val t = String.format("OkHttpUtil: $message", *args)
        Log2.i(t)
    }
}
