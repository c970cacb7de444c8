/*
 * Reads the id and position of a root parent, plus a success flag, from a response object.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class RootParentResult {
    var rootParentHex: String = ""
    var rootParentPosition: Int = -1
    var success: Boolean = false

    companion object Parser {
        fun parse(json: JsonObject): RootParentResult {
            val result = RootParentResult()
            result.rootParentHex = JsonUtils.getString(json, "rootParentHex") ?: ""
            // A missing position gives -1, the same as the field default, so -1 means no position
            // was given. A missing id gives the empty string.
            result.rootParentPosition = JsonUtils.getIntOrDefault(json, "rootParentPosition", -1)
            result.success = JsonUtils.getBoolean(json, "success", false)
            return result
        }
    }
}
