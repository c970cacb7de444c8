/*
 * Holds a showcase group's local state, which is its new and notified flags and a timestamp, and
 * converts it to and from a JSON object. The repository stores the toJson string for each group,
 * and GroupModel.read restores it with fromJson.
 */
package yo.lib.mp.model.landscape.showcase

import json.JsonCasts
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class LocalGroupModel {
    @JvmField
    var isNew = false

    var timestamp: Long = 0

    @JvmField
    var isNotified = true

    fun toJson(): JsonElement {
        val json: MutableMap<String, JsonElement> = LinkedHashMap<String, JsonElement>()
        json["isNew"] = JsonCasts.booleanToJson(this.isNew)
        json["isNotified"] = JsonCasts.booleanToJson(this.isNotified)
        json["timestamp"] = JsonCasts.longToJson(this.timestamp)
        return JsonObject(json)
    }

    companion object {
        /**
         * Missing keys fall back to the same defaults as the fields, so an empty object gives
         * isNew=false, isNotified=true and timestamp=0.
         */
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonUtils.getBoolean(json, "isNew", false)
            val isNotified = JsonUtils.getBoolean(json, "isNotified", true)
            val timestamp = JsonUtils.getLongOrDefault(json, "timestamp", 0L)
            val result = LocalGroupModel()
            result.isNew = isNew
            result.isNotified = isNotified
            result.timestamp = timestamp
            return result
        }
    }
}
