package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * This element as an object, or null when it is of another kind.
 */
fun JsonElement.asJsonObjectOrNull(): JsonObject? = this as? JsonObject

/**
 * This element as a primitive (JSON null included), or null when it is an object or an array.
 */
fun JsonElement.asJsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive
