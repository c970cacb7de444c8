package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * Builds the body of a request for one page of a landscape's root comments: who asks, the
 * landscape page the comments belong to, and which page of how many comments in what order.
 */
class CommentsRequestBuilder {
    private var commenterToken: String = "anonymous"
    private var landscapeUrl: String = ""
    private var pageNumber = 0
    private var pageSize = 0
    private var sortOrder = "newest"

    /** A null token asks as an anonymous reader. */
    fun withCommenterToken(token: String?): CommentsRequestBuilder {
        commenterToken = token ?: "anonymous"
        return this
    }

    fun withLandscapeUrl(url: String): CommentsRequestBuilder {
        landscapeUrl = url
        return this
    }

    fun withPageNumber(value: Int): CommentsRequestBuilder {
        pageNumber = value
        return this
    }

    fun withPageSize(value: Int): CommentsRequestBuilder {
        pageSize = value
        return this
    }

    fun withSortOrder(value: String): CommentsRequestBuilder {
        sortOrder = value
        return this
    }

    /** The token, domain and path as every comment request sends them, then the paging keys. */
    fun build(): JsonObject {
        val base = object : AbstractRequest() {}
        base.commenterToken = commenterToken
        base.path = landscapeUrl
        val result: MutableMap<String, JsonElement> = base.toJson().toMutableMap()
        JsonUtils.putInt(result, "pageNumber", pageNumber)
        JsonUtils.putInt(result, "pageSize", pageSize)
        JsonUtils.putString(result, "sortOrder", sortOrder)
        return JsonObject(result)
    }
}
