/*
 * Parses a response that holds a success flag and an array of commenters into a BaseResponse
 * subclass.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class BannedCommentersResult : BaseResponse() {
    var bannedCommenters: List<Commenter> = emptyList()

    companion object Parser {
        fun parse(json: JsonObject): BannedCommentersResult {
            val result = BannedCommentersResult()
            result.success = JsonUtils.getBoolean(json, "success", false)
            val list = mutableListOf<Commenter>()
            // Each element goes through Commenter.Parser in array order, and orEmpty turns a null
            // array into an empty list. The inherited message is not read here and stays null.
            for (item in JsonUtils.getArray(json, "bannedCommenters").orEmpty()) {
                list.add(Commenter.Parser.parse(item))
            }
            result.bannedCommenters = list
            return result
        }
    }
}
