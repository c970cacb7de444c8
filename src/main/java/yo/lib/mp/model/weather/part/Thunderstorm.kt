/*
 * Records whether a thunderstorm is present, plus an optional rate. An instance starts as
 * "notProvided" and stays so until setHave or a JSON read changes the error state. toString prints
 * the rate only when it is not NaN.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoDataEntity

class Thunderstorm : YoDataEntity() {
    private var have = false
    var rate = Float.NaN

    init {
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        have = false
        rate = Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putBooleanIfChanged(map, "have", have, false)
        JsonUtils.putFloat(map, "rate", rate)
    }

    fun have(): Boolean {
        return have
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        have = false
        // A null object leaves have false; otherwise "have" is read with true passed as the
        // fallback argument.
        if (json != null) {
            have = JsonUtils.getBoolean(json, "have", true)
        }
        rate = JsonUtils.getFloat(json, "rate")
    }

    fun setContent(p: Thunderstorm) {
        super.setDataEntity(p)
        have = p.have()
        rate = p.rate
    }

    fun setHave(have: Boolean) {
        // Clears the error so the entity no longer carries "notProvided", whatever the flag value
        // is.
        error = null
        this.have = have
    }

    override fun toString(): String {
        val result = StringBuilder()
        result.append("have=");result.append(have())
        if (!rate.isNaN()) {
            result.append(", rate=");result.append(rate)
        }
        return result.toString()
    }
}
