/*
 * Translates between a location's landscape assignment and one of three binding ids, stored as the
 * city's own landscape id plus the geo location info's landscape id and override flag. Both
 * methods must run on the main thread, and write persists the city info and then the location
 * manager.
 */
package yo.lib.mp.model.landscape

import app.core.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

object GeoLandscapeBinding {
    const val ID_EVERYWHERE_BUT_ASSIGNED = "everywhereButAssigned"
    const val ID_EVERYWHERE = "everywhere"
    const val ID_LOCATION = "location"
    fun read(locationId: String): String {
        Clock.mainThreadInstance().checkThread()
        val manager = YoModel.locationManager
        val info = LocationInfoCollection.get(manager.resolveCityId(locationId))
        val landscapeId = info.findLandscapeId()
        // "#global" counts as no own landscape; e.g. a city holding "#global" reads
        // ID_EVERYWHERE_BUT_ASSIGNED, but if landscapeOverridesLocation is set every city reads
        // ID_EVERYWHERE.
        val value = if (landscapeId != null && landscapeId != "#global") ID_LOCATION else ID_EVERYWHERE_BUT_ASSIGNED
        val geoInfo = manager.geoLocationInfo
        return if (geoInfo.landscapeOverridesLocation) ID_EVERYWHERE else value
    }

    fun write(locationId: String, landscapeId: String, binding: String?) {
        Clock.mainThreadInstance().checkThread()
        val manager = YoModel.locationManager
        val info = LocationInfoCollection.get(manager.resolveCityId(locationId))
        val geoInfo = manager.geoLocationInfo
        // Any other binding, including null or ID_LOCATION, gives the landscape to this city only
        // and leaves geoInfo.landscapeId unchanged.
        when (binding) {
            ID_EVERYWHERE_BUT_ASSIGNED -> {
                info.setLandscapeId("#global")
                geoInfo.landscapeId = landscapeId
                geoInfo.landscapeOverridesLocation = false
            }
            ID_EVERYWHERE -> {
                info.setLandscapeId("#global")
                geoInfo.landscapeId = landscapeId
                geoInfo.landscapeOverridesLocation = true
            }
            else -> {
                info.setLandscapeId(landscapeId)
                geoInfo.landscapeOverridesLocation = false
            }
        }
        info.apply()
        manager.invalidate()
        manager.apply()
    }
}
