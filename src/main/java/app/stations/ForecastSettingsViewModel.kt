/*
 * Lets the user pick a forecast weather provider, either globally or for one location passed in
 * arguments, and applies the pick. loadArguments sets the title, the starting providerId and
 * whether a location was preselected. items lazily builds the list with that providerId checked,
 * and onItemSelected records each pick and flags a change. applyChanges then writes the pick to
 * the location, asks through onConfirmRequest when the location has its own provider, or saves it
 * globally. loadArguments should run before items is first read, because the checked state is
 * fixed when the lazy list is built.
 */
package app.stations

import app.util2.ArgsBundle
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import dialog.ConfirmDialog
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

class ForecastSettingsViewModel : ViewModel() {
    @JvmField
    var onConfirmRequest: ((ConfirmDialog) -> Unit)? = null
    @JvmField
    var onApplied: (() -> Unit)? = null
    /**
     * Set only when the arguments carry a location id; it makes applyChanges write to that
     * location instead of the global setting.
     */
    private var locationPreselected: Boolean = false
    @JvmField
    val titleEvent = ObservableValue("")
    private val serviceName = Strings.localize("Weather service")
    /**
     * "default" matches the first id from getProviderIds.
     */
    private var providerId: String = "default"
    private val settings = LocationSettings()
    /**
     * Becomes true only when onItemSelected gets an id that differs from the current one, and
     * nothing here resets it.
     */
    private var selectionChanged = false

    companion object {
        /**
         * Ids come out in a fixed order: "default" first, then the debug or release providers,
         * then "nws" last when hasNws is true, e.g. two providers with hasNws true give
         * ["default", p1, p2, "nws"].
         */
        fun getProviderIds(hasNws: Boolean): List<String> {
            val providers = if (DebugFlags.useDebugProviders) {
                WeatherManager.DEBUG_FORECAST_PROVIDERS
            } else {
                WeatherManager.FORECAST_PROVIDERS
            }
            val result = ArrayList<String>()
            result.add("default")
            for (i in providers.indices) result.add(providers[i])
            if (hasNws) result += "nws"
            return result
        }

        @JvmStatic
        fun getProviderItems(hasNws: Boolean): List<ProviderEntry> {
            val ids = getProviderIds(hasNws)
            val result: MutableList<ProviderEntry> = ArrayList(ids.size)
            for (i in ids.indices) {
                val id = ids[i]
                var name = WeatherManager.getProviderName(id)
                // A provider without a name gets an empty string rather than null.
                if (name == null) {
                    name = ""
                }
                val item = ProviderEntry()
                // Only this provider id gets a description.
                if (id == "foreca-nowcasting") {
                    item.description = "By Foreca"
                }
                item.providerId = id
                item.name = name
                // The first entry is the default provider
                if (i == 0) {
                    item.name = Strings.localize("Default")
                }
                result.add(item)
            }
            return result
        }
    }

    val items: List<ProviderItem2> by lazy {
        val result = ArrayList<ProviderItem2>()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationManager.selectedId)
        // A city id that does not resolve counts as non-US, so "nws" is offered only for a US city
        // of the selected location.
        val isUsa = cityId?.let { LocationInfoCollection.get(it).isUsa } ?: false
        val items = getProviderItems(isUsa)
        for (item in items) {
            val listItem = ProviderItem2(item.providerId, item.name, item.description?.toString())
            listItem.selectEvent = ItemSelectEvent()
            // The checked flag is computed once, on the first read of items.
            listItem.isChecked = providerId == item.providerId
            result.add(listItem)
        }
        result
    }

    /**
     * With true, the location's own forecast provider is cleared first; in both cases the chosen
     * id becomes the global forecast provider.
     */
    private fun saveSettings(resetLocationSettings: Boolean) {
        Log2.debug("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        if (resetLocationSettings) {
            settings.resetProvider("forecast")
        }
        WeatherManager.setProviderId("forecast", providerId)
    }

    private val providerName: String
        get() {
            val id = providerId ?: WeatherManager.getDefaultProviderId("forecast")
            // An unknown provider gives an empty name.
            return WeatherManager.getProviderName(id) ?: ""
        }

    private fun showLocationConfirm() {
        val request = ConfirmDialog()
        request.message = Strings.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, settings.locationInfo?.name)
        onConfirmRequest?.invoke(request)
    }

    /**
     * Returns true only when a confirmation was requested; it returns false when nothing changed
     * or when the pick was already applied.
     */
    fun applyChanges(): Boolean {
        Log2.info("applyChanges(), selectionChanged=$selectionChanged")
        if (!selectionChanged) return false
        if (locationPreselected) {
            // For a preselected location the pick goes into that location's settings and onApplied
            // fires.
            settings.onForecastProviderSelected(providerId, true)
            onApplied?.invoke()
            return false
        }
        // The location has its own provider, ask before overriding it
        if (settings.getProviderId("forecast") != null) {
            showLocationConfirm()
            return true
        }
        // The location has no provider of its own, so the pick is saved globally without clearing
        // anything, and onApplied is not fired here.
        saveSettings(false)
        return false
    }

    fun requireLocation(): LocationInfo {
        // Throws IllegalStateException when no location is loaded.
        return checkNotNull(settings.locationInfo)
    }

    fun apply(): Boolean {
        return applyChanges()
    }

    fun resetLocationSettings() {
        saveSettings(true)
        onApplied?.invoke()
    }

    fun saveAndClose() {
        saveSettings(false)
        onApplied?.invoke()
    }

    fun onItemSelected(item: ProviderItem2) {
        Log2.debug("ForecastSettingsViewModel", "onItemSelected() ${item.itemId}")
        val id = item.itemId
        if (providerId != id) {
            selectionChanged = true
        }
        providerId = id
    }

    fun loadArguments(args: ArgsBundle?) {
        if (args == null || !args.containsKey("extra_location_id")) {
            // Without a location id, the selected location is reloaded and the global forecast
            // provider is the starting point.
            settings.reloadSelectedLocation()
            titleEvent.value = Strings.localize("Weather forecast")
            providerId = WeatherManager.getProviderId("forecast") ?: "default"
            return
        }
        // A key whose value is null returns early, leaving the title and providerId unchanged.
        val locationId = args.getString("extra_location_id") ?: return
        settings.selectLocation(locationId)
        titleEvent.value = Strings.localize("Weather forecast") + " - " + requireLocation().name
        providerId = settings.getProviderId("forecast") ?: "default"
        locationPreselected = true
    }

    /**
     * Dropping the callbacks keeps late calls from reaching the disposed host.
     */
    override fun onDispose() {
        onConfirmRequest = null
        onApplied = null
    }
}
