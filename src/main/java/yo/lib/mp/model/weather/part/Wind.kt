/*
 * Combines wind speed, gust speed and direction, starting as "notProvided". Reading fills each
 * part from its own key and accepts gusts either as a plain numeric "speed" inside the "gusts"
 * object or as a full number object. Writing puts gusts only when they are provided. toString
 * lists only parts that are provided and, for gusts and direction, not NaN.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import math.MathUtil
import yo.lib.mp.model.yodata.YoDataEntity

class Wind : YoDataEntity() {
    @JvmField
    var speed = WindSpeed()
    @JvmField
    var gustsSpeed = WindSpeed()
    @JvmField
    var direction = WindDirection()

    init {
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        speed.clear()
        gustsSpeed.clear()
        direction.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putObject(map, "speed", speed.toJsonObject())
        JsonUtils.putObject(map, "direction", direction.toJsonObject())
        if (gustsSpeed.isProvided()) JsonUtils.putObject(map, "gusts", gustsSpeed.toJsonObject())
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // A null object stops after the base read, so speed, gusts and direction keep their
        // previous values.
        if (json == null) return
        speed.reflectJson(JsonUtils.getObject(json, "speed"))
        // Gusts are cleared first, so an absent "gusts" key leaves them empty rather than stale.
        gustsSpeed.clear()
        val gustsJo = JsonUtils.getObject(json, "gusts")
        if (gustsJo != null) {
            val speed = JsonUtils.getFloat(gustsJo, "speed")
            if (!speed.isNaN()) {
                // A numeric speed, for example 12, sets the value directly and clears the error,
                // skipping the object read.
                gustsSpeed.value = speed
                gustsSpeed.error = null
            } else {
                gustsSpeed.reflectJson(gustsJo)
            }
        }
        direction.reflectJson(JsonUtils.getObject(json, "direction"))
    }

    fun setContent(w: Wind) {
        super.setDataEntity(w)
        speed.setContent(w.speed)
        gustsSpeed.setNumber(w.gustsSpeed)
        direction.setContent(w.direction)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (speed.isProvided()) {
            sb.append("speed  ");sb.append(MathUtil.format(speed.value));sb.append("\n")
        }
        if (gustsSpeed.isProvided() && !gustsSpeed.value.isNaN()) {
            sb.append("gustsSpeed  ");sb.append(MathUtil.format(gustsSpeed.value));sb.append("\n")
        }
        if (direction.isProvided() && !direction.value.isNaN()) {
            sb.append("direction  ");sb.append(direction);sb.append("\n")
        }
        return sb.toString()
    }
}
