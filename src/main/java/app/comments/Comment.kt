/*
 * Holds one comment as read from a JSON element, with its ids, parent link, content in markdown
 * and html, and vote and reply data. The parser copies each field from the key of the same name
 * and falls back to the field's own default when a key is absent.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class Comment {
    var commentHex: String = ""
    var commenterHex: String = ""
    var parentHex: String = "root"
    var creationDate: String = ""
    var markdown: String = ""
    var html: String = ""
    var score: Int = 0
    var direction: Int = 0
    var deleted: Boolean = false
    var repliesCount: Int = 0

    /**
     * True when parentHex is the literal "root". Because the parser also defaults a missing
     * parentHex to "root", comment JSON without that key counts as root.
     */
    val isRoot: Boolean
        get() = "root" == parentHex

    companion object Parser {
        fun parse(json: JsonElement): Comment {
            val result = Comment()
            // Numeric keys that are absent become 0.
            result.repliesCount = JsonUtils.getIntOrDefault(json, "repliesCount", 0)
            result.deleted = JsonUtils.getBoolean(json, "deleted", false)
            result.direction = JsonUtils.getIntOrDefault(json, "direction", 0)
            result.creationDate = JsonUtils.getString(json, "creationDate") ?: ""
            result.score = JsonUtils.getIntOrDefault(json, "score", 0)
            result.html = JsonUtils.getString(json, "html") ?: ""
            result.markdown = JsonUtils.getString(json, "markdown") ?: ""
            result.parentHex = JsonUtils.getString(json, "parentHex") ?: "root"
            result.commentHex = JsonUtils.getString(json, "commentHex") ?: ""
            result.commenterHex = JsonUtils.getString(json, "commenterHex") ?: ""
            return result
        }
    }
}
