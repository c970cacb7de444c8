package app.radar.foreca

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The Foreca map service as ForecaWebClient calls it: a login that answers an access token as
 * JSON, and radar tiles as image bytes, asked with that token.
 */
interface ForecaApi {
    @POST("authorize/token")
    fun authenticate(@Body credentials: Map<String, String>): Call<ResponseBody>

    @GET("api/v1/tile/{layerId}/{z}/{x}/{y}/{time}.png")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Path("time") time: String,
        @Path("layerId") layerId: Int,
        @Header("Authorization") authorization: String
    ): Call<ResponseBody>
}

/** The login as the service takes it: the user name and password in a JSON body. */
fun ForecaApi.authenticate(login: String, password: String): Call<ResponseBody> =
    authenticate(mapOf("user" to login, "password" to password))
