package params

import app.pritavan.LandscapeItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What the organizer needs to open a landscape's card on a comment to reply to: the landscape
 * item and the comment's id. It comes as JSON text in the organizer's launch arguments:
 * {"item": {the item's JSON}, "commentId": "..."}.
 */
class ReplyToCommentParams(val item: LandscapeItem, val commentId: String?) {
    /** The JSON text that fromJson reads back. */
    fun toParams(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putObject(map, "item", item.toJson())
        JsonUtils.putString(map, "commentId", commentId)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    companion object {
        fun fromJson(json: String): ReplyToCommentParams {
            val obj = JsonUtils.parseJson(json)
            val item = LandscapeItem.fromJson(checkNotNull(JsonUtils.getObject(obj, "item")))
            return ReplyToCommentParams(item, JsonUtils.getString(obj, "commentId"))
        }
    }
}
