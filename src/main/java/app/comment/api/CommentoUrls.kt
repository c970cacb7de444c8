/*
 * Builds the absolute URLs and the Origin header value for the comment server's REST endpoints.
 * Each endpoint URL is the base URL followed by a fixed path. The base is recomputed from
 * YoServer.COMMENTO_URL_SCHEME and YoModel.rootDomain on every read, so a change of root domain
 * takes effect on the next call. getLandscapeUrl is the exception: it returns a relative path with
 * no host.
 */
package app.comment.api

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

object CommentoUrls {
    @JvmField
    val instance: CommentoUrls = this

    private const val jsonMediaType = "application/json"
    private const val originHeader = "Origin"
    private val baseUrl: String
        get() = YoServer.COMMENTO_URL_SCHEME + "commento." + YoModel.rootDomain + "/api/"

    private val oauthCallbackUrl: String
        get() = baseUrl + "oauth/yowindow/callback"

    private val huaweiCallbackUrl: String
        get() = baseUrl + "oauth/yowindow/huawei_callback"

    /**
     * A new map is built on each read, so a caller that adds entries does not change what later
     * callers receive.
     */
    val headers: MutableMap<String, String>
        get() {
            val headers = mutableMapOf<String, String>()
            headers[originHeader] = getLandscapeOrigin()
            return headers
        }

    /**
     * Both tokens go into the query string exactly as given, with no URL encoding.
     */
    fun getGoogleLoginUrl(commenterToken: String, googleAccessToken: String): String {
        return oauthCallbackUrl + "?commenterToken=$commenterToken&googleAccessToken=$googleAccessToken"
    }

    fun getHuaweiLoginUrl(commenterToken: String, huaweiIdToken: String): String {
        return huaweiCallbackUrl + "?commenterToken=$commenterToken&idToken=$huaweiIdToken"
    }

    fun getLandscapeUrl(shortLandscapeId: String): String {
        return "/l/" + shortLandscapeId
    }

    fun getBanUrl(): String {
        return baseUrl + "commenter/ban"
    }

    fun getBannedUrl(): String {
        return baseUrl + "commenter/banned"
    }

    fun getNewTokenUrl(): String {
        return baseUrl + "commenter/token/new"
    }

    /**
     * The scheme here is always http, whatever COMMENTO_URL_SCHEME holds.
     */
    fun getLandscapeOrigin(): String {
        return "http://landscape." + YoModel.rootDomain
    }

    fun getRootListUrl(): String {
        return baseUrl + "comment/rootlist"
    }

    fun getSelfUrl(): String {
        return baseUrl + "commenter/self"
    }

    fun getUnbanUrl(): String {
        return baseUrl + "commenter/unban"
    }

    fun getUpdateNameUrl(): String {
        return baseUrl + "commenter/update-name"
    }
}
