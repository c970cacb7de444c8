/*
 * Applies the preset's location name, if any, then invalidates and reapplies the location manager.
 */
package app.location2

import yo.lib.mp.model.location.Location

internal class UpdateLocationName(private val location: Location, private val shotPreset: WeatherShotController.ShotPreset) : () -> Unit {
    override fun invoke() {
        val mainInfo = checkNotNull(location.mainInfo)
        val locName = shotPreset.locationName
        // Unlike ApplyLocationName, a null preset name leaves the current name as it is.
        if (locName != null) {
            mainInfo.setName(locName)
        }
        val locationManager = location.locationManager
        locationManager.invalidate()
        locationManager.apply()
    }
}
