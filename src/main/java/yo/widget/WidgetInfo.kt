/*
 * Holds one placed widget's ids and display settings, and converts them to and from JSON through
 * JsonUtils. writeToJson stores only id, providerId, locationId and showControls. Because of that,
 * scale, title and textSizeMode survive clone() but are lost in a JSON round trip.
 */
package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtils

import yo.lib.mp.model.location.LocationId

/*
This is a class that describes created widget.
*/
class WidgetInfo(id: Int, providerId: Int, locationId: String) : Cloneable {
    /*
     * Widget id set by android system
     */
    @JvmField
    var id: Int
    @JvmField
    var providerId: Int
    @JvmField
    var scale = 0f
    @JvmField
    var locationId: String
    var isShowControls = true

    /** The title a pinned widget was asked for, set before the widget reports in. */
    @JvmField
    var title: String? = null

    /** 1: the temperature text is sized to fit the widget's width. */
    @JvmField
    var textSizeMode = 0

    /**
     * Rejects a location id that is empty after LocationId.stripGn. The id is written as a string,
     * while providerId is written as an int.
     */
    fun writeToJson(parent: MutableMap<String, JsonElement>) {
        if ("" == LocationId.stripGn(locationId)) throw IllegalArgumentException("locationId is an empty string")
        JsonUtils.putString(parent, "id", "" + id)
        JsonUtils.putInt(parent, "providerId", providerId)
        JsonUtils.putString(parent, "locationId", locationId)
        JsonUtils.putBoolean(parent, "showControls", isShowControls)
    }

    public override fun clone(): Any {
        val clone = WidgetInfo(id, providerId, locationId)
        clone.scale = scale
        clone.isShowControls = isShowControls
        clone.title = title
        clone.textSizeMode = textSizeMode
        return clone
    }

    override fun toString(): String {
        return "id=$id, providerId=$providerId, locationId=$locationId"
    }

    companion object {
        /**
         * Missing keys fall back to -1 for both ids and to "#home" for the location. showControls
         * defaults to false only for providerId 3: {"providerId":3} gives isShowControls=false. A
         * null object returns early and keeps the default of true.
         */
        fun fromJson(o: JsonObject?): WidgetInfo {
            val id: Int = JsonUtils.getIntOrDefault(o, "id", -1)
            val providerId: Int = JsonUtils.getIntOrDefault(o, "providerId", -1)
            val locationId: String = checkNotNull(JsonUtils.getStringOrDefault(o, "locationId", "#home"))
            val showControls: Boolean = JsonUtils.getBoolean(o, "showControls", 3 != providerId)
            val result = WidgetInfo(id, providerId, locationId)
            if (o == null) return result
            result.isShowControls = showControls
            return result
        }
    }

    init {
        this.id = id
        this.providerId = providerId
        this.locationId = locationId
    }
}
