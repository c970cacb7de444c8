/*
 * Parses a response with a success flag and a melraRel array of commenters into a BaseResponse
 * subclass. The inherited message is not read and stays null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class MelraRelResult : BaseResponse() {
    var melraRel: List<Commenter> = emptyList()

    companion object Parser {
        fun parse(json: JsonObject): MelraRelResult {
            val result = MelraRelResult()
            result.success = JsonUtils.getBoolean(json, "success", false)
            val list = mutableListOf<Commenter>()
            // A missing "melraRel" array gives an empty list, not null.
            for (item in JsonUtils.getArray(json, "melraRel").orEmpty()) {
                // Elements are parsed by Commenter.Parser and keep their array order.
                list.add(Commenter.Parser.parse(item))
            }
            result.melraRel = list
            return result
        }
    }
}
