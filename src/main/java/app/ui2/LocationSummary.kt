/*
 * Builds the text labels that show which current-weather and forecast providers a location uses.
 * `getStationLabel` prefers the attached station info over the current provider id.
 * `getDisplayLabel` joins that label with the forecast provider name, or gives only "Default" when
 * nothing is set.
 */
package app.ui2

import android.text.SpannableStringBuilder
import app.ui.buildStationLabel
import i18n.Strings
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

/**
 * Builds display labels for the weather providers of a location
 */
class LocationSummary(private val cityInfo: LocationInfo) {
    private fun getProviderName(providerId: String?): String {
        // A null id yields the translated "Default". An id for which `WeatherManager` returns no
        // name yields an empty string.
        return if (providerId == null) Strings.translate("Default") else WeatherManager.getProviderName(providerId) ?: ""
    }

    fun getStationLabel(): CharSequence {
        val stationName = cityInfo.getProviderId("current")
        val spannable = SpannableStringBuilder()
        val stationInfo = cityInfo.stationInfo
        if (stationInfo != null) {
            spannable.append(buildStationLabel(stationInfo))
        } else {
            spannable.append(getProviderName(stationName))
        }
        return spannable
    }

    fun getDisplayLabel(): CharSequence {
        val spannable = SpannableStringBuilder()

        val stationId = cityInfo.getProviderId("current")
        val forecastId = cityInfo.getProviderId("forecast")

        // "Default" alone is returned only when all three values are missing. With a forecast id
        // but no current id and no station, the result is "Default / " followed by the forecast
        // provider name.
        if (stationId == null && forecastId == null && cityInfo.stationInfo == null) {
            spannable.append(Strings.translate("Default"))
            return spannable
        }

        spannable.append(getStationLabel())
        spannable.append(" / ")
        spannable.append(getProviderName(forecastId))

        return spannable
    }
}
