/*
 * Builds and reads kotlinx JsonElement trees. Several put helpers drop the key rather than store
 * NaN or null, and the IfChanged ones store nothing when the value equals its default. The get
 * helpers read one key of an object and fall back to null, NaN or a given default when the element
 * or key is missing. getObject and getByPath walk slash-separated paths by calling each other, and
 * the parse helpers either throw or return a JsonResult.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Suppress("unused")
object JsonUtils {

	/**
	 * Stores the decimal text as a JSON string, so 1.5 becomes "1.5" in quotes; getDouble still
	 * reads it, because doubleOrNull parses the content.
	 */
	@JvmStatic
	fun putDouble(map: MutableMap<String, JsonElement>, key: String, d: Double) {
		if (d.isNaN()) {
			map.remove(key)
		} else {
			map[key] = JsonPrimitive(d.toString())
		}
	}

	@JvmStatic
	fun putFloat(map: MutableMap<String, JsonElement>, key: String, f: Float) {
		if (f.isNaN()) {
			map.remove(key)
		} else {
			map[key] = JsonPrimitive(f.toString())
		}
	}

	@JvmStatic
	fun putInt(map: MutableMap<String, JsonElement>, key: String, i: Int) {
		map[key] = JsonPrimitive(i)
	}

	/**
	 * Unlike putBooleanIfChanged, an equal value leaves any existing entry under key in place
	 * rather than removing it.
	 */
	@JvmStatic
	fun putIntIfChanged(map: MutableMap<String, JsonElement>, key: String, i: Int, defaultValue: Int) {
		if (i != defaultValue) map[key] = JsonPrimitive(i)
	}

	@JvmStatic
	fun putLong(map: MutableMap<String, JsonElement>, key: String, l: Long) {
		map[key] = JsonPrimitive(l)
	}

	/**
	 * A null flag is stored as an explicit JsonNull, unlike putString, which removes the key.
	 */
	@JvmStatic
	fun putBoolean(map: MutableMap<String, JsonElement>, key: String, b: Boolean?) {
		if (b == null) map[key] = JsonNull else map[key] = JsonPrimitive(b)
	}

	@JvmStatic
	fun putString(map: MutableMap<String, JsonElement>, key: String, s: String?) {
		if (s == null) map.remove(key) else map[key] = JsonPrimitive(s)
	}

	@JvmStatic
	fun putArray(map: MutableMap<String, JsonElement>, key: String, array: JsonArray?) {
		if (array != null) map[key] = array else map.remove(key)
	}

	@JvmStatic
	fun putObject(map: MutableMap<String, JsonElement>, key: String, obj: JsonObject?) {
		if (obj != null) map[key] = obj else map.remove(key)
	}

	@JvmStatic
	fun putBooleanIfChanged(map: MutableMap<String, JsonElement>, key: String, b: Boolean, defaultValue: Boolean) {
		if (b == defaultValue) map.remove(key) else map[key] = JsonPrimitive(b)
	}

	/**
	 * A null element yields the text null rather than a Kotlin null.
	 */
	@JvmStatic
	fun toJsonString(element: JsonElement?): String {
		if (element == null) return "null"
		val json = Json { coerceInputValues = true; ignoreUnknownKeys = true }
		return json.encodeToString(JsonElement.serializer(), element)
	}

	@JvmStatic
	fun toJsonStringNonNull(e: JsonElement): String {
		val json = Json { encodeDefaults = true }
		return json.encodeToString(JsonElement.serializer(), e)
	}

	@JvmStatic
	fun toJsonStringOrNull(element: JsonElement?): String? {
		if (element == null) return null
		return toJsonStringNonNull(element)
	}

	/**
	 * element must be null or a JsonObject; any other element, JsonNull included, throws from
	 * jsonObject, and so does a present value that is not an array.
	 */
	@JvmStatic
	fun getArray(element: JsonElement?, name: String): JsonArray? {
		val obj = element?.let { it.jsonObject } ?: return null
		val value = obj[name] ?: return null
		return value.jsonArray
	}

	/**
	 * contentOrNull turns a JSON null value into null and a number into its text, so 5 reads as
	 * "5"; an object or array value throws from jsonPrimitive.
	 */
	@JvmStatic
	fun getString(element: JsonElement?, name: String): String? {
		val obj: JsonObject = element?.let { it.jsonObject } ?: return null
		return obj[name]?.let { it.jsonPrimitive }?.let { it.contentOrNull }
	}

	/** getString, getObject and getArray under the short names the forecast cache reads. */
	@JvmStatic
	fun str(element: JsonElement?, name: String): String? = getString(element, name)

	@JvmStatic
	fun obj(element: JsonElement?, path: String): JsonObject? = getObject(element, path)

	@JvmStatic
	fun arr(element: JsonElement?, name: String): JsonArray? = getArray(element, name)

	/**
	 * JsonNull is checked first because jsonObject would throw on it; a key whose value is JSON
	 * null also gives defaultValue.
	 */
	@JvmStatic
	fun getStringOrDefault(element: JsonElement?, name: String, defaultValue: String): String {
		if (element is JsonNull) return defaultValue
		val obj: JsonObject = element?.let { it.jsonObject } ?: return defaultValue
		return obj[name]?.let { it.jsonPrimitive }?.let { it.contentOrNull } ?: defaultValue
	}

	@JvmStatic
	fun getBoolean(element: JsonElement?, name: String, defaultValue: Boolean = false): Boolean {
		return checkNotNull(getBooleanOrNull(element, name, defaultValue))
	}

	@JvmStatic
	fun getBooleanOrNull(element: JsonElement?, name: String, defaultValue: Boolean? = null): Boolean? {
		if (element is JsonNull) return defaultValue
		val obj: JsonObject = element?.let { it.jsonObject } ?: return defaultValue
		return obj[name]?.let { it.jsonPrimitive }?.let { it.booleanOrNull } ?: defaultValue
	}

	/**
	 * A missing element, a missing key or non-numeric content gives NaN, which matches putDouble
	 * removing the key for NaN.
	 */
	@JvmStatic
	fun getDouble(element: JsonElement?, name: String): Double {
		val obj: JsonObject = element?.let { it.jsonObject } ?: return Double.NaN
		return obj[name]?.let { it.jsonPrimitive }?.let { it.doubleOrNull } ?: Double.NaN
	}

	@JvmStatic
	fun getFloat(element: JsonElement?, name: String): Float {
		val obj: JsonObject = element?.let { it.jsonObject } ?: return Float.NaN
		return obj[name]?.let { it.jsonPrimitive }?.let { it.floatOrNull } ?: Float.NaN
	}

	@JvmStatic
	fun getFloatOrDefault(element: JsonElement?, name: String, defaultValue: Float): Float {
		val obj: JsonObject = element?.let { it.jsonObject } ?: return defaultValue
		return obj[name]?.let { it.jsonPrimitive }?.let { it.floatOrNull } ?: defaultValue
	}

	/**
	 * intOrNull parses the content, so "1.5" or a number beyond the Int range gives defaultValue.
	 */
	@JvmStatic
	fun getIntOrDefault(element: JsonElement?, name: String, defaultValue: Int): Int {
		if (element is JsonNull) return defaultValue
		val obj: JsonObject = element?.let { it.jsonObject } ?: return defaultValue
		return obj[name]?.let { it.jsonPrimitive }?.let { it.intOrNull } ?: defaultValue
	}

	@JvmStatic
	fun getLongOrDefault(element: JsonElement?, name: String, defaultValue: Long): Long {
		if (element is JsonNull) return defaultValue
		val obj: JsonObject = element?.let { it.jsonObject } ?: return defaultValue
		return obj[name]?.let { it.jsonPrimitive }?.let { it.longOrNull } ?: defaultValue
	}

	// path segments are separated by "/"
	@JvmStatic
	fun getObject(element: JsonElement?, path: String): JsonObject? {
		// A missing key or a JSON null value gives null; any other non-object value throws from
		// jsonObject.
		val value: JsonElement? = getByPath(element, path)
		if (value == null) return null
		if (value is JsonNull) return null
		return value.jsonObject
	}

	@JvmStatic
	fun hasKey(element: JsonElement?, name: String): Boolean {
		if (element == null) return false
		if (element is JsonNull) return false
		val obj: JsonObject = element.jsonObject
		return obj[name] != null
	}

	/**
	 * isLenient also accepts unquoted keys and string values; malformed text throws.
	 */
	@JvmStatic
	fun parseJson(text: String): JsonElement {
		return Json { isLenient = true }.parseToJsonElement(text)
	}

	/**
	 * Null text gives null, and unparsable text also gives null because parseResult holds the
	 * error in its JsonResult; text that parses to a non-array still throws.
	 */
	@JvmStatic
	fun parseArray(s: String?) = parseResult(s)?.element?.let { it.jsonArray }

	@JvmStatic
	fun parseObject(text: String): JsonObject = parseJson(text).jsonObject

	@JvmStatic
	fun parseObjectOrNull(s: String?): JsonObject? {
		if (s == null) return null
		return parseObject(s)
	}

	@JvmStatic
	fun parseObjectSafe(s: String?) = parseResult(s)?.element?.let { it.jsonObject }

	@JvmStatic
	fun parseResult(s: String?): JsonResult? {
		if (s == null) return null
		// Every exception from parseJson is caught into the result, so each JsonResult has exactly
		// one of element or exception set.
		return try {
			JsonResult(parseJson(s))
		} catch (e: SerializationException) {
			JsonResult(exception = e)
		} catch (e: IllegalStateException) {
			JsonResult(exception = e)
		} catch (e: Exception) {
			JsonResult(exception = e)
		}
	}

	class JsonResult(val element: JsonElement? = null, val exception: Exception? = null)

	/**
	 * Builds an empty map, stores a JsonObject made from it under name, and returns that map to
	 * the caller.
	 */
	fun putNewObject(parentMap: MutableMap<String, JsonElement>, name: String): MutableMap<String, JsonElement> {
		val o = mutableMapOf<String, JsonElement>()
		putObject(parentMap, name, JsonObject(o))
		return o
	}

	fun getByPath(element: JsonElement?, path: String): JsonElement? {
		// Recurses one segment at a time: for "a/b/c" it takes getObject(element, "a"), then "b"
		// of that object, and returns key "c" of the result; a missing step yields null.
		val i = path.indexOf("/")
		if (i != -1) {
			val objName = path.substring(0, i)
			val rest = path.substring(i + 1)
			return getByPath(getObject(element, objName), rest)
		}
		return element?.let { it.jsonObject }?.let { it[path] }
	}

	fun isNonEmpty(element: JsonElement?): Boolean {
		if (element == null) return false
		val obj: JsonObject = element.jsonObject
		return obj.isNotEmpty()
	}

	fun toMap(obj: JsonObject?): MutableMap<String, JsonElement> {
		val map = mutableMapOf<String, JsonElement>()
		if (obj == null) return map
		// Copies entries only, so nested elements are shared with obj; a null obj gives a new
		// empty map.
		for (entry in obj) {
			map[entry.key] = entry.value
		}
		return map
	}
}
