/*
 * Wraps the swimming water temperature as a nested number entity. JSON reading and writing, clear
 * and setContent all delegate to that number, which is nested under the "swimmingTemperature" key,
 * and toString prints it on one labelled line.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoNumber

class Water : YoDataEntity() {
    @JvmField
    var swimmingTemperature = YoNumber()

    override fun clear() {
        super.clear()
        swimmingTemperature.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putObject(map, "swimmingTemperature", swimmingTemperature.toJsonObject())
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        val temperatureJson = JsonUtils.getObject(json, "swimmingTemperature")
        // A missing key hands null on to the number's own reflectJson.
        swimmingTemperature.reflectJson(temperatureJson)
    }

    fun setContent(p: Water) {
        super.setDataEntity(p)
        swimmingTemperature.setNumber(p.swimmingTemperature)
    }

    override fun toString(): String {
        var result = ""
        result += "swimmingTemperature  " + swimmingTemperature + "\n"
        return result
    }
}
