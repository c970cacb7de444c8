/*
 * Frame times for one image: the updated stamp, the list of available time strings, and current,
 * an index into that list.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

import rs.lib.mp.json.JsonUtils

class TimesData {
    lateinit var updated: String
    @JvmField
    var current: Int = -1
    lateinit var available: List<String>

    /**
     * Returns null when current is out of range, including the default -1 or an empty list; for
     * example, current 2 with 3 entries gives the last one.
     */
    fun getCurrent(): String? {
        val n = available.size
        if (current < 0 || current >= n) {
            return null
        }
        return available[current]
    }

    companion object {
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonUtils.getString(json, "updated") ?: return null
            val current = JsonUtils.getIntOrDefault(json, "current", -1)
            val availableJson = JsonUtils.getArray(json, "available") ?: return null
            val available = mutableListOf<String>()
            for (element in availableJson) {
                // Each element must be a JSON primitive, because jsonPrimitive throws
                // IllegalArgumentException otherwise instead of returning null.
                available.add(element.jsonPrimitive.content)
            }
            return TimesData().also {
                it.updated = updated
                it.current = current
                it.available = available
            }
        }
    }
}
