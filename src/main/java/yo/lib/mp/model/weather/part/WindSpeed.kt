/*
 * Adds a calm flag to a numeric wind speed that starts as "notProvided"; the flag is written under
 * "calm", copied by setContent and reset by clear.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoNumber

class WindSpeed : YoNumber() {
    @JvmField
    var calm = false

    init {
        error = "notProvided"
    }

    public override fun clear() {
        super.clear()
        calm = false
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putBooleanIfChanged(map, "calm", calm, false)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        calm = false
        // A calm reading forces the value to 0, whatever number the object held.
        if (json != null && JsonUtils.getBoolean(json, "calm", false)) {
            calm = true
            value = 0f
        }
    }

    fun setContent(p: WindSpeed) {
        super.setNumber(p)
        calm = p.calm
    }
}
