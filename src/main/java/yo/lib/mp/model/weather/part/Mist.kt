/*
 * A serialisable mist entity that adds an optional type string, stored under the JSON key type, to
 * the base data-entity fields.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoDataEntity

class Mist : YoDataEntity() {
    /*
     mist type
     */
    @JvmField
    var type: String? = null

    override fun clear() {
        super.clear()
        type = null
    }

    init {
        // A new instance starts with error notProvided until JSON or setContent supplies data.
        error = "notProvided"
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putString(map, "type", type)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        type = if (json != null) JsonUtils.getString(json, "type") else null
    }

    fun setContent(p: Mist) {
        super.setDataEntity(p)
        type = p.type
    }

    override fun toString(): String {
        return "type=" + type
    }
}
