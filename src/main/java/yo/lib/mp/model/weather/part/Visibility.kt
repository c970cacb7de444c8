/*
 * Keeps a visibility as either a distance or the "unlimited" marker, and both property setters
 * keep the text value, the flag and the error consistent. A NaN distance while not unlimited means
 * "notProvided", the one state isProvided rejects. resolveDistance turns unlimited into 50000.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.yodata.YoString

open class Visibility : YoString() {
    var isUnlimited = false
        set(isUnlimited) {
            if (field == isUnlimited) return
            field = isUnlimited
            if (isUnlimited) {
                super.value = "unlimited"
                distance = Float.NaN
            }
            error = null
        }
    var distance = Float.NaN
        set(distance) {
            // A Float NaN never equals itself here, so assigning NaN always reruns the error
            // update; clear relies on this to end in "notProvided".
            if (field == distance) return
            field = distance
            if (!field.isNaN()) isUnlimited = false
            error = if (field.isNaN() && !isUnlimited) "notProvided" else null
        }

    override fun clear() {
        super.clear()
        isUnlimited = false
        distance = Float.NaN
    }

    override fun isProvided(): Boolean {
        return error != "notProvided"
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        distance = Float.NaN
        isUnlimited = false
        val s = value
        if (s == null) {
            error = "notProvided"
            return
        }
        if ("unlimited" == s) {
            isUnlimited = true
            return
        }
        try {
            // For example, "1500" gives distance 1500 and no error, while non-numeric text keeps
            // "notProvided".
            distance = s.toFloat()
        } catch (nfe: NumberFormatException) {
            error = "notProvided"
        }
        if (distance.isNaN()) {
            error = "notProvided"
        }
    }

    fun resolveDistance(): Float {
        return if (isUnlimited) 50000f else distance
    }

    fun set(visibility: Visibility) {
        super.setString(visibility)
        isUnlimited = visibility.isUnlimited
        distance = visibility.distance
    }
}
