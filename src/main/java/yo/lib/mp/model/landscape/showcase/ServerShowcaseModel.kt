/*
 * Parses the server's showcase response into a version timestamp, a total group count and the list
 * of groups, each built by ServerGroupModel.fromJson. groups is lateinit, so it must be set before
 * groupMap is called, as fromJson does.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerShowcaseModel {
    var versionTimestamp: String? = null
    var totalGroupCount: Int = 0
    lateinit var groups: List<ServerGroupModel>

    /**
     * Builds a new map on each call; when two groups share an id, the later one in the list wins.
     */
    fun groupMap(): Map<Long, ServerGroupModel> {
        val map = HashMap<Long, ServerGroupModel>()
        for (group in groups) {
            map[group.id] = group
        }
        return map
    }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTime = JsonUtils.getString(json, "versionTimestamp")
            val totalGroupCount = JsonUtils.getIntOrDefault(json, "totalGroupCount", 0)
            val groups: MutableList<ServerGroupModel> = ArrayList()
            // A missing groups array gives an empty list, not an error.
            val jsonGroups = JsonUtils.getArray(json, "groups")
            if (jsonGroups != null) {
                for (o in jsonGroups) {
                    val groupModel = ServerGroupModel.fromJson(o)
                    groups.add(groupModel)
                }
            }
            val result = ServerShowcaseModel()
            result.versionTimestamp = versionTime
            result.totalGroupCount = totalGroupCount
            result.groups = groups
            return result
        }
    }
}
