/*
 * Rewrites landscape references after landscape ids have been migrated, using a map from old id to
 * new id. Each collected location whose landscape id is a key gets the mapped id and is saved, and
 * the geolocation entry is then checked the same way. The location manager is invalidated and
 * applied only when at least one reference changed.
 */
package app.landscape.author

import app.core.Log2
import app.util2.AppInitializer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

object LandscapeReferenceMigrator {

    fun updateReferences(migratedIdMap: Map<String, String>) {
        Log2.logInfo("updateLandscapeReferences()")
        AppInitializer.flushLogs()
        var isLandscapesUpdated = false
        for (locationId in LocationInfoCollection.cloneCollectedIds()) {
            val info = LocationInfoCollection.get(locationId)
            val landscapeId = info.getLandscapeId()
            // Ids that are not keys of the map are left as they are.
            if (!migratedIdMap.containsKey(landscapeId)) continue
            info.setLandscapeId(migratedIdMap[landscapeId])
            Log2.logInfo("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=${locationId}")
            info.apply()
            isLandscapesUpdated = true
        }
        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val landscapeId = geoLocationInfo.landscapeId
        if (migratedIdMap.containsKey(landscapeId)) {
            geoLocationInfo.landscapeId = migratedIdMap[landscapeId]
            Log2.logInfo("updateLandscapeReferences: updating landscapeId=$landscapeId in geolocation")
            geoLocationInfo.apply()
            isLandscapesUpdated = true
        }

        // Skipped entirely when nothing matched, so a map with no relevant keys causes no manager
        // update.
        if (isLandscapesUpdated) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }
}
