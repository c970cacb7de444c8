/*
 * Adds a parentHex string, "root" by default, to the fields that AbstractRequest's toJson writes.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class ParentParams : AbstractRequest() {
        var parentHex: String = "root"

        override fun toJson(): JsonObject {
            val result = super.toJson().toMutableMap()
            JsonUtils.putString(result, "parentHex", this.parentHex)
            return JsonObject(result)
        }
}
