/*
 * Keeps the selected location and its city-level LocationInfo, and edits that city's per-request
 * weather providers ("current", "forecast") and its station. selectLocation, or
 * reloadSelectedLocation, must run first: until then cityLocationInfo is null, the provider
 * setters do nothing to the city, getProviderId returns null and position is (0, 0). The setters
 * write to the city record. When asked to apply, they apply the city first and then invalidate and
 * apply the location manager, the same order applyChanges uses.
 */
package app.stations

import astro.MoonEphemeris
import geo.LatLng2
import app.core.Log2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class LocationSettings {
    private var selectedLocationId: String? = null
    var locationInfo: LocationInfo? = null
        private set
    var cityLocationInfo: LocationInfo? = null
        private set
    private val locationManager: LocationManager
        get() = YoModel.locationManager
    /**
     * Created on the first isWithinDistance call, not when LocationSettings is built.
     */
    private val distanceCalculator by lazy { MoonEphemeris() }

    val forecastProviderName: String
        get() {
            // The city's own forecast override is used first. With no override, the global
            // resolved forecast provider is used, and a provider with no name gives "".
            val id = getProviderId("forecast")
            return WeatherManager.getProviderName("forecast", id ?: WeatherManager.resolveProviderId("forecast")) ?: ""
        }

    val position: LatLng2
        get() {
            var latitude = 0.0
            var longitude = 0.0
            val location = cityLocationInfo
            // When geolocation is enabled and "#home" is selected, the live geo position is used
            // instead of the city's. With neither geolocation nor a city, the result is (0.0,
            // 0.0).
            if (locationManager.isGeoLocationEnabled && selectedLocationId == "#home") {
                val geo = locationManager.geoLocationInfo
                latitude = geo.latitude
                longitude = geo.longitude
            } else if (location != null) {
                latitude = location.earthPosition.latitude.toDouble()
                longitude = location.earthPosition.longitude.toDouble()
            }
            return LatLng2(latitude, longitude)
        }

    fun reloadSelectedLocation() {
        selectLocation(locationManager.selectedId)
    }

    fun selectLocation(locationId: String) {
        selectedLocationId = locationId
        // If the city id does not resolve, cityLocationInfo keeps whatever value it held before.
        locationManager.resolveCityIdOrNull(locationId)?.let {
          cityLocationInfo = LocationInfoCollection.get(it)
        }
        // Throws IllegalStateException if the id does not resolve. By then selectedLocationId and
        // cityLocationInfo have already been updated.
        locationInfo = LocationInfoCollection.get(checkNotNull(locationManager.resolveId(locationId)))
    }

    fun isWithinDistance(time: Long, locationInfo: LocationInfo): Boolean {
        distanceCalculator.setTime(time)
        // Sets the ephemeris time, then takes the topocentric position for the location's earth
        // position. Returns true when that altitude is negative.
        val p = distanceCalculator.topocentricPosition(locationInfo.earthPosition)
        return p.altitude < 0
    }

    fun applyChanges() {
        if (cityLocationInfo != null) {
            cityLocationInfo!!.apply()
        }
        locationManager.invalidate()
        locationManager.apply()
    }

    fun getProviderId(requestId: String): String? {
        return cityLocationInfo?.getProviderId(requestId)
    }

    fun onCurrentProviderSelected(inputProviderId: String, clearStation: Boolean, apply: Boolean) {
        // "default" and "" both become null, which removes the city override for "current".
        // getProviderId("current") then returns null and callers fall back to the global provider.
        val providerId = if (inputProviderId == "default" || inputProviderId == "") null else inputProviderId
        log("onCurrentProviderSelected: $providerId, apply=$apply")
        cityLocationInfo?.let {
            it.setProviderId("current", providerId)
            // Dropping the station means the current weather is no longer tied to a particular
            // station.
            if (clearStation) {
                it.stationInfo = null
            }
            if (apply) {
                it.apply()
            }
        }
        // The manager is invalidated and applied even when no city is loaded.
        if (apply) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    fun onForecastProviderSelected(inputProviderId: String, apply: Boolean) {
        log("onForecastProviderSelected: $inputProviderId, apply=$apply")
        // Uses the same "default"/"" to null mapping as onCurrentProviderSelected, but the log
        // line shows the raw input.
        val providerId = if (inputProviderId == "default" || inputProviderId == "") null else inputProviderId
        cityLocationInfo?.let {
            it.setProviderId("forecast", providerId)
            if (apply) {
                it.apply()
            }
        }
        if (apply) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    /**
     * providerId is stored as given, and null clears the override. Unlike the other setters, this
     * one never invalidates or applies the location manager.
     */
    fun onStationSelected(providerId: String?, st: StationInfo?, apply: Boolean) {
        log("onStationSelected: providerId=$providerId, st=$st, apply=$apply")
        cityLocationInfo?.let {
            it.setProviderId("current", providerId)
            it.stationInfo = st
            if (apply) {
                it.apply()
            }
        }
    }

    /**
     * The city is applied on every call, with no apply flag. The station is cleared only for the
     * "current" request.
     */
    fun resetProvider(request: String) {
        cityLocationInfo?.let {
            it.setProviderId(request, null)
            if (request == "current") {
                it.stationInfo = null
            }
            it.apply()
        }
    }

    companion object {
        private const val TAG = "WeatherSettingsUtil"
        private fun log(message: String) {
            Log2.logToOutputs(TAG, message)
        }
    }
}
