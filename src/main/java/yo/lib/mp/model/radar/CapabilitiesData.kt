/*
 * Parses the server's "images" array into ImageData entries and finds one by numeric id with
 * getImageData.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtils

class CapabilitiesData {
    var images: List<ImageData>? = null
    companion object {
        const val ID_GLOBAL_PRECIP_FORECAST = 1
        const val ID_EUROPE_RADAR_AND_PRECIP_FORECAST = 5
        const val ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST = 10
        const val ID_EASTERN_ASIA_RADAR_AND_EXTRAPOLATION = 20
        const val ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST = 21
        const val ID_GLOBAL_PRECIP_FORECAST_15MIN = 22

        fun parseJson(json: JsonElement): CapabilitiesData? {
            val images: MutableList<ImageData> = ArrayList()
            // A missing "images" array fails the whole parse, but an entry that ImageData rejects
            // is just skipped, so the list may be empty.
            val imagesJson = JsonUtils.getArray(json, "images") ?: return null
            for (imageJson in imagesJson) {
                ImageData.parseJson(imageJson)?.let { images.add(it) }
            }
            return CapabilitiesData().also { it.images = images }
        }
    }

    /**
     * Linear scan returning the first match, so with duplicate ids the earliest wins; null when
     * images is unset or nothing matches.
     */
    fun getImageData(id: Int): ImageData? {
        images?.forEach { image ->
            if (image.id == id) {
                return image
            }
        }
        return null
    }
}
