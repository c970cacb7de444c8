/*
 * Reads a success flag and a message from a response object, and uses false and the empty string
 * when the keys are absent.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class StatusResult {
    var success: Boolean = false
    var message: String = ""

    companion object Parser {
        fun parse(json: JsonObject): StatusResult {
            val r = StatusResult()
            r.success = JsonUtils.getBoolean(json, "success", false)
            r.message = JsonUtils.getString(json, "message") ?: ""
            return r
        }
    }
}
