/*
 * Stores one boolean flag inside the landscape info's custom JSON under the given id, reading with
 * a fallback default; each write rebuilds the JSON object, then calls apply on the info.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.landscape.LandscapeInfo

class CustomJsonBooleanRepo(
    val info: LandscapeInfo,
    val id: String,
    val default: Boolean,
) : BooleanRepo {
    override var b: Boolean
        get() {
            return JsonUtils.getBoolean(info.customJson, id, default)
        }
        set(value) {
            // Copies the JSON into a map, since the stored JsonObject itself is not edited in
            // place.
            val customJson = JsonUtils.toMap(info.customJson)
            JsonUtils.putBooleanIfChanged(customJson, id, value, default)
            info.customJson = JsonObject(customJson)
            info.apply()
        }
}
