/*
 * Shows a tooltip over the radar button whose heading reads Radar or Map, depending on the
 * selected location's country, above the same subtitle. The companion allows it only with the map
 * available, neither radar key seen, the remote config flag on, rain forecast today for the
 * selected location, and the remind counter passing. onStart advances that counter only when the
 * tooltip is ready to show.
 */
package app.guide2

import i18n.Strings
import app.ui4.UiButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import math.MathUtil

class RadarButtonGuide(host: GuideController) : TooltipGuide(host) {
    init {
        analyticsEvent = "radar_button_guide_launch"
        featureKey = "radarButton"
        val locationManager = YoModel.locationManager
        // Throws if the selected id resolves to no location, so a selected location is required to
        // build this guide.
        val location = locationManager.resolveId(locationManager.selectedId)
        checkNotNull(location)
        val info = LocationInfoCollection.get(location)
        // USA locations and countries accepted by isForecaRadarCountry get the Radar heading; all
        // others get Map.
        val isRadar = info.isUsa || LocationConstants.isForecaRadarCountry(info.countryId)
        val title = if (isRadar)  (Strings.get("Radar") + "\n" + Strings.get("See where rain and clouds are moving.")) else (Strings.get("Map") + "\n" + Strings.get("See where rain and clouds are moving."))
        tooltipTitle = title
    }

    override val anchorView: UiButton
        get() = root.radarButton

    override fun onStart() {
        super.onStart()
        if (isReadyToShow()) {
            GeneralOptions.radarButtonGuideRemindCounter = GeneralOptions.radarButtonGuideRemindCounter + 1
        }
    }

    companion object {
        val shouldShow: Boolean
            get() {
                if (!YoModel.isMapAvailable) return false
                // Either the button's own key, matching featureKey, or the general radar key hides
                // the guide.
                val seen = GeneralOptions.wasFeatureSeen("radarButton")
                if (seen) return false
                val seen2 = GeneralOptions.wasFeatureSeen("radar")
                if (seen2) return false
                val show = YoModel.remoteConfig.getBoolean("show_radar_button")
                if (!show) return false
                // The forecast check builds a temporary Location and disposes it before the result
                // is used.
                val location = Location(YoModel.locationManager, "checkForecastForRadarGuide")
                location.select(YoModel.locationManager.selectedId)
                val willRain = location.weather.forecast.checkPrecipitationToday()
                location.dispose()
                if (!willRain) return false
                val seenCounter: Int = GeneralOptions.radarButtonGuideRemindCounter
                // When shouldRemind rejects the counter, it is advanced by one, for example from 2
                // to 3, and false is returned, so each rejected read moves it.
                if (!(MathUtil.shouldRemind(seenCounter))) {
                    GeneralOptions.radarButtonGuideRemindCounter = seenCounter + 1
                    return false
                }
                return true
            }

    }
}
