/*
 * Rewrites stored landscape IDs with caller-supplied rules. Each location in
 * LocationInfoCollection and the geolocation info is checked with condition, and replace is called
 * only when condition returns true, so replace may assume the ID passed the check. Each changed
 * record is applied at once. The collection and the location manager are applied once at the end.
 */
package landscape.migration

import app.core.Log2 as Log
import app.util2.AppInitializer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (id: String) -> Boolean, replace: (id: String) -> String) {
        AppInitializer.flushLogs()
        val locationItems = LocationInfoCollection.getMap()
        for ((_, locationItem) in locationItems.entries) {
            // Locations with no landscape ID are skipped, so neither callback ever receives null.
            val id = locationItem.getLandscapeId() ?: continue
            if (condition(id)) {
                val replacement = replace(id)
                Log.i("LandscapeIdReplacer", "replace: location landscapeId $id with $replacement")
                locationItem.setLandscapeId(replacement)
                locationItem.apply()
            }
        }
        val locationManager = YoModel.locationManager
        val geolocationInfo = locationManager.geoLocationInfo
        val id = geolocationInfo.landscapeId
        if (id != null && condition(id)) {
            val replacement = replace(id)
            Log.i("LandscapeIdReplacer", "replace: geolocation landscapeId $id with $replacement")
            geolocationInfo.landscapeId = replacement
            geolocationInfo.apply()
        }
        // Runs even when nothing matched, so both containers are applied on every call.
        LocationInfoCollection.apply()
        locationManager.apply()
    }
}
