/*
 * Holds a commenter's token and hex id, and writes both as string fields of a JSON object.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CommenterCredentials {
    var commenterToken: String = ""
    var commenterHex = ""

    fun toJson(): JsonObject {
        return JsonObject(mutableMapOf<String, JsonElement>().apply {
            JsonUtils.putString(this, "commenterHex", commenterHex)
            JsonUtils.putString(this, "commenterToken", commenterToken)
        })
    }
}
