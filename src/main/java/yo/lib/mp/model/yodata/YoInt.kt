/*
 * Integer value with the shared error and source fields and JSON conversion. setValue and
 * interpolate clear the error, while direct writes to the field leave it unchanged. clear sets
 * value to 0 and marks the entity as not provided.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class YoInt : YoDataEntity() {

    // Assigned directly inside the class, so the error is not reset there
    @JvmField
    var value: Int = 0

    fun getValue(): Int = value

    fun setValue(value: Int) {
        this.value = value
        error = null
    }

    override fun clear() {
        value = 0
        super.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        // This uses the base isProvided, so an entity marked notProvided writes no value key.
        if (!isProvided()) return
        JsonUtils.putInt(map, "value", value)
    }

    fun interpolate(n2: YoInt, f: Float) {
        val n1 = value.toFloat()
        val n2f = n2.value.toFloat()
        if (n1.isNaN() || n2f.isNaN()) return
        // The blend is truncated toward zero: value 10, n2 20 and f 0.25 give 12.5, which is
        // stored as 12.
        value = (n1 + f * (n2f - n1)).toInt()
        error = null
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        if (json == null) {
            value = 0
        } else {
            val s = JsonUtils.getString(json, "value")
            // Missing or non-integer text such as "3.5" gives 0, and error stays as
            // super.reflectJson read it.
            if (s == null) {
                value = 0
                return
            }
            try {
                value = s.toInt()
            } catch (e: NumberFormatException) {
                value = 0
            }
        }
    }

    fun setNumber(p: YoInt) {
        value = p.value
        error = p.error
        source = p.source
    }

    override fun toString(): String {
        // Without an error the value is shown in float form, so 5 becomes "5.0".
        return if (error == null) value.toFloat().toString() else "$value, error  $error"
    }
}
