/*
 * Serializes the ids of a comment and its commenter, together with the commenter token, into a
 * JSON object.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommentDraft {
    var commentHex: String = ""
    var commenterHex: String = ""
    var commenterToken: String = ""

    /**
     * Each value is written as given, including empty strings for fields that were never set.
     */
    fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "commentHex", commentHex)
        JsonUtils.putString(result, "commenterHex", commenterHex)
        JsonUtils.putString(result, "commenterToken", commenterToken)
        JsonUtils.putString(result, "commentHex", commentHex)
        return JsonObject(result)
    }
}
