/*
 * Carries a commenter token and a profile name, and writes both as JSON string fields.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ProfileNameRequest {
    var commenterToken: String = ""
    var name: String = ""
    
    fun toJson(): JsonObject {
        return JsonObject(mapOf(
            "commenterToken" to JsonPrimitive(commenterToken),
            "name" to JsonPrimitive(name)
        ))
    }
}
