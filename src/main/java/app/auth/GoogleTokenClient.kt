/*
 * Exchanges an OAuth authorization code for a token by posting a form-encoded body to the Google
 * token endpoint. The Retrofit service is built once in init on the shared OkHttp client.
 * requestToken runs the call synchronously on the caller's thread and returns the parsed
 * TokenResponse, or null when the server answers with a non-success status.
 */
package app.auth

import app.download.HttpClientHolder
import kotlinx.serialization.json.Json
import v4.Logger
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import yo.comments.google.api.model.TokenResponse

class GoogleTokenClient {
    private val api: TokenService

    init {
        // Unknown keys are ignored, so extra fields in the token JSON do not fail parsing.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val contentType = "application/json".toMediaType()

        val okHttpClient = HttpClientHolder.client
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("https://oauth2.googleapis.com/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
        api = retrofit.create<TokenService>(TokenService::class.java)
    }

    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        val bodyText = "code=$code&client_id=$clientId&redirect_uri=&grant_type=authorization_code&client_secret=$clientSecret"
        val headers = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json"
        )
        // execute() blocks, so this cannot run on Android's main thread; I/O errors propagate as
        // exceptions.
        val response = api.requestToken(headers, bodyText).execute()
        Logger.log("GoogleWebClient", "token: reponse code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                Logger.log("GoogleWebClient", "token: error ${errorBody.string()}")
            }
            return null
        }
        // This is null if a successful response has no body.
        return response.body()

    }

}
