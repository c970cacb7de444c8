/*
 * Parses one page of comments with a moderator flag, a total count, a page number, the comments
 * and a map of commenters. Comments keep their array order, and each comment and commenter is
 * parsed by its own Parser.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommentsPage {
    var moderator: Boolean = false
    var totalComments: Int = 0
    var page: Int = 0
    var comments: List<Comment> = emptyList()
    var commenters: Map<String, Commenter> = emptyMap()

    companion object Parser {
        fun parse(json: JsonObject): CommentsPage {
            val result = CommentsPage()
            // Passing result.moderator makes the field's initial false the fallback value.
            result.moderator = JsonUtils.getBoolean(json, "isModerator", result.moderator)
            result.totalComments = JsonUtils.getIntOrDefault(json, "totalComments", 0)
            result.page = JsonUtils.getIntOrDefault(json, "page", 0)
            val cmts: MutableList<Comment> = mutableListOf<Comment>()
            for (item in JsonUtils.getArray(json, "comments").orEmpty()) {
                cmts.add(Comment.Parser.parse(item))
            }
            result.comments = cmts
            val commentersMap = mutableMapOf<String, Commenter>()
            val rawCommenters = JsonUtils.getObject(json, "commenters")
            if (rawCommenters != null) {
                // Map keys come from the property names of the commenters object, not from each
                // parsed Commenter's commenterHex. Entries for which getObject returns null are
                // skipped.
                for (commenterHex in rawCommenters.keys) {
                    val commenter = JsonUtils.getObject(rawCommenters, commenterHex)
                    if (commenter != null) {
                        commentersMap.put(commenterHex, Commenter.Parser.parse(commenter))
                    }
                }
            }
            result.commenters = commentersMap
            return result
        }
    }
}
