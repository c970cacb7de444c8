/*
 * Date value that keeps both the text read from JSON and the number parsed from it, with 0 when
 * there is no text.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.time.TimeUtils
import rs.lib.mp.json.JsonUtils

class YoDate : YoDataEntity() {
    @JvmField
    var value: Long = 0

    /**
     * Set only by reflectJson, and fillMap writes this text rather than value, so a value set in
     * code alone is not serialized.
     */
    private var dateString: String? = null

    /**
     * Copies value, error and source but not dateString, so serializing the copy writes its own
     * earlier text.
     */
    fun setDate(p: YoDate) {
        value = p.value
        error = p.error
        source = p.source
    }

    override fun clear() {
        super.clear()
        value = 0
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putString(map, "value", dateString)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        dateString = JsonUtils.getString(json, "value")
        value = if (dateString != null) {
            TimeUtils.parse(dateString!!)
        } else {
            0
        }
    }

    override fun toString(): String {
        return "${TimeUtils.format(value)}"
    }
}
