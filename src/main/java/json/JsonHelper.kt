package json

import org.json.JSONObject

/** Reads values from org.json objects, as deep-link data and location search results come. */
object JsonHelper {
    /** The string under [name], or null when the key is missing or holds JSON null. */
    @JvmStatic
    fun getString(json: JSONObject, name: String): String? {
        if (!json.has(name) || json.isNull(name)) return null
        return json.optString(name)
    }
}
