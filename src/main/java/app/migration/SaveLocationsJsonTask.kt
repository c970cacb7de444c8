/*
 * Merges the "favoriteLocations" and "recentLocations" parts of a JSON object into one object and
 * stores its text under the key "location" in the appdata files table. doNeed() lets the task run
 * when either part exists. Entries from the favorites are copied to the top level, while the
 * recents are nested under a "recentLocations" key. A rollback of the transaction is reported to
 * CrashReporting.
 */
package app.migration

import app.core.Clock
import app.telemetry.CrashReporting
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class SaveLocationsJsonTask(private val json: JsonObject?) : CoroutineTask(Clock.getWorkerThread()) {

    override fun doNeed(): Boolean {
        val buildLocationJson = JsonUtils.getByPath(json, "favoriteLocations")
        val randomLocationJson = JsonUtils.getByPath(json, "recentLocations")
        return buildLocationJson != null || randomLocationJson != null
    }

    override fun doRun() {
        // Migrate favorite and recent locations
        var map = LinkedHashMap<String, JsonElement>()
        val locationFavoritesJson = JsonUtils.getByPath(json, "favoriteLocations")
        if (locationFavoritesJson != null) {
            // Serializing and reparsing yields a JsonObject whose entries can be iterated and
            // copied, and the LinkedHashMap keeps their order.
            val locationFavoritesJsonObject = JsonUtils.parseObject(JsonUtils.toJsonString(locationFavoritesJson))
            for ((key, value) in locationFavoritesJsonObject) {
                map[key] = value
            }
        }
        val locationRecentJson = JsonUtils.getByPath(json, "recentLocations")
        if (locationRecentJson != null) {
            // Written after the favorites, so a favorites entry also named "recentLocations" is
            // replaced here. Example: favorites {"home":..,"lastId":..} plus recents {"items":..}
            // give {"home":..,"lastId":..,"recentLocations":{"items":..}}.
            JsonUtils.putObject(map, "recentLocations", JsonUtils.parseObject(JsonUtils.toJsonString(locationRecentJson)))
        }
        val locationJson = JsonUtils.toJsonString(JsonObject(map))
        val db = MpOptionsDatabaseAccess.db.appdataFilesQueries
        db.transaction {
            // Reports a failed save as a non-fatal error, while the commit hook does nothing.
            afterRollback { CrashReporting.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved.")) }
            afterCommit {}
            db.insert(
                "location",
                locationJson
            )
        }
    }
}
