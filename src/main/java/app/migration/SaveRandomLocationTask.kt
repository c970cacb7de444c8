/*
 * Stores the "random" member of a JSON object's "locationManager" part, as text, under the key
 * "landscape" in the appdata files table, running on the clock's worker thread.
 */
package app.migration

import app.core.Clock
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class SaveRandomLocationTask(private val json: JsonObject?) : CoroutineTask(Clock.getWorkerThread()) {

    override fun doNeed(): Boolean {
        val json = json ?: return false
        val locationManagerJson = JsonUtils.getByPath(json, "locationManager") ?: return false
        // Only "locationManager" is checked here, not the "random" member inside it.
        return true
    }

    override fun doRun() {
        saveRandomLocation()
    }

    private fun saveRandomLocation() {
        val randomLocationInfoJson =
            JsonUtils.toJsonString(JsonUtils.getByPath(JsonUtils.getByPath(json, "locationManager"), "random"))
        val db = MpOptionsDatabaseAccess.db
        // The single insert is wrapped in a transaction on the database object itself.
        db.transaction {
            db.appdataFilesQueries.insert(
                "landscape",
                randomLocationInfoJson
            )
        }
    }
}
