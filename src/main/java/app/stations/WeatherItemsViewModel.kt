/*
 * Builds a two-row summary, current weather and forecast, for the selected location and opens the
 * matching screen. The init block loads the selected location into LocationSettings. buildItems,
 * reached through refreshItems or updateName, publishes the rows through titleEvent. openItem
 * sends a NavigationRequest carrying the location id through onActivityOpen, which must be
 * assigned before any call because it is lateinit. Both observables are disposed by release and by
 * onDispose.
 */
package app.stations

import app.util2.ArgsBundle
import i18n.Strings
import requests.NavigationRequest
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class WeatherItemsViewModel : ViewModel() {
    companion object {}

    lateinit var onActivityOpen: (NavigationRequest) -> Unit
    val titleEvent = ObservableValue<List<SettingsItem>>(emptyList())
    val nameEvent = ObservableValue("YoWindow")
    private val settings = LocationSettings()

    init {
        settings.reloadSelectedLocation()
    }

    private fun clearEvents() {
        titleEvent.dispose()
        nameEvent.dispose()
    }

    /**
     * Throws IllegalStateException when no location is loaded.
     */
    private val location: LocationInfo
        get() = checkNotNull(settings.locationInfo)

    val stationInfo: StationInfo?
        get() = location.stationInfo

    fun refreshItems() {
        buildItems()
    }

    private fun buildItems() {
        val items = ArrayList<SettingsItem>()
        val currentItem = SettingsItem(true, 0, Strings.localize("Current weather"))
        val stationInfo = location.stationInfo
        // A bound station shows its summary; otherwise the row shows the location's current
        // provider name, falling back to the resolved current provider, and an empty string if no
        // name is found.
        val name =
            if (stationInfo == null) {
                val providerId = location.getProviderId("current")
                WeatherManager.getProviderName("current", providerId ?: WeatherManager.resolveProviderId("current")) ?: ""
            } else {
                StationsInfoSummaryUtil.buildStationSummary(stationInfo)
            }
        currentItem.summary = name
        items.add(currentItem)
        val forecastItem = SettingsItem(true, 1, Strings.localize("Weather forecast"))
        // The forecast row summary comes from the location settings.
        forecastItem.summary = settings.forecastProviderName
        items.add(forecastItem)
        titleEvent.value = items
    }

    fun openItem(item: Int) {
        // Item 0 opens screen 1 (current weather), item 1 opens screen 2 (forecast)
        val intent = when (item) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException("Unknown item $item")
        }
        val args = ArgsBundle()
        // The location id is passed so the opened screen works on this location instead of the
        // global setting.
        args.putString("extra_location_id", location.id)
        onActivityOpen(NavigationRequest(intent, args))
    }

    fun updateName() {
        nameEvent.value = location.name
        buildItems()
    }

    fun release() {
        clearEvents()
    }

    override fun onDispose() {
        clearEvents()
    }
}
