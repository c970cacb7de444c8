/*
 * Stores a snow level as a single float, NaN when unknown, on top of the common data-entity state.
 * The level is written and read under the "level" key, copied by setContent and reset to NaN by
 * clear.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoDataEntity

class Snow : YoDataEntity() {
    @JvmField
    var level = Float.NaN

    override fun clear() {
        super.clear()
        level = Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putFloat(map, "level", level)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        level = JsonUtils.getFloat(json, "level")
    }

    fun setContent(p: Snow) {
        super.setDataEntity(p)
        level = p.level
    }

    override fun toString(): String {
        val sb = StringBuilder();sb.append("level= ");sb.append(level)
        return sb.toString()
    }
}
