/*
 * Turns an RsError into entries of a JSON map under three fixed keys, and rebuilds one from a JSON
 * object; readError looks up the same keys that writeError fills.
 */
package platform

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.RsError

/**
 * Stores an [RsError] in a JSON map and reads it back: its id, message and internal details.
 */
object StreetLife {
    private const val KEY_ID = "id"
    private const val KEY_MESSAGE = "message"
    private const val KEY_DETAILS = "internalDetails"

    @JvmStatic
    fun writeError(error: RsError, map: MutableMap<String, JsonElement>) {
        map[KEY_ID] = JsonPrimitive(error.errorId)
        // A null message or details is left out of the map.
        error.errorMessage?.let { map[KEY_MESSAGE] = JsonPrimitive(it) }
        error.internalDetails?.let { map[KEY_DETAILS] = JsonPrimitive(it) }
    }

    @JvmStatic
    fun readError(json: JsonObject): RsError {
        // A missing key or JSON null gives null, and an object or array value makes jsonPrimitive
        // throw. A missing id reads back as "error".
        fun text(key: String): String? = json[key]?.jsonPrimitive?.contentOrNull
        return RsError(text(KEY_ID) ?: "error", text(KEY_MESSAGE), text(KEY_DETAILS))
    }
}
