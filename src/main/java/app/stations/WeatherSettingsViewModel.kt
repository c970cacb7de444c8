/*
 * Backs the weather settings screen. It builds row values for current weather, forecast, location,
 * fix weather and the water temperature, UV index and rain chance parameters, and publishes each
 * through an ObservableValue. City-level overrides are read and written through a private
 * LocationSettings, and global providers through WeatherManager. onViewCreated must run first,
 * because it loads the selected city and every refresher reads location, which throws until a city
 * is loaded. Row clicks become MapRequest navigation events, and provider confirmation dialogs go
 * to the two dialog callbacks.
 */
package app.stations

import app.core.Log2
import settings.FixWeatherItem
import di.MapRequest
import settings.ParameterItem
import dialog.ConfirmDialog
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class WeatherSettingsViewModel : ViewModel() {
    @JvmField
    val currentWeatherItem = ObservableValue(SettingsItem(false))
    @JvmField
    val forecastItem = ObservableValue(SettingsItem(false))
    @JvmField
    val fixWeatherItem = ObservableValue(FixWeatherItem(false))
    @JvmField
    val waterTemperatureItem = ObservableValue(ParameterItem(false))
    @JvmField
    val uvIndexItem = ObservableValue(ParameterItem(false))
    @JvmField
    val rainChanceItem = ObservableValue(ParameterItem(false))
    @JvmField
    val locationItem = ObservableValue(SettingsItem(false))
    @JvmField
    val navigationEvent = EventDispatcher()
    @JvmField
    var onProviderRequiredDialog: ((ConfirmDialog) -> Unit)? = null
    @JvmField
    var onUseProviderDialog: ((ConfirmDialog) -> Unit)? = null

    /**
     * Shows the station summary when a station is chosen. Otherwise it shows the label of the
     * city's current-provider override, or "Default" when there is none.
     */
    private val locationSummary: String
        get() {
            val sb = StringBuilder()
            val id = location.getProviderId("current")
            val st = location.stationInfo
            if (st != null) {
                sb.append(StationsInfoSummaryUtil.buildStationSummary(st))
            } else {
                sb.append(getProviderLabel(id))
            }
            return sb.toString()
        }

    /**
     * Holds the selected city. Every city override read or write in this class goes through it.
     */
    private val settingsUtil = LocationSettings()

    val location: LocationInfo
        get() {
            // Throws IllegalStateException until reloadSelectedLocation has set a city.
            return checkNotNull(settingsUtil.cityLocationInfo)
        }

    private fun isForeca(providerId: String?): Boolean {
        return "foreca" == providerId || "foreca-nowcasting" == providerId
    }

    fun isForecaProvider(providerId: String?): Boolean {
        return "foreca" == providerId || "foreca-nowcasting" == providerId
    }

    /**
     * A null id gives the localized "Default". An id with no provider name gives "".
     */
    private fun getProviderLabel(providerId: String?): String {
        var label = if (providerId == null) {
            Strings.localize("Default")
        } else {
            WeatherManager.getProviderName(providerId) ?: ""
        }
        return label
    }

    private fun isForecastForeca(): Boolean {
        // The fallback uses resolveProviderId, not the possibly null getProviderId.
        val forecastDefaultIsForeca = isForeca(WeatherManager.resolveProviderId("forecast"))
        val forecast = settingsUtil.getProviderId("forecast")
        // True when the city override is foreca-family, or when there is no override and the
        // global default forecast resolves to one.
        return if (forecast != null) isForeca(forecast) else forecastDefaultIsForeca
    }

    private fun isWaterTempSupported(): Boolean {
        // Every global provider must be foreca-family, and every city override must be absent or
        // foreca-family. Example: global forecast "foreca", global current "foreca-nowcasting" and
        // a city current override "x" give false. A null global id also gives false.
        val allDefaultProvidersSupportWaterTemp = isForecaProvider(WeatherManager.getProviderId("forecast")) && isForecaProvider(WeatherManager.getProviderId("current"))
        val currentNonDefaultProviderId = settingsUtil.getProviderId("current")
        val noOtherCurrentProviderSpecifiedOrSupportsWaterTemp = currentNonDefaultProviderId == null || isForecaProvider(currentNonDefaultProviderId)
        val forecastNonDefaultProviderId = settingsUtil.getProviderId("forecast")
        val noOtherForecastProviderSpecifiedOrSupportsWaterTemp = forecastNonDefaultProviderId == null || isForecaProvider(forecastNonDefaultProviderId)
        return allDefaultProvidersSupportWaterTemp && noOtherCurrentProviderSpecifiedOrSupportsWaterTemp && noOtherForecastProviderSpecifiedOrSupportsWaterTemp
    }

    /**
     * With resetProviders, both city overrides and the station are cleared, and each resetProvider
     * call applies the city. The global providers are then set to the foreca pair and all rows
     * except fix weather are rebuilt.
     */
    private fun setDefaultProviders(resetProviders: Boolean) {
        if (resetProviders) {
            settingsUtil.resetProvider("current")
            settingsUtil.resetProvider("forecast")
        }
        WeatherManager.setProviderId("current", "foreca-nowcasting")
        WeatherManager.setProviderId("forecast", "foreca")

        refreshParameters()
        refreshCurrentWeather()
        refreshForecast()
        refreshLocation()
    }

    /**
     * Codes 1, 2 and 3 are the same numbers onPropertyClick sends for the current weather,
     * forecast and location rows. Code 3 skips applyChanges. Any other code returns false, so the
     * caller handles it.
     */
    fun onActivityResult(requestCode: Int): Boolean {
        log("handleActivityResult: $requestCode")
        var done = true
        when (requestCode) {
            1, 2, 3 -> {
                if (requestCode != 3) {
                    settingsUtil.applyChanges()
                }
                refreshCurrentWeather()
                refreshForecast()
                refreshParameters()
                refreshLocation()
            }
            else -> done = false
        }
        return done
    }

    fun onProviderChanged() {
        refreshParameters()
    }

    fun updateParameters() {
        refreshParameters()
    }

    fun onFixWeatherRequested(value: Boolean, state: FixWeatherItem) {
        // Only switching the option on opens the dialog. If no onProviderRequiredDialog callback
        // is set, nothing is shown.
        if (!value) return
        val parameterName = state.title.toString()
        val providerName = "foreca"
        val explanation = Strings.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", parameterName, WeatherManager.getProviderName(providerName))
        val question = Strings.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName(providerName))
        val dialog = ConfirmDialog()
        dialog.message = explanation + "\n\n" + question
        onProviderRequiredDialog?.invoke(dialog)
    }

    fun checkProviderSupport() {
        val providerIdCurrent = settingsUtil.getProviderId("current")
        val providerIdForecast = settingsUtil.getProviderId("forecast")
        // && binds tighter than ||, so the test reads: forecast override non-foreca OR current
        // override non-foreca. Example: forecast null and current "x" opens the dialog. With both
        // overrides null or foreca-family, the global defaults are set and the city overrides
        // stay.
        if (providerIdForecast != null && !isForecaProvider(providerIdForecast) || (providerIdCurrent != null && !isForecaProvider(providerIdCurrent))) {
            val providerName = "foreca"
            val cityName = settingsUtil.cityLocationInfo?.name
            val dialog = ConfirmDialog()
            dialog.message = Strings.format("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderName(providerName), cityName)
            onUseProviderDialog?.invoke(dialog)
        } else {
            setDefaultProviders(false)
        }
    }

    /**
     * Unlike useDefaultProviders, this also removes the city's overrides and station.
     */
    fun resetToDefaults() {
        setDefaultProviders(true)
    }

    /** The global providers move to the defaults; the city's own providers stay. */
    fun useDefaultProviders() {
        setDefaultProviders(false)
    }

    private fun refreshCurrentWeather() {
        // Row id 0 is the value onPropertyClick maps to request 1.
        val item = SettingsItem(true, 0, Strings.localize("Current weather"))
        // This reads the global current provider, not the city override. A station, if set, still
        // takes precedence.
        val apiId = WeatherManager.getProviderId("current")
        val st = location.stationInfo
        if (st != null) {
            item.summary = StationsInfoSummaryUtil.buildStationSummary(st)
        } else {
            item.summary = if (apiId != null) WeatherManager.getProviderName(apiId) ?: "" else Strings.localize("Default")
        }
        currentWeatherItem.value = item
    }

    private fun refreshForecast() {
        var label = Strings.localize("Default")
        val apiId = WeatherManager.getProviderId("forecast")
        if (apiId != null) {
            // An unknown provider name falls back to "Default" here, whereas the current weather
            // row shows "".
            label = WeatherManager.getProviderName(apiId) ?: Strings.localize("Default")
        }
        val item = SettingsItem(true, 1, Strings.localize("Weather forecast"))
        item.summary = label
        forecastItem.value = item
    }

    private fun refreshLocation() {
        val city = settingsUtil.cityLocationInfo
        // Row id 5 maps to request 3 in onPropertyClick.
        val item = SettingsItem(true, 5, city?.name)
        val sb = StringBuilder()
        val currentWeatherProviderId = location.getProviderId("current")
        val forecastWeatherProviderId = location.getProviderId("forecast")
        val st = location.stationInfo
        // "Default" appears only when the city has no override for either request and no station.
        // Example: no current override, no station and a forecast override "foreca" give "Default
        // / " plus the foreca provider name.
        if (currentWeatherProviderId == null && forecastWeatherProviderId == null && st == null) {
            sb.append(Strings.localize("Default"))
        } else {
            sb.append(locationSummary)
            sb.append(" / ")
            sb.append(getProviderLabel(forecastWeatherProviderId))
        }
        item.summary = sb.toString()
        locationItem.value = item
    }

    private fun refreshFixWeather() {
        val locationManager = YoModel.locationManager
        val item = FixWeatherItem(true)
        item.title = Strings.localize("Fix Weather")
        // Checked exactly when the selected location id is "#home".
        item.isChecked = "#home" == locationManager.selectedId
        fixWeatherItem.value = item
    }

    private fun refreshParameters() {
        val isWaterTempSupported = isWaterTempSupported()

        val waterTempItem = ParameterItem(true).also {
            it.parameterId = 2
            it.title = Strings.localize("Water temperature")
            it.isSupported = isWaterTempSupported
            it.isEnabled = !it.isUnavailable()
        }
        waterTemperatureItem.value = waterTempItem
        val uvIndexItem = ParameterItem(true).also {
            it.parameterId = 3
            it.title = Strings.localize("UV index")
            // The UV index row takes the same support flag as the water temperature row.
            it.isSupported = isWaterTempSupported
            it.isEnabled = !it.isUnavailable()
        }
        this.uvIndexItem.value = uvIndexItem

        val rainChanceItem = ParameterItem(true).also {
            it.parameterId = 4
            it.title = Strings.localize("Rain chance")
            // Rain chance depends only on the forecast provider, whether that is the city override
            // or the resolved global default.
            it.isSupported = isForecastForeca()
            it.isEnabled = !it.isUnavailable()
        }
        this.rainChanceItem.value = rainChanceItem
    }

    /**
     * Besides disposing every observable, this drops the navigation listeners and both dialog
     * callbacks, so no events or dialogs reach the view afterwards.
     */
    override fun onDispose() {
        waterTemperatureItem.dispose()
        uvIndexItem.dispose()
        rainChanceItem.dispose()
        currentWeatherItem.dispose()
        forecastItem.dispose()
        fixWeatherItem.dispose()
        navigationEvent.removeAll()
        onProviderRequiredDialog = null
        onUseProviderDialog = null
        locationItem.dispose()
    }

    fun onPropertyClick(id: Int) {
        log("onPropertyClick: $id")
        // Any other row id sends -1, which onActivityResult does not handle and returns false for.
        val newId = when (id) {
            0 -> 1
            1 -> 2
            5 -> 3
            else -> -1
        }
        navigationEvent.fire(MapRequest(newId))
    }

    fun onViewCreated() {
        log("onViewCreated")
        // Must run before the refreshers, because they read location, which needs a loaded city.
        settingsUtil.reloadSelectedLocation()
        refreshCurrentWeather()
        refreshForecast()
        refreshFixWeather()
        refreshParameters()
        refreshLocation()
    }

    fun onViewDestroyed() {
        log("onViewDestroyed")
    }

    companion object {
        private const val TAG = "WeatherSettingsViewModel"
        private fun log(message: String) {
            Log2.logToOutputs(TAG, message)
        }
    }
}
