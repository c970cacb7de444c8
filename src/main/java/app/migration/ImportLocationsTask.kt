/*
 * Copies location records from a JSON object's "locations"/"location" array into the options
 * database. doNeed() checks that this array exists, so a null json or a missing key skips the
 * task. doRun() runs on the clock's worker thread and reads the array again. It turns each entry
 * into a parcel of a normalized id plus the entry's full JSON text, then writes all parcels in one
 * transaction of landscapeQueries.
 */
package app.migration

import app.core.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationRepository

class ImportLocationsTask(private val json: JsonObject?) : CoroutineTask(Clock.getWorkerThread()) {
    override fun doNeed(): Boolean {
        val json = json ?: return false
        val locationsJson = JsonUtils.getObject(json, "locations") ?: return false
        // Only presence is checked, so an empty array still returns true and the run inserts
        // nothing.
        val locationArrayJson = JsonUtils.getArray(locationsJson, "location") ?: return false
        return true
    }

    override fun doRun() {
        importLocations()
    }

    private fun importLocations() {
        val locationsJson = JsonUtils.getObject(json, "locations") ?: return
        val locationArrayJson = JsonUtils.getArray(locationsJson, "location") ?: return
        val parcels = ArrayList<LocationRepository.LocationInfoParcel>()
        for (locationInfoElement in locationArrayJson) {
            val locationInfoJson = locationInfoElement.jsonObject
            val serverJson = JsonUtils.getObject(locationInfoJson, "server")
            // Entries whose "server"."id" does not normalize to an id are dropped without any
            // error.
            val id = LocationId.normalizeIdOrNull(JsonUtils.getString(serverJson, "id")) ?: continue
            // The whole entry, not just its "server" part, is stored as the row's JSON.
            val json = JsonUtils.toJsonString(locationInfoJson)
            parcels.add(LocationRepository.LocationInfoParcel(id, json))
        }
        val locationQueries = MpOptionsDatabaseAccess.db.landscapeQueries
        // Parcels are built first so that all parsing finishes before the transaction opens, and
        // the inserts then commit together.
        locationQueries.transaction {
            for (parcel in parcels) {
                locationQueries.insertLocation(parcel.id, parcel.json)
            }
        }
    }
}
