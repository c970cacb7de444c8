package suggestion

import org.json.JSONObject

/**
 * Encodes a location search suggestion as the intent data of its row. The app reads the data
 * back as JSON when it is opened with ACTION_VIEW (its "geoname_id" names the location), so the
 * data is the suggestion's own JSON text.
 */
object IntentDataEncoder {
    @JvmStatic
    fun encode(item: JSONObject): String = item.toString()
}
