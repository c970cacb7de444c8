/*
 * Downloads location suggestions for a search query and turns the JSON reply into Suggestion
 * objects. The URL is built from the query once, at construction, by
 * LocationSuggestionTaskKt.buildUrl. When the inherited download finishes, doFinish reads the
 * reply, which must be a JSON array of objects, and fills suggestions. suggestions stays null if
 * the download failed or the reply was not an array.
 */
package yo.lib.mp.model.location

import app.telemetry.CrashReporting
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent

/**
 * Builds location suggestions from server loaded data
 * @param query user's search input text
 */
class LocationSuggestionTask(val query: String) : JsonDownloadTask(LocationSuggestionTaskKt.buildUrl(query)) {
    class Suggestion(val id: String,
                     val value: String,
                     val name: String) {
        var featureCode: String? = null
    }

    var suggestions: Array<Suggestion>? = null

    override fun doFinish(e: TaskEvent) {
        // On failure, suggestions is left null, not set to an empty array.
        if (!isSuccess()) return

        val result = json
        // A reply that is not an array is reported with its raw data and URL attached, and no
        // suggestions are set.
        if (result !is JsonArray) {
            CrashReporting.setStringKey("debugData", debugGetData())
            CrashReporting.setStringKey("url", this.url)
            CrashReporting.logException(IllegalStateException("Not JsonArray"))
            return
        }
        Log2.info("onSuggestionsLoadFinish: size=${result.size}")
        val list = ArrayList<Suggestion>()
        for (i in result.indices) {
            try {
                val json = result[i] as JsonObject
                // Entries without geoname_id are skipped; a missing value or name becomes "?",
                // while featureCode may stay null.
                val id = JsonUtils.getString(json, "geoname_id") ?: continue
                val value = JsonUtils.getString(json, "value") ?: "?"
                val featureCode = JsonUtils.getString(json, "feature_code")
                val name = JsonUtils.getString(json, "name") ?: "?"
                val s = Suggestion(id, value, name)
                s.featureCode = featureCode
                list.add(s)
            } catch (e: Exception) {
                // A malformed entry, such as an element that is not an object, throws with the URL
                // attached when DebugFlags.debug is set. Otherwise parsing stops and only the
                // entries read before it are kept.
                if (DebugFlags.debug) {
                    throw IllegalStateException("searchUrl=$url", e)
                }
                break
            }
        }
        suggestions = list.toTypedArray()
    }
}
