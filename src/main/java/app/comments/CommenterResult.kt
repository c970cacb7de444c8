/*
 * Parses a response that may carry one commenter object and a success flag.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommenterResult {
    var commenter: Commenter? = null
    var success: Boolean = true

    companion object Parser {
        fun parse(json: JsonObject): CommenterResult {
            val result = CommenterResult()
            val commenterElement = JsonUtils.getByPath(json, "commenter")
            if (commenterElement != null) {
                result.commenter = Commenter.Parser.parse(commenterElement)
            }
            // success defaults to true, both on the field and when the key is absent. commenter
            // stays null if getByPath finds no commenter element.
            result.success = JsonUtils.getBoolean(json, "success", true)
            return result
        }
    }
}
