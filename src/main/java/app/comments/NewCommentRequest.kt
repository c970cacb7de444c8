/*
 * Builds the JSON body for posting a comment. It holds the markdown text, the parent id, the
 * commenter token, a fixed domain, the page path and an optional language.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class NewCommentRequest {
    private val domain: String = "comments.example"
    var commenterToken: String = ""
    var path: String = ""
    var markdown: String = ""
    /**
     * Defaults to "root", the same value Comment.isRoot checks, so a request with no parent set
     * names the root.
     */
    var parentHex: String = "root"
    var lang: String? = null

    fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "markdown", markdown)
        JsonUtils.putString(result, "parentHex", parentHex)
        JsonUtils.putString(result, "commenterToken", commenterToken)
        JsonUtils.putString(result, "domain", domain)
        JsonUtils.putString(result, "path", path)
        JsonUtils.putString(result, "lang", lang)
        return JsonObject(result)
    }
}
