package app.main

import yo.lib.mp.model.YoModel

/**
 * Selects a location and applies the location manager.
 */
internal class LocationSelectAction(
    private val location: String,
) : () -> Unit {
    override fun invoke() {
        val locationManager = YoModel.locationManager
        // Only the exact id "#home" is flagged as home when selecting.
        val isHome = "#home" == location
        locationManager.selectLocation(location, isHome)
        locationManager.apply()
    }
}
