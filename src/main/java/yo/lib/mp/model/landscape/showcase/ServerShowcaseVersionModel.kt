/*
 * Parses a server version response and keeps only its versionTimestamp string, which may be null;
 * the full showcase payload carries the same key in ServerShowcaseModel.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val versionTimestamp: String? = JsonUtils.getString(json, "versionTimestamp")
            val result = ServerShowcaseVersionModel()
            result.versionTimestamp = versionTimestamp
            return result
        }
    }
}
