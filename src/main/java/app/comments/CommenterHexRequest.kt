/*
 * Extends BaseRequest with a commenterHex key. super.addFields runs first, so the token and the
 * default domain are included as well.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class CommenterHexRequest(commenterToken: String?, private val commenterHex: String) : BaseRequest(commenterToken) {
    override fun addFields(json: MutableMap<String, JsonElement>) {
        super.addFields(json)
        JsonUtils.putString(json, "commenterHex", commenterHex)
    }
}
