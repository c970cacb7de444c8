/*
 * Talks to the Foreca radar HTTP API through a Retrofit ForecaApi built on the shared OkHttp
 * client with a lenient JSON converter. authenticate either returns whatever an attached AuthCache
 * gives or makes a blocking sign-in call and parses the body into AuthenticationData. getTile
 * makes a blocking tile request and sorts the outcome into three results: the tile bytes, an empty
 * array for HTTP 400, or null for other failures. Both calls block the calling thread until the
 * response arrives.
 */
package app.radar.foreca

import app.download.HttpClientHolder
import app.telemetry.CrashReporting
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import app.log3.AppLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.radar.AuthenticationData
import java.nio.charset.Charset

class ForecaWebClient(baseUrl: String) {
    private val api: ForecaApi
    var authCache: AuthCache? = null

    init {
        val jsonFormat = Json(builderAction = JsonConfig)
        val contentType = "application/json".toMediaType()
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(
                jsonFormat.asConverterFactory(contentType)
            )

        // Construction fails with IllegalStateException if the shared client has not been set up
        // yet.
        val client = checkNotNull(HttpClientHolder.client)
        api = retrofitBuilder
            .client(client)
            .build()
            .create(ForecaApi::class.java)
    }

    /**
     * Returns null rather than throwing if the error body cannot be turned into text.
     */
    private fun decodeBody(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only a 400 whose body mentions an invalid date format is logged and sent to crash reporting.
     * Every 400 still yields an empty array, which callers can tell apart from the null returned
     * for other errors.
     */
    private fun handleTileError(request: Request, response: Response<*>): ByteArray {
        if (response.code() == 400) {
            val body = response.errorBody()
            if (body != null) {
                val text = decodeBody(body.bytes())
                if (text != null && text.contains("Invalid date format")) {
                    AppLog.d(TAG, "handleTileErrorResponse: url=${request.url}, $text")
                    CrashReporting.recordException(IllegalArgumentException(text))
                }
            }
        }

        return ByteArray(0)
    }

    fun authenticate(login: String, password: String): AuthenticationData? {
        val authCache = this.authCache
        // When a cache is attached, the network is skipped entirely and login and password are
        // ignored.
        if (authCache != null) {
            return authCache.get()
        }
        val authCall = api.authenticate(login, password)
        val call = checkNotNull(authCall)
        val response = call.execute()
        AppLog.i(TAG, "authenticate: resp code=${response.code()}")
        // A missing body or unparseable text yields null. When JsonUtils reports a parse exception
        // without an element, that exception is also sent to crash reporting.
        val body = response.body() ?: return null
        val bytes = body.bytes()
        val charset = Charset.forName("utf-8")
        val text = String(bytes, charset)
        val jsonResult = JsonUtils.parseResult(text) ?: return null
        val json = jsonResult.element
        if (json == null) {
            val exception = jsonResult.exception
            if (exception != null) {
                CrashReporting.recordException(exception)
            }
            return null
        }
        val result = AuthenticationData.parseJson(json)
        return result
    }

    fun getTile(
        z: Int,
        x: Int,
        y: Int,
        requestTimeString: String,
        tileId: Int,
        authHeaderValue: String,
    ): ByteArray? {
        val tileCall = api.getTile(z, x, y, requestTimeString, tileId, authHeaderValue)
        val call = checkNotNull(tileCall)
        AppLog.i("YoRadar::ForecaWebClient", "getTile: ${call.request().url}")
        val response = call.execute()
        val d = "x=$x, y=$y, z=$z, id=$tileId  $requestTimeString"
        AppLog.i("YoRadar::ForecaWebClient", "getTile: resp code=${response.code()} for $d")
        val body = response.body()
        // A successful status with no body falls through to the code below and, since it cannot be
        // 400, returns null.
        if (response.isSuccessful && body != null) {
            return body.bytes()
        }
        if (response.code() == 400) {
            return handleTileError(call.request(), response)
        }
        val errorBody = response.errorBody()
        AppLog.i("YoRadar::ForecaWebClient", "getTile: error=${errorBody ?: ""}")
        return null
    }

    companion object {
        private const val TAG = "ForecaRetrofitWebClient"
    }

    /**
     * ignoreUnknownKeys lets extra response fields pass without error, and isLenient accepts
     * loosely formatted JSON such as unquoted strings.
     */
    private object JsonConfig : Function1<JsonBuilder, Unit> {
        override fun invoke(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
        }
    }
}
