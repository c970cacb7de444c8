/*
 * Serializes only the commenter token into a JSON object with one key, and writes the key even
 * when the token is empty.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class TokenRequest {
    var commenterToken: String = ""

    fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "commenterToken", commenterToken)
        return JsonObject(result)
    }
}
