/*
 * Serializes a comment id and the commenter token into a JSON object with two keys, and writes
 * both even when they are empty.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommentTokenRequest {
    var commentHex: String = ""
    var commenterToken: String = ""

    fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "commentHex", commentHex)
        JsonUtils.putString(result, "commenterToken", commenterToken)
        return JsonObject(result)
    }
}
