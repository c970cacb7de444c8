/*
 * Builds a location for the client item and a moment model on it, copies the debug season and
 * weather into the model, then turns on weather auto-update and live astro tracking. dispose
 * releases the model before the location it depends on.
 */
package app.main

import app.core.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

class MomentModelHolder(clientItem: String) {
    val location: Location
    val momentModel: MomentModel

    init {
        location = Location(YoModel.locationManager, clientItem)
        momentModel = MomentModel(location, "main moment model")
        momentModel.day.debugSeasonId = YoModel.debugSeasonId
        momentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        setAutoUpdate(true)
        momentModel.astro.isLiveTracking = true
    }

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }

    fun setAutoUpdate(enabled: Boolean) {
        // When ads are enabled, auto-update stays off whatever the caller passes.
        val enabled = if (DebugFlags.adsEnabled) false else enabled
        val weather = location.weather
        weather.current.setAutoUpdate(enabled)
        weather.forecast.setAutoUpdate(enabled)
    }
}
