/*
 * Extends a text value with a noTranslate flag that travels through JSON under the "no_translate"
 * key, through setContent copies and through toString, and that clear resets to false.
 */
package yo.lib.mp.model.weather.part

import text.CharClass
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoString

/**
 * Holds textual description of the sky.
 */
class SkyDescription : YoString() {
    var noTranslate = false

    override fun clear() {
        super.clear()
        noTranslate = false
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putBooleanIfChanged(map, "no_translate", noTranslate, false)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // A missing object gives false; otherwise the key is read as a string and turned into a
        // boolean by CharClass.parseBoolean.
        noTranslate = json != null && CharClass.parseBoolean(JsonUtils.getString(json, "no_translate"))
    }

    fun setContent(d: SkyDescription) {
        super.setString(d)
        noTranslate = d.noTranslate
    }

    override fun toString(): String {
        val s = super.toString()
        val sb = StringBuilder(s);sb.append(' ');sb.append(noTranslate)
        return sb.toString()
    }
}
