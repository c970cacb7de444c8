/*
 * Casts parsed kotlinx JSON elements to objects or primitives and converts primitives to and from
 * Boolean and Long, as static calls that Java code can use.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long

/**
 * Casts of parsed JSON elements to the kind the caller expects. A wrong kind, or null, throws
 * (ClassCastException or NullPointerException), as a plain cast does.
 */
object JsonCasts {
    @JvmStatic
    fun asJsonObject(element: JsonElement?): JsonObject = element as JsonObject

    /**
     * Same cast as asJsonObject; the four object casts differ only in name.
     */
    @JvmStatic
    fun asObject(element: JsonElement?): JsonObject = element as JsonObject

    @JvmStatic
    fun toJsonObject(element: JsonElement?): JsonObject = element as JsonObject

    @JvmStatic
    fun jsonObject(element: JsonElement?): JsonObject = element as JsonObject

    /**
     * Returns the same object typed as its map view, since JsonObject implements Map<String,
     * JsonElement>.
     */
    @JvmStatic
    fun asMap(element: JsonElement?): Map<String, JsonElement> = element as JsonObject

    @JvmStatic
    fun toJsonPrimitive(element: JsonElement?): JsonPrimitive = element as JsonPrimitive

    @JvmStatic
    fun primitive(element: JsonElement?): JsonPrimitive = element as JsonPrimitive

    /**
     * Reads the primitive's content and throws when it is not a boolean.
     */
    @JvmStatic
    fun asBoolean(value: JsonPrimitive): Boolean = value.boolean

    /**
     * Content such as "1.5" throws rather than being truncated.
     */
    @JvmStatic
    fun asLong(value: JsonPrimitive): Long = value.long

    /**
     * The inverse of asBoolean.
     */
    @JvmStatic
    fun booleanToJson(value: Boolean): JsonPrimitive = JsonPrimitive(value)

    @JvmStatic
    fun longToJson(value: Long): JsonPrimitive = JsonPrimitive(value)
}
