/*
 * Extends a pressure number with trends at the location and at sea level plus a sea-level value.
 * All three are NaN when unknown and are serialised next to the base number fields.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoNumber

class Pressure : YoNumber() {
    /**
     * Trend at the location
     */
    @JvmField
    var trend = Float.NaN

    /**
     * Trend at sea level
     */
    var trendSea = Float.NaN

    /**
     * Pressure value by sea level.
     */
    var valueSea = Float.NaN

    override fun clear() {
        super.clear()
        trend = Float.NaN
        trendSea = Float.NaN
        valueSea = Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        // The location trend goes under key trendLocation, while the key trend holds the sea-level
        // trend; reflectJson reads them back with the same mapping.
        JsonUtils.putFloat(map, "trendLocation", trend)
        JsonUtils.putFloat(map, "trend", trendSea)
        JsonUtils.putFloat(map, "valueSea", valueSea)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        trend = JsonUtils.getFloat(json, "trendLocation")
        trendSea = JsonUtils.getFloat(json, "trend")
        valueSea = JsonUtils.getFloat(json, "valueSea")
    }

    /**
     * Copies all three extras verbatim, NaN included.
     */
    fun setContent(p: Pressure) {
        super.setNumber(p)
        trend = p.trend
        trendSea = p.trendSea
        valueSea = p.valueSea
    }

    override fun toString(): String {
        return super.toString() + "trend=" + trend + ", trendSea=" + trendSea + ", valueSea=" + valueSea
    }
}
