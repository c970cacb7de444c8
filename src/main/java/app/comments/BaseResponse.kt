/*
 * Parses the success and message fields shared by responses.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

open class BaseResponse {
    var success = false
    var message: String? = null

    companion object Parser {
        fun parse(json: JsonObject): BaseResponse {
            val result = BaseResponse()
            // message stays null when the key is absent, unlike ActionResult's empty-string
            // default, and success defaults to false.
            result.message = JsonUtils.getString(json, "message")
            result.success = JsonUtils.getBoolean(json, "success", false)
            return result
        }
    }
}
