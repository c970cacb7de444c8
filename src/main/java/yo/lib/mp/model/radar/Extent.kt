/*
 * Geographic bounds and zoom range of one radar image, read from the "extent" object inside each
 * image entry.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtils

class Extent {
    @JvmField
    var minLat = 0.0
    @JvmField
    var maxLat = 0.0
    @JvmField
    var minLon = 0.0
    @JvmField
    var maxLon = 0.0
    @JvmField
    var minZoom = 0
    @JvmField
    var maxZoom = 0

    companion object {
        /**
         * Never returns null: a missing minZoom or maxZoom becomes 0, and the min and max values
         * are stored as read, without any ordering check.
         */
        fun parseJson(json: JsonElement): Extent {
            val minLat = JsonUtils.getDouble(json, "minLat")
            val maxLat = JsonUtils.getDouble(json, "maxLat")
            val minLon = JsonUtils.getDouble(json, "minLon")
            val maxLon = JsonUtils.getDouble(json, "maxLon")
            val minZoom = JsonUtils.getIntOrDefault(json, "minZoom", 0)
            val maxZoom = JsonUtils.getIntOrDefault(json, "maxZoom", 0)
            return Extent().also {
                it.minLat = minLat
                it.maxLat = maxLat
                it.minLon = minLon
                it.maxLon = maxLon
                it.minZoom = minZoom
                it.maxZoom = maxZoom
            }
        }
    }
}
