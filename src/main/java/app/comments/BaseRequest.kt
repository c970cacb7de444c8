/*
 * Builds a request JSON object through the open addFields hook, so subclasses add their own keys
 * to the same map that toJson wraps.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

open class BaseRequest(private val commenterToken: String?, private val domain: String? = "comments.example") {
    fun toJson(): JsonObject {
        val result = mutableMapOf<String, JsonElement>()
        addFields(result)
        return JsonObject(result)
    }

    open fun addFields(json: MutableMap<String, JsonElement>) {
        // A null token or domain leaves that key out entirely, so passing null for domain drops
        // the default.
        if (commenterToken != null) {
            JsonUtils.putString(json, "commenterToken", commenterToken)
        }
        if (domain != null) {
            JsonUtils.putString(json, "domain", domain)
        }
    }
}
