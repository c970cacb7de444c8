/*
 * Switches the app locale to the one at the given shot index, then renames the location for the
 * current shot and reapplies it.
 */
package app.location2

import yo.lib.mp.model.location.Location

internal class ApplyLocationName(
    private val shotIndex: Int,
    private val controller: WeatherShotController,
    private val location: Location,
    private val shotPreset: WeatherShotController.ShotPreset,
) : () -> Unit {
    override fun invoke() {
        val locale = LocaleCatalog.getLocales()[shotIndex]
        LocaleCatalog.applyLocale(locale)
        // With no current shot the locale is still applied, but the name is left untouched.
        if (controller.currentShotId.isEmpty()) return

        // Shot "2" uses the city names of shot "1"
        val shotId = if (controller.currentShotId == "2") "1" else controller.currentShotId
        val mainInfo = checkNotNull(location.mainInfo)
        // A locale name wins over the preset name; with neither, the name is reset.
        val locName = locale.cityNames[shotId] ?: shotPreset.locationName
        if (locName != null) {
            mainInfo.setName(locName)
        } else {
            mainInfo.resetName()
        }
        mainInfo.apply()
        val locationManager = location.locationManager
        locationManager.invalidate()
        locationManager.apply()
    }
}
