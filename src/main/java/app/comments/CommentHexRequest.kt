/*
 * Wraps a single comment id into a JSON object with one commentHex key.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommentHexRequest {
    var commentHex: String = ""

    fun toJson(): JsonObject {
        val result = mapOf("commentHex" to JsonPrimitive(this@CommentHexRequest.commentHex))
        return JsonObject(result)
    }
}
