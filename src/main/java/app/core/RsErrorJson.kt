/*
 * Reads and writes an RsError as the JSON fields "id" and "message". fromJson casts id to a
 * non-null String, so a null id throws there, while message may stay null.
 */
package app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils

object RsErrorJson {
  fun fromJson(o: JsonObject?): RsError {
    val id: String = JsonUtils.getString(o, "id") as String
    val message: String? = JsonUtils.getString(o, "message")
    return RsError(id, message)
  }

  fun fillMap(error: RsError, map: MutableMap<String, JsonElement>) {
    JsonUtils.putString(map, "id", error.errorId)
    JsonUtils.putString(map, "message", error.errorMessage)
  }
}
