/*
 * Builds an ActionResult from a response object by reading a success flag and a message.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class ActionResult {
    var success = false
    var message: String = ""

    companion object Parser {
        fun parse(json: JsonObject): ActionResult {
            val r = ActionResult()
            // Missing keys fall back to false and the empty string, so message is never null.
            r.success = JsonUtils.getBoolean(json, "success", false)
            r.message = JsonUtils.getString(json, "message") ?: ""
            return r
        }
    }
}
