/*
 * Float value where NaN means no data, because isProvided tests only value and not error. Each
 * write through the value setter clears error. Code that needs an error after a write, such as
 * clear, reflectJson and setNumber, therefore sets it afterwards.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

open class YoNumber : YoDataEntity {
    var value: Float = Float.NaN
        set(value) {
            field = value
            error = null
        }

    constructor(): super()

    constructor(value: Float): super() {
        this.value = value
    }

    override fun clear() {
        // Assigned before super.clear so that "notProvided" replaces the null set by the setter.
        value = Float.NaN
        super.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putFloat(map, "value", value)
    }

    fun interpolate(n2: YoNumber, f: Float) {
        val n1 = value
        val n2f = n2.value
        if (n1.isNaN() || n2f.isNaN()) return
        // Linear blend: value 2, n2 6 and f 0.5 give 4, and an f outside 0..1 extrapolates.
        value = n1 + f * (n2f - n1)
        error = null
    }

    fun isNan() = value.isNaN()

    override fun isProvided(): Boolean {
        return !value.isNaN()
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        if (json == null) {
            value = Float.NaN
            // Set after value because the setter would otherwise wipe it.
            error = "notProvided"
            return
        }
        val s = JsonUtils.getString(json, "value")
        if (s == null) {
            value = Float.NaN
            error = "notProvided"
            return
        }
        try {
            value = s.toFloat()
        } catch (e: NumberFormatException) {
            // Unparsable text leaves NaN with error null, because the setter ran last.
            value = Float.NaN
        }
    }

    fun setNumber(p: YoNumber) {
        value = p.value
        // Copied after value, since setting value has just cleared the error.
        error = p.error
        source = p.source
    }

    override fun toString(): String {
        return if (error == null) value.toString() else "$value, error  $error"
    }
}
