/*
 * Makes blocking calls to the comment server's JSON API through Retrofit, on the shared OkHttp
 * client. Each public method fills a request model and serializes it to a JSON string. It then
 * posts the string with the Origin header through CommentApi and waits on execute(). The reply
 * arrives as raw text, is parsed into a JsonObject and is handed to the matching result type's
 * Parser. A non-success status, a null body or a SerializationException is logged and turned into
 * null. An IOException from execute() is not caught here and reaches the caller.
 */
package app.comment.api

import app.comments.ActionResult
import app.comments.BaseResponse
import app.comments.MelraRelResult
import app.comments.CommentDraft
import app.comments.CommentHexRequest
import app.comments.CommentStateResult
import app.comments.CommentTokenRequest
import app.comments.CommentsPage
import app.comments.CommenterResult
import app.comments.CommenterTokenInfo
import app.comments.NewCommentRequest
import app.comments.RootParentResult
import app.comments.StatusResult
import app.comments.ParentParams
import app.comments.TokenRequest
import app.comments.UnblockCommenterRequest
import app.download.HttpClientHolder
import app.log.CommentLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import i18n.Strings
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import rs.lib.mp.json.JsonUtils
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class CommentoWebClient {
    private val api: CommentApi

    /**
     * The scalars converter is registered first, and Retrofit uses the first factory that accepts
     * a type. String request and response bodies therefore pass through as raw text, and the JSON
     * converter only sees other types.
     */
    init {
        // explicitNulls writes null properties as JSON null, and ignoreUnknownKeys accepts keys
        // that the target model does not declare.
        val format = Json {
            explicitNulls = true
            ignoreUnknownKeys = true
        }
        val client: OkHttpClient = HttpClientHolder.client
        val jsonMediaType = "application/json".toMediaType()
        // This matches CommentoUrls' base URL but is read only once, at construction. A later
        // root-domain change does not reach an existing client. Retrofit requires the trailing
        // slash.
        val baseUrl = YoServer.COMMENTO_URL_SCHEME + "commento." + YoModel.rootDomain + "/api/"
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(format.asConverterFactory(jsonMediaType))
            .build()
        api = retrofit.create(CommentApi::class.java)
    }

    // The Origin header the comment server expects; the root domain is read on each call.
    private val origin: String
        get() = "http://landscape." + YoModel.rootDomain


    /**
     * Sends the token together with the commenter and comment hex, and returns the parsed
     * ActionResult, or null on any handled failure.
     */
    fun blockCommenter(token: String, commenterHex: String, commentHex: String): ActionResult? {
        val request = CommentDraft()
        request.commenterToken = token
        request.commenterHex = commenterHex
        request.commentHex = commentHex
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.blockCommenter(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "blockCommenter: response code=" + response.code())
        if (!response.isSuccessful) {
            // errorBody().string() consumes the error stream, so it can be read only once per
            // response.
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "blockCommenter: error " + it.string())
            }
            return null
        }
        try {
            // Retrofit gives a null body for responses such as 204 or 205, and that ends here with
            // null.
            val json = response.body() ?: return null
            // If the parsed JSON is not an object, the cast throws ClassCastException, which this
            // catch block does not handle.
            return ActionResult.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }

    /**
     * Sends only the commenter token and parses the reply as MelraRelResult. Failures are handled
     * as in blockCommenter.
     */
    fun melraRel(token: String): MelraRelResult? {
        val request = TokenRequest()
        request.commenterToken = token
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.melraRel(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "melraRel: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "melraRel: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body()  ?: return null
            return MelraRelResult.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            // Log text names deleteComment although this is melraRel.
            CommentLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }

    /**
     * Sends the token and the hex of the comment to remove, and returns the server's StatusResult
     * or null.
     */
    fun deleteComment(token: String, commentHex: String): StatusResult? {
        val request = CommentTokenRequest()
        request.commenterToken = token
        request.commentHex = commentHex
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.deleteComment(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "deleteComment: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "deleteComment: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body() ?: return null
            return StatusResult.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }


    /**
     * Posts markdown text under the given path. parentCommentHex is sent as parentHex to name the
     * comment being answered.
     */
    fun postComment(token: String, path: String, comment: String, parentCommentHex: String): CommentStateResult? {
        val request = NewCommentRequest()
        // checkNotNull throws IllegalStateException before any request is sent if no current
        // language is set.
        request.lang = Strings.normalizeLanguage(checkNotNull(Strings.getLanguage()))
        request.commenterToken = token
        request.path = path
        request.markdown = comment
        request.parentHex = parentCommentHex
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.newComment(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "self: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "self: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body() ?: return null
            return CommentStateResult.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "postComment: error parsing response")
        }
        return null
    }

    /**
     * Needs no token: only the comment hex is sent, and the reply is parsed as RootParentResult.
     */
    fun requestContext(commentHex: String): RootParentResult? {
        val request = CommentHexRequest()
        request.commentHex = commentHex
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.context(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "requestContext: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "requestContext: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body() ?: return null
            return RootParentResult.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "requestContext: error parsing response")
        }
        return null
    }

    fun self(token: String): CommenterResult? {
        // CommenterTokenInfo takes the token in its constructor, while the other request models
        // are filled field by field.
        val request = CommenterTokenInfo(token)
        val body = JsonUtils.toJsonString(request.toJson())
        // Returns the commenter linked to the token, or null if the server rejects it or the reply
        // cannot be parsed.
        val response = api.self(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "self: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "self: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body() ?: return null
            return CommenterResult.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "self: error parsing response")
        }
        return null
    }

    /**
     * Requests the comments under parentHex for the given path, with the token, and parses them
     * into a CommentsPage.
     */
    fun subTreeCommentList(token: String, path: String, parentHex: String): CommentsPage? {
        val request = ParentParams()
        request.commenterToken = token
        request.path = path
        request.parentHex = parentHex
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.subTreeCommentList(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "subTreeCommentList: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "subTreeCommentList: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body() ?: return null
            return CommentsPage.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "subTreeCommentList: error parsing response")
        }
        return null
    }


    /**
     * Unlike blockCommenter, this sends only the token and the commenter hex, with no comment hex.
     */
    fun unblockCommenter(token: String, commenterHex: String): BaseResponse? {
        val request = UnblockCommenterRequest()
        request.commenterToken = token
        request.commenterHex = commenterHex
        val body = JsonUtils.toJsonString(request.toJson())
        val response = api.unblockCommenter(origin, body).execute()
        CommentLogger.info("CommentoWebClient", "unblockCommenter: response code=" + response.code())
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                CommentLogger.info("CommentoWebClient", "unblockCommenter: error " + it.string())
            }
            return null
        }
        try {
            val json = response.body() ?: return null
            // The reply is parsed as BaseResponse, and no more specific result type is used.
            return BaseResponse.Parser.parse(JsonUtils.parseJson(json) as JsonObject)
        } catch (e: SerializationException) {
            CommentLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }
}
