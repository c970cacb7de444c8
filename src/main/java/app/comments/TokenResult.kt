/*
 * Reads a commenter token and a success flag from a response object.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class TokenResult {
    var success: Boolean = false
    var commenterToken: String? = null

    companion object Parser {
        fun parse(json: JsonObject): TokenResult {
            val result = TokenResult()
            // commenterToken stays null when the key is absent, so callers must check it before
            // use.
            result.commenterToken = JsonUtils.getString(json, "commenterToken")
            result.success = JsonUtils.getBoolean(json, "success", false)
            return result
        }
    }
}
