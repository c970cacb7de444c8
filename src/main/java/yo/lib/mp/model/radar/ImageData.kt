/*
 * One radar image product, holding its id, title, available times and geographic extent, parsed
 * from one element of the capabilities "images" array.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtils

class ImageData {
    @JvmField
    var id = 0
    lateinit var title: String
    lateinit var times: TimesData
    lateinit var extent: Extent

    companion object {
        fun parseJson(json: JsonElement): ImageData? {
            // A missing id becomes 0. A missing title, times or extent, or times that fail to
            // parse, rejects the entry with null.
            val id = JsonUtils.getIntOrDefault(json, "id", 0)
            val title = JsonUtils.getString(json, "title") ?: return null
            val timesJson = JsonUtils.getByPath(json, "times") ?: return null
            val times = TimesData.parseJson(timesJson) ?: return null
            val extentJson = JsonUtils.getByPath(json, "extent") ?: return null
            val extent = Extent.parseJson(extentJson)
            return ImageData().also {
                it.id = id
                it.title = title
                it.times = times
                it.extent = extent
            }
        }
    }
}
