/*
 * View model for the current-weather source screen, where the user picks either a weather provider
 * or a weather station for the selected location or for a location passed in extras.
 * onExtrasReceived must run first: it selects the location, sets the title and creates both list
 * controllers, which most other methods need. Provider and station choices exclude each other:
 * picking one unchecks the other, and each change is reported through onSelectionChanged. On back,
 * applyChanges3 either lets the screen close, applies the choice and finishes, or shows a prompt
 * whose answer leads to saving. Results go to per-location settings in locationStore when a
 * location id was passed, otherwise to global WeatherManager settings.
 */
package app.stations

import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import app.time.TimeUtils
import app.util2.ArgsBundle
import app.telemetry.CrashReporting
import dialog.ConfirmDialog
import di.IntentHolder
import di.LoadStatus
import di.MapRequest
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class CurrentWeatherSettings() : ViewModel() {
    /**
     * Set when the user picks a provider and cleared when a station is selected; with
     * isStationSelected it decides in applyChanges3 whether anything must be saved.
     */
    private var providerChanged: Boolean = false
    /**
     * Records that the forecast provider was switched from the prompt, so saveProvider with
     * applyToAll also resets the location's own forecast provider.
     */
    private var forecastSelected: Boolean = false
    /**
     * Once the forecast prompt is dismissed, shouldRecommendForecast returns false for the rest of
     * this screen's life, so the prompt is not shown again.
     */
    private var forecastDismissed: Boolean = false

    private val title: ObservableValue<String> = ObservableValue("")
    private val serviceName: String = Strings.translate("Weather service")
    private val providerItem: HeaderItem = HeaderItem(serviceName, "p")
    private val providerItems: MutableList<ProviderItem2> = mutableListOf()
    private val locationStore: LocationSettings = LocationSettings()

    private lateinit var providerListController: CurrentWeatherProviderListController
    private lateinit var stationListController: StationListController
    /**
     * Built on first access because locationTitle needs cityLocationInfo, which exists only after
     * onExtrasReceived; it starts expanded only when the map is available.
     */
    private val mapItem: Lazy<HeaderItem> = lazy {
        val item = HeaderItem(locationTitle, "s")
        item.expanded = YoModel.isMapAvailable
        item.title = Strings.translate("Map")
        item
    }
    private val addStationItem: Lazy<ProviderItem> = lazy {
        ProviderItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, description = Strings.translate("Add your weather station"))
    }
    private var extras: ArgsBundle? = null
    /**
     * True only when extras carried a location id; it switches saving from global WeatherManager
     * settings to the per-location settings in locationStore.
     */
    private var hasExtraLocation: Boolean = false

    private var onProviderListChanged: ((ProviderItem2) -> Unit)? = null
    private var onSelectionChanged: ((ProviderItem) -> Unit)? = null
    private var onConfirmDialog: ((ConfirmDialog) -> Unit)? = null
    private var onUseProviderPrompt: ((String) -> Unit)? = null
    private var onLinkOpen: ((String) -> Unit)? = null
    private var onMapRequest: ((MapRequest) -> Unit)? = null
    private var onStationSelectedCallback: ((StationItem) -> Unit)? = null
    private var onLockedStation: (() -> Unit)? = null
    private var onPwsConfirm: ((ConfirmDialog) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    /**
     * With a location id the title becomes the translated label plus " - " plus the city name, and
     * a missing city info throws; without one the stored selected location is reloaded.
     */
    fun onExtrasReceived(extras2: ArgsBundle?) {
        extras = extras2
        val extraLocationId = extras2?.getString("extra_location_id")
        if (extraLocationId == null) {
            locationStore.reloadSelectedLocation()
            title.value = Strings.translate("Current weather")
        }
        else {
            hasExtraLocation = true
            locationStore.selectLocation(extraLocationId)
            val info = locationStore.cityLocationInfo ?: throw IllegalStateException("Required value was null.")
            title.value = Strings.translate("Current weather") + " - " + info.name
        }
        // Providers are initialised before stations, and both read the location selected just
        // above.
        initProviders()
        initStations()
    }

    fun setOnSelectionChanged(callback: ((ProviderItem) -> Unit)?) {
        onSelectionChanged = callback
    }

    fun setOnMapRequest(callback: ((MapRequest) -> Unit)?) {
        onMapRequest = callback
    }

    fun setOnStationSelected(callback: ((StationItem) -> Unit)?) {
        onStationSelectedCallback = callback
    }

    fun setOnConfirmDialog(callback: ((ConfirmDialog) -> Unit)?) {
        onConfirmDialog = callback
    }

    fun setOnUseProviderPrompt(callback: ((String) -> Unit)?) {
        onUseProviderPrompt = callback
    }

    fun setOnPwsConfirm(callback: ((ConfirmDialog) -> Unit)?) {
        onPwsConfirm = callback
    }

    fun setOnLinkOpen(callback: ((String) -> Unit)?) {
        onLinkOpen = callback
    }

    fun setOnLockedStation(callback: (() -> Unit)?) {
        onLockedStation = callback
    }

    fun selectProvider(providerId: String) {
        providerListController.selectProvider(providerId)
    }

    fun setOnStationsLoaded(callback: (() -> Unit)?) {
        // Writes straight to the controller, so initStations must already have run.
        stationListController.onUpdate = callback
    }

    fun onActivityResult(result: IntentHolder) {
        when(result.requestCode) {
            // Result of the station map screen
            11 -> {
                result.getArgs()
                val stationId = result.getArgs().getString("station_id")
                val item = stationListController.items.firstOrNull { it.itemId == stationId } ?: return
                onStationClicked(item)
                onStationSelectedCallback?.invoke(item) ?: return
            }
        }
    }

    /**
     * True means applyChanges3 has taken over the exit by finishing or showing a prompt; false
     * lets the screen close normally.
     */
    fun onBackPressed(): Boolean {
        Log2.logToOutputs("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${isStationSelected()}")
        return applyChanges3()
    }

    private fun applyStationSelection() {
        // The second argument tells the store to use the provider when no station is checked.
        locationStore.onCurrentProviderSelected(providerId3, !isStationSelected(), true)
    }

    fun onLinkClick() {
        Log2.logToOutputs("CurrentWeatherSettingsViewModel", "onLinkClick")
        val link = "https://www.pwsweather.com"
        onLinkOpen?.invoke(link)
    }

    fun onApplyAll() {
        // Applies the chosen provider globally and also drops this location's own overrides.
        saveProvider(true)
        onFinish?.invoke()
    }

    fun onApplyCurrentOnly() {
        saveProvider(false)
        onFinish?.invoke()
    }

    /**
     * Switching to a provider clears any checked station; for an extra location the store's
     * station is cleared too, so only one source remains.
     */
    fun onProviderSelected(item: ProviderItem2) {
        Log2.logToOutputs("CurrentWeatherSettingsViewModel", "onProviderSelected: $item")
        selectProvider(item.itemId)
        providerChanged = true
        deselectStation()
        if (hasExtraLocation) {
            locationStore.onStationSelected(null, null, true)
        }
        validateSelection()
    }

    fun refreshStations() {
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    fun onStationClicked(station: StationItem) {
        // Paid personal stations are blocked unless the license is unlimited; the locked callback
        // lets the UI explain why.
        val isLocked = station.paidPws && !YoModel.licenseManager.isUnlimited
        if (isLocked) {
            onLockedStation?.invoke()
            return
        }

        val info = station.stationInfo
        // PWS stations need confirmation, so selection is deferred to onConfirm. If no PWS listener
        // is set, nothing is selected.
        if (info != null && info.isPws()) {
            val confirm = ConfirmDialog()
            confirm.message = buildConfirmationMessage(info)
            confirm.onConfirm = { selectStation(station) }
            onPwsConfirm?.invoke(confirm)
        }
        else {
            selectStation(station)
        }
    }

    fun onStationInfoClick(station: StationItem) {
        stationListController.requestWeather(station)
    }

    fun onStationMapClick() {
        Log2.logToOutputs("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")
        val position = locationStore.position
        val info = locationStore.cityLocationInfo ?: return
        val args = StationsMapViewModel.createArguments(position.latitude, position.longitude, info.id)
        onMapRequest?.invoke(MapRequest(11, args))
    }

    fun onStationSelected(item: StationItem) {
        // Throws for locked stations, so callers must check the lock first, as onStationClicked
        // does.
        Log2.logToOutputs("CurrentWeatherSettingsViewModel", "onStationSelected: $item")
        val locked = item.paidPws && !YoModel.licenseManager.isUnlimited
        if (locked) {
            throw IllegalStateException("Locked station selected")
        }
        deselectProvider()
        // An empty item id passes no provider id, leaving only the station info.
        val providerId = if ("" == item.itemId) null else item.providerId
        val stationInfo = item.stationInfo
        val useDefaultContext = true
        locationStore.onStationSelected(providerId, stationInfo, useDefaultContext)
        validateSelection()
    }

    val addStationItem2: ProviderItem get() = addStationItem.value

    fun getOnSelectionChanged(): ((ProviderItem) -> Unit)? = onSelectionChanged

    val onProviderListChanged2: ((ProviderItem2) -> Unit)? get() = onProviderListChanged

    fun setOnFinish(callback: (() -> Unit)?) {
        onFinish = callback
    }

    val providerId3: String get() = providerListController.selectedProviderId

    private val providerName3: String get() {
        val providerId = providerId3
        // The "default" id is resolved to the actual current provider so the prompt shows a real
        // name; an unknown id yields an empty name.
        val id = if ("default" == providerId) WeatherManager.resolveProviderId("current") else providerId
        return WeatherManager.getProviderName(id) ?: ""
    }

    private fun initProviders() {
        val locationInfo = locationStore.locationInfo ?: throw IllegalStateException("Required value was null.")
        val cityLocationInfo = locationStore.cityLocationInfo ?: throw IllegalStateException("Required value was null.")
        // The extra location's own setting wins over the global one, with "default" as the
        // fallback. When the city already uses a station, an empty selected id leaves no provider
        // checked.
        var providerId = WeatherManager.getProviderId("current")
        if (hasExtraLocation) {
            providerId = cityLocationInfo.getProviderId("current")
        }
        providerId = providerId ?: "default"
        val selectedProviderId = if (cityLocationInfo.stationInfo == null) providerId else ""
        providerListController = CurrentWeatherProviderListController(locationInfo, selectedProviderId)
        // Forwards each list change to both the selection and the list-changed callbacks.
        providerListController.itemsChangedSignal.add { item: ProviderItem2 ->
            onSelectionChanged?.invoke(item)
            onProviderListChanged2?.invoke(item)
        }
        providerItems.clear()
        providerItems.addAll(providerListController.items.filterIsInstance<ProviderItem2>())
        providerListController.loadWeatherAsync()
    }

    private fun initStations() {
        val stationArgs = buildExtras()
        stationListController = StationListController(stationArgs)
        stationListController.onItemChanged = { item -> onSelectionChanged?.invoke(item) }
        // Loading is skipped only when extras set allow_station_settings to false; missing extras
        // or a missing flag count as allowed.
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    private fun saveProvider(applyToAll: Boolean) {
        // Resetting the location-level overrides first makes the location follow the global
        // current provider set below.
        if (applyToAll) {
            locationStore.resetProvider("current")
            if (forecastSelected) {
                locationStore.resetProvider("forecast")
            }
        }
        WeatherManager.setProviderId("current", providerId3)
    }

    private fun showForecastPrompt() {
        val foreca = WeatherManager.getProviderName("foreca")
        val message = Strings.format("Receive Weather Forecast from \"{0}\" as well?", foreca)
        val confirm = ConfirmDialog()
        confirm.message = message
        // Confirm switches the forecast provider, cancel keeps it and continues the save, and
        // dismiss only suppresses further prompts.
        confirm.onConfirm = { selectForecaster() }
        confirm.onCancel = { keepCurrentProvider() }
        confirm.onDismiss = { dismissForecast() }
        onConfirmDialog?.invoke(confirm)
    }

    private fun promptUseLocation() {
        val providerName = providerName3
        val locationName = locationStore.cityLocationInfo?.name ?: ""
        val message = Strings.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationName)
        onUseProviderPrompt?.invoke(message)
    }

    /**
     * Passes coordinates to the station list, plus the city id and a night flag for the current
     * moment when city info exists.
     */
    private fun buildExtras(): ArgsBundle {
        val args = ArgsBundle()
        val position = locationStore.position
        args.putDouble("extraLatitudeId", position.latitude)
        args.putDouble("extraLongitudeId", position.longitude)
        val info = locationStore.cityLocationInfo
        if (info != null) {
            args.putString("extraLocationId", info.id)
            val moment = TimeUtils.now()
            val night = locationStore.isWithinDistance(moment, info)
            args.putBoolean("extraIsNight", night)
        }
        return args
    }

    private fun isStationSelected(): Boolean = stationItems.any { it.isChecked }

    private fun deselectProvider() {
        val selected = providerItems.firstOrNull { it.isChecked }
        if (selected != null) {
            selected.isChecked = false
            onSelectionChanged?.invoke(selected)
        }
    }

    private fun deselectStation() {
        val selected = stationItems.firstOrNull { it.isChecked }
        if (selected != null) {
            selected.isChecked = false
            onSelectionChanged?.invoke(selected)
        }
    }

    /**
     * Clears both lists before checking the matching station so at most one item is checked, then
     * records the station in the store.
     */
    private fun selectStation(target: StationItem) {
        providerChanged = false
        deselectProvider()
        deselectStation()
        val item = stationItems.firstOrNull { it.itemId == target.itemId }
        if (item != null) {
            item.isChecked = true
            onSelectionChanged?.invoke(item)
        }
        onStationSelected(target)
    }

    /**
     * If the location has its own current provider, the user is asked instead of saving, and false
     * keeps the screen open; otherwise the global provider is saved.
     */
    private fun confirmCurrentProvider(): Boolean {
        if (locationStore.getProviderId("current") != null) {
            promptUseLocation()
            return false
        }
        saveProvider(false)
        return true
    }

    private fun selectForecaster() {
        // For an extra location the forecast choice is stored on the location and the provider or
        // station choice is applied at once.
        if (hasExtraLocation) {
            locationStore.onForecastProviderSelected("foreca", true)
            applyStationSelection()
            onFinish?.invoke()
            return
        }
        forecastSelected = true
        WeatherManager.setProviderId("forecast", "foreca")
        if (confirmCurrentProvider()) {
            onFinish?.invoke()
        }
    }

    private fun dismissForecast() {
        forecastDismissed = true
    }

    private fun keepCurrentProvider() {
        if (confirmCurrentProvider()) {
            onFinish?.invoke()
        }
    }

    /**
     * With an extra location, no checked station and providerChanged false returns false at once,
     * while a checked station applies the selection and finishes. Without one, only a changed
     * provider with no station prompts; true means a dialog is showing or the screen finished.
     */
    fun applyChanges3(): Boolean {
        val hasStation = isStationSelected()
        if (hasExtraLocation) {
            if (!hasStation && !providerChanged) {
                return false
            }
            if (!hasStation && shouldRecommendForecast()) {
                showForecastPrompt()
                return true
            }
            applyStationSelection()
            onFinish?.invoke()
            return true
        }
        Log2.logInfo("applyChanges(), providerChanged=$providerChanged, stationSelected=$hasStation, shouldShowForecaRecommendation=${shouldRecommendForecast()}")
        if (providerChanged && !hasStation) {
            if (shouldRecommendForecast()) {
                showForecastPrompt()
                return true
            }
            if (!confirmCurrentProvider()) {
                return true
            }
        }
        return false
    }

    private fun shouldRecommendForecast(): Boolean {
        if (forecastDismissed) {
            return false
        }
        val providerId = providerId3
        if (hasExtraLocation) {
            // True only when the current provider is one of the two fixed ids and the forecast
            // provider, per location or global, is not already the fixed one.
            return ("foreca" == providerId || "foreca-nowcasting" == providerId) && "foreca" != locationStore.getProviderId("forecast")
        }
        return ("foreca" == providerId || "foreca-nowcasting" == providerId) &&
                "foreca" != WeatherManager.getProviderId("forecast")
    }

    private fun isStationSettingsAllowed(): Boolean {
        return extras?.getBooleanOrDefault("allow_station_settings", true) ?: true
    }

    val title2: ObservableValue<String> get() = title
    val providerItem2: HeaderItem get() = providerItem
    val providerItems2: List<ProviderItem2> get() = providerItems
    val mapItem2: HeaderItem get() = mapItem.value
    val locationTitle: String get() {
        val info = locationStore.cityLocationInfo ?: throw IllegalStateException("Required value was null.")
        return info.name + " - " + Strings.translate("Weather stations")
    }

    val stationItems: List<StationItem> get() = stationListController.items
    val stationState: LoadStatus get() = stationListController.state

    fun validateSelection() {
        // Runs only when DebugFlags.releaseBuild is set. More than one checked item across both
        // lists breaks the exclusivity kept by select and deselect, so list sizes are attached to
        // the crash report before throwing.
        if (!DebugFlags.releaseBuild) return
        val selectedCount = providerItems.count { it.isChecked } + stationItems.count { it.isChecked }
        if (selectedCount > 1) {
            val errorReporter = CrashReporting
            errorReporter.setIntKey("providerItems.size", providerItems.size)
            errorReporter.setIntKey("stationItems.size", stationItems.size)
            throw IllegalStateException("too many items selected")
        }
    }

    /**
     * Drops all UI callbacks and controller listeners so no dialog or selection reaches a disposed
     * view; both controllers must already exist.
     */
    override fun onDispose() {
        providerItems.clear()
        title.dispose()
        onProviderListChanged = null
        onFinish = null
        onSelectionChanged = null
        onPwsConfirm = null
        onConfirmDialog = null
        onUseProviderPrompt = null
        onLinkOpen = null
        onMapRequest = null
        onStationSelectedCallback = null
        onLockedStation = null
        providerListController.clearChangedListeners()
        stationListController.clearCallbacks()
    }

    companion object {
        fun buildConfirmationMessage(stationInfo: StationInfo): String {
            val name = stationInfo.simpleId + " " + stationInfo.name
            var safeName = name
            // Shows only the name when simpleId equals it, otherwise "simpleId name".
            if (stationInfo.simpleId == stationInfo.name) {
                safeName = stationInfo.name ?: ""
            }
            // trimIndent removes the leading newline and the indentation, leaving the warning
            // followed by two newlines, then the question.
            return ("\n     " + Strings.format("Private Weather Stations may not be reliable.") + "\n\n\n     ").trimIndent() +
                Strings.format("Do you really want to receive the weather from \"{0}\"?", safeName)
        }
    }
}
