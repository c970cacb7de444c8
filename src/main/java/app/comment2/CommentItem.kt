/*
 * Holds a comment string paired with a landscape item and converts the pair to and from a flat
 * JSON object. The landscape item is not nested as an object: toJson stores its own serialized
 * string as a string value, and fromJsonElement parses that string a second time to rebuild it.
 */
package app.comment2

import app.pritavan.LandscapeItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommentItem(val commentHex: String?, val landscapeViewItem: LandscapeItem) {

    fun toJson(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commentHex", commentHex)
        // The landscape item goes in as a JSON string, so any reader must parse this field again
        // rather than read it as an object.
        JsonUtils.putString(map, "landscapeViewItem", landscapeViewItem.toJsonString())
        return JsonUtils.toJsonString(JsonObject(map))
    }

    companion object Parser {
        fun fromJsonString(jsonString: String): CommentItem {
            val json = JsonUtils.parseJson(jsonString)
            return fromJsonElement(json)
        }

        fun fromJsonElement(json: JsonElement): CommentItem {
            val commentHex = JsonUtils.getString(json, "commentHex")
            // A missing landscape field is replaced with an empty string before parsing, so
            // LandscapeItem.fromJson is always called.
            val landscapeViewItem = LandscapeItem.fromJson(JsonUtils.parseJson(JsonUtils.getString(json, "landscapeViewItem") ?: ""))
            return CommentItem(
                commentHex = commentHex,
                landscapeViewItem = landscapeViewItem
            )
        }
    }
}
