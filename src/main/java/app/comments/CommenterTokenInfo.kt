/*
 * Holds a commenter token as an immutable value and serializes it under a single commenterToken
 * key.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class CommenterTokenInfo(val token: String) {
  fun toJson(): JsonObject {
    val result = mapOf("commenterToken" to JsonPrimitive(this@CommenterTokenInfo.token))
    return JsonObject(result)
  }
}
