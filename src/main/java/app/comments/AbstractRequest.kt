/*
 * Builds a request JSON object with a commenter token, a fixed domain and a page path, and
 * subclasses may override toJson.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

abstract class AbstractRequest {
    private val domain: String = "comments.example"
    var commenterToken: String = ""
    var path: String = ""

    /**
     * All three keys are written on every call, even when a value is still the empty string.
     */
    open fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        JsonUtils.putString(result, "commenterToken", commenterToken)
        JsonUtils.putString(result, "domain", domain)
        JsonUtils.putString(result, "path", path)
        return JsonObject(result)
    }
}
