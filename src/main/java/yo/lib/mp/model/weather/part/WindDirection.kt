/*
 * Adds a variable flag to a numeric wind direction that starts as "notProvided". The flag is
 * written under "variable", read as false when absent or when the object is null, copied by
 * setContent and reset by clear.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoNumber

class WindDirection : YoNumber() {
    @JvmField
    var variable = false

    init {
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        variable = false
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putBooleanIfChanged(map, "variable", variable, false)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        variable = false
        if (json == null) return
        variable = JsonUtils.getBoolean(json, "variable", false)
    }

    fun setContent(p: WindDirection) {
        super.setNumber(p)
        variable = p.variable
    }
}
