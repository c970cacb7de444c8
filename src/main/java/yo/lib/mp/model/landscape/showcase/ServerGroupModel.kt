/*
 * Parses one group object from the server showcase JSON into its id, premium flag, name and
 * landscapes. ServerShowcaseModel.fromJson calls it for each element of the groups array.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerGroupModel {
    var id: Long = 0
    var isPremium: Boolean = false

    @JvmField
    var name: String = ""

    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = emptyList()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // A missing id becomes -1, unlike the field default of 0. ServerShowcaseModel.groupMap
            // keys groups by this id, so several groups without an id end up as one map entry.
            val id = JsonUtils.getLongOrDefault(json, "id", -1L)
            val isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            val name = JsonUtils.getStringOrDefault(json, "name", "")
            val jsonLandscapes = JsonUtils.getArray(json, "landscapes")
            val landscapes: MutableList<ShowcaseLandscapeModel> = ArrayList()
            if (jsonLandscapes != null) {
                for (jsonLandscape in jsonLandscapes) run {
                    val landscape = ShowcaseLandscapeModel.fromJson(jsonLandscape)
                    landscapes.add(landscape)
                }
            }
            val result = ServerGroupModel()
            result.id = id
            result.isPremium = isPremium
            result.name = name
            result.landscapes = landscapes
            return result
        }
    }
}
