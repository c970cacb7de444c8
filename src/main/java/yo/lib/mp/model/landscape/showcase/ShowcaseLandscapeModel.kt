/*
 * Holds one showcase landscape's fields as parsed from a server JSON object. The companion's
 * fromJson reads each key, falling back to defaults where a key is missing, and fills a fresh
 * instance; hasView then queries the parsed view list.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import json.JsonCasts
import rs.lib.mp.json.JsonUtils

class ShowcaseLandscapeModel {
    @JvmField
    var id = 0
    var name: String? = null
    var version = 0
    /**
     * Stays null when the JSON has no "isPremium" key, so an absent flag can be told apart from an
     * explicit false.
     */
    var isPremium: Boolean? = null
    var isWithWater = false

    var downloads: Long = 0

    var views: Array<String> = emptyArray()

    /**
     * Linear scan using exact string equality; returns false when views is empty.
     */
    fun hasView(viewId: String): Boolean {
        for (view in views) {
            if (view == viewId) {
                return true
            }
        }
        return false
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val id = JsonUtils.getIntOrDefault(json, "id", 0)
            val name = JsonUtils.getString(json, "name")
            val version = JsonUtils.getIntOrDefault(json, "version", 0)
            val isPremium = if (JsonUtils.hasKey(json, "isPremium")) JsonUtils.getBoolean(json, "isPremium", false) else null
            val downloads = JsonUtils.getLongOrDefault(json, "downloads", 0)
            val viewList = ArrayList<String>()
            // A missing "views" array yields an empty list, not an error.
            for (viewJson in JsonUtils.getArray(json, "views") ?: emptyList()) {
                // Each element is read as a JSON primitive and stored as its string content.
                viewList.add(JsonCasts.primitive(viewJson).content)
            }
            val model = ShowcaseLandscapeModel()
            model.id = id
            model.name = name
            model.version = version
            model.isPremium = isPremium
            model.isWithWater = JsonUtils.getBoolean(json, "isWithWater", false)
            model.downloads = downloads
            model.views = viewList.toTypedArray()
            return model
        }
    }
}
