/*
 * Models a commenter with a name, an id and a moderator flag. It writes itself to a JSON string
 * and is read back from a JSON element, and both directions use the key isModerator for the
 * moderator flag.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class Commenter() {
    var moderator: Boolean = false
    var name: String = ""
    var commenterHex: String = ""

    /**
     * Builds a commenter from a name alone, so commenterHex stays empty and moderator stays false.
     */
    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Returns serialized text rather than a JsonObject, unlike the request classes.
     */
    fun toJson(): String {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "name", name)
        JsonUtils.putString(result, "commenterHex", commenterHex)
        JsonUtils.putBooleanIfChanged(result, "isModerator", moderator, false)
        return JsonUtils.toJsonString(JsonObject(result))
    }

    companion object Parser {
        fun parse(json: JsonElement): Commenter {
            val commenter = Commenter()
            commenter.name = JsonUtils.getString(json, "name") ?: ""
            commenter.commenterHex = JsonUtils.getString(json, "commenterHex") ?: ""
            commenter.moderator = JsonUtils.getBoolean(json, "isModerator", false)
            return commenter
        }
    }
}
