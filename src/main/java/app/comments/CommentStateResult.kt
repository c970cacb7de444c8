/*
 * Reads a comment's state, rendered html, id and success flag from a response object.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommentStateResult {
    var state: String = ""
    var success: Boolean = false
    var html: String = ""
    var commentHex: String = ""

    companion object Parser {
        fun parse(json: JsonObject): CommentStateResult {
            val r = CommentStateResult()
            // Absent string keys become empty strings and an absent success becomes false, so none
            // of these fields is ever null.
            r.state = JsonUtils.getString(json, "state") ?: ""
            r.success = JsonUtils.getBoolean(json, "success", false)
            r.html = JsonUtils.getString(json, "html") ?: ""
            r.commentHex = JsonUtils.getString(json, "commentHex") ?: ""
            return r
        }
    }
}
