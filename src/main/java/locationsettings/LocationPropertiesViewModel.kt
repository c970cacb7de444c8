/*
 * Backs the location properties screen. onViewCreated stores the params, resolves the location and
 * pushes title, toggle, make-home, landscape, season, forecast and ID state into observable values
 * that the view listens to. User actions arrive through the on* methods, which change the location
 * manager or the resolved location info and answer through event dispatchers for navigation,
 * permission requests, messages and prompts. The fields changed, nameChanged and seasonIndex
 * collect edits across calls. done, reached from onBackPressed, writes the season, applies the
 * location manager and dispatches a LocationEditState on finishEvent. onViewCreated must run
 * before any handler that reads the lateinit ids.
 */
package locationsettings

import app.util2.ArgsBundle
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import app.flags.FeatureFlags
import i18n.Strings
import app.location3.LocationEditState
import app.storage.AllowAllStoragePolicy
import app.storage.LandscapeStorage2
import app.storage.Permission
import app.storage.PermissionCallback
import app.storage.PermissionPolicy
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListenerFactory
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import model.ErrorMessage
import requests.NavigationRequest
import uistate.PermissionRequest
import uievents.UseLocationMessage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class LocationPropertiesViewModel : ViewModel() {

    val finishEvent = EventDispatcher()
    /**
     * Defaults to AllowAllStoragePolicy; enableGeoLocation and onUseCurrentLocation ask it about
     * the LOCATION permission.
     */
    var permissionManager: PermissionPolicy = AllowAllStoragePolicy()
    val title = ObservableValue("")
    val toggleState = ObservableValue(ToggleState())

    val makeHomeState = ObservableValue(JsonErrorMapper())

    private lateinit var params: LocationParams
    /**
     * Set by resolveLocation to locationManager.resolveId of locationId, or to lastGeoLocationId
     * when geolocation is active for home and a last geo location is known.
     */
    lateinit var resolvedLocationId: String
        private set
    /**
     * True when the screen was opened for home or after onMakeHomeClick; it gates the toggle, the
     * title and every geolocation check.
     */
    private var home = false
    private lateinit var _locationId: String

    val locationId: String
        get() = _locationId


    private val locationManager get() = YoModel.locationManager

    /**
     * Can be home's geo location
     */
    val locationInfo: LocationInfo
        get() = LocationInfoCollection.get(resolvedLocationId)

    val landscapeName = ObservableValue("")

    val navigationEvent = EventDispatcher()

    val seasonState = ObservableValue(SeasonState())

    val useLocationEvent = EventDispatcher()
    val messageEvent = EventDispatcher()
    val permissionRequestEvent = EventDispatcher()
    val renameEvent = EventDispatcher()
    val seasonEvent = EventDispatcher()
    val namePromptEvent = EventDispatcher()

    var forecastItems = ObservableValue<List<ProviderItem>>(emptyList())
        private set

    fun hasForecastItems() : Boolean = !forecastItems.value.isEmpty()

    val locationIdState = ObservableValue(LocationIdState())

    /**
     * Set by any home or geolocation change; done reports it as isHomeChanged only when home is
     * also true.
     */
    private var changed = false
    /**
     * Set only when onNameChanged gets a name that differs from the current one; done reports it
     * as isRenamed.
     */
    private var nameChanged = false

    /**
     * Index into SeasonMap.SEASONS, or -1 when no season is chosen; indexOf also yields -1 for an
     * id that is not in the list.
     */
    private var seasonIndex: Int = -1

    /**
     * The landscape manifest load in flight, or null when none is running, which lets
     * loadLandscapeManifest start a new one.
     */
    private var manifestTask: LandscapeManifestLoadTask? = null


    /**
     * Loads manifest if needed to show friendly landscape name
     */
    fun loadLandscapeManifest(landscapeId: String) {
        Log2.log(TAG, "loadLandscapeManifest: $landscapeId")
        // Only one load runs at a time, so a call made while a task is pending is ignored even for
        // another landscape id; loadLandscapeIfNeeded cancels the old task first.
        if (LandscapeInfo.isRemote(landscapeId) && manifestTask == null) {
            val task = LandscapeManifestLoadTask(landscapeId)
            // On finish the listener detaches itself and clears manifestTask before it checks
            // success, so a failed load still allows a retry; only a successful load refreshes the
            // name.
            task.onFinishSignal
                .add(
                    EventListenerFactory.create<Any?>(listener = {
                        task.onFinishSignal.removeAll()
                        manifestTask = null

                        if (!task.isSuccess) return@create

                        updateLandscapeName()
                    })
                )

            manifestTask = task
            task.start()
        }
    }

    private fun loadLandscapeIfNeeded() {
        // The name is first computed from any cached manifest, and a download starts only when
        // that leaves it empty and the landscape is remote.
        updateLandscapeName()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (landscapeName.value.isEmpty() && LandscapeInfo.isRemote(landscapeId)) {
            val running = manifestTask
            if (running != null) {
                // A load already running for the same landscape is left alone.
                if (running.landscapeId == landscapeId) return
                // A load for an earlier pick is dropped, so the current landscape's manifest loads.
                running.onFinishSignal.removeAll()
                running.cancel()
                manifestTask = null
            }
            loadLandscapeManifest(landscapeId)
        }
    }

    /**
     * Reset to last geo location if auto detection was turned on.
     */
    private fun disableGeoLocation() {
        Log2.log(TAG, "onGeoLocationDisable")
        // Falls back to the fixed home id, but if a last geo location exists it becomes the new
        // fixed home and the id shown.
        var newLocationId = locationManager.getFixedHomeId()

        val lastGeoLocationId = locationManager.lastGeoLocationId
        if (lastGeoLocationId != null) {
            locationManager.setFixedHomeId(lastGeoLocationId)
            newLocationId = lastGeoLocationId
        }
        locationManager.isGeoLocationOn = false
        // checkNotNull throws IllegalStateException when there is neither a fixed home nor a last
        // geo location.
        _locationId = checkNotNull(newLocationId)
        // resolveLocation must run before the updates, because they read resolvedLocationId
        // through locationInfo.
        resolveLocation()
        updateTitle()
        updateToggleState()
        updateForecastItems()
        changed = true
    }

    private fun enableGeoLocation() {
        Log2.log(TAG, "onGeoLocationEnable")
        // With location services off, the toggle is switched back off and the view gets navigation
        // request 11 instead.
        if (!app.flags.Flags.isLocationEnabled()) {
            val state = toggleState.value
            state.checked = false
            toggleState.value = state
            val request = NavigationRequest(11)
            navigationEvent.dispatch(request)
            return
        }

        // A request is made only when the permission is neither denied nor allowed; on a grant the
        // callback calls enableGeoLocation again, which then passes this check. A denied
        // permission is handled earlier, in onUseCurrentLocation.
        if (!permissionManager.isDenied(Permission.LOCATION) && !permissionManager.isAllowed(
                Permission.LOCATION
            )
        ) {
            val request = PermissionRequest(arrayOf(Permission.LOCATION))
            request.callback = object : PermissionCallback() {
                override fun onResult(grantResults: IntArray) {
                    // An empty result counts as refused and unchecks the toggle.
                    if (grantResults.isEmpty() || !LandscapeStorage2.policy.createResultChecker().isGrantedResult(grantResults)) {
                        val state = toggleState.value
                        state.checked = false
                        toggleState.value = state
                        return
                    }
                    enableGeoLocation()
                }
            }
            permissionRequestEvent.dispatch(request)
            return
        }
        // From here the order follows onViewCreated: resolve first, then refresh each derived
        // state, then show the current location's title in a short message.
        locationManager.isGeoLocationOn = true
        changed = true
        resolveLocation()
        updateTitle()
        updateToggleState()
        loadLandscapeIfNeeded()
        // updateSeasonIndex must run before updateSeasonState, which reads seasonIndex.
        updateSeasonIndex()
        updateSeasonState()
        updateForecastItems()
        // Read after resolveLocation, so the message names the last geo location when one is
        // known.
        val locationInfo = locationInfo
        var message = Strings.localize("Current Location")
        message += ": " + locationInfo.formatTitleWithSubtitle()
        val errorMessage = ErrorMessage(message, isLong = false)
        messageEvent.dispatch(errorMessage)
    }


    fun onBackPressed() {
        Log2.log(TAG, "onBackPressed")
        done()
    }

    fun onDestroyView() {
        // Drops the listeners of every observable and dispatcher so the destroyed view gets no
        // callbacks; the held values themselves are kept.
        Log2.log(TAG, "onDestroyView")
        title.removeAll()
        toggleState.removeAll()
        permissionRequestEvent.removeAll()
        navigationEvent.removeAll()
        messageEvent.removeAll()
        useLocationEvent.removeAll()
        finishEvent.removeAll()
        makeHomeState.removeAll()
        renameEvent.removeAll()
        landscapeName.removeAll()
        seasonState.removeAll()
        seasonEvent.removeAll()
        namePromptEvent.removeAll()
        locationIdState.removeAll()
        forecastItems.removeAll()
    }

    override fun onDispose() {}

    fun onLandscapeClick() {
        Log2.log(TAG, "onLandscapeClick")
        val request = NavigationRequest(12)
        navigationEvent.dispatch(request)
    }

    fun onLandscapeSelected(landscapeId: String) {
        // Writes the landscape to the resolved city's info, then refreshes the name and loads the
        // manifest if the name is still empty.
        val info = resolvedLocationInfo
        info.setLandscapeId(landscapeId)
        info.apply()
        loadLandscapeIfNeeded()
    }

    fun onMakeHomeClick() {
        Log2.log(TAG, "onMakeHomeClick")
        // Makes this location the fixed home and turns geolocation off, then marks the screen as
        // home so done reports isHomeChanged.
        locationManager.isGeoLocationOn = false
        locationManager.setFixedHomeId(locationId)
        changed = true
        home = true
        resolveLocation()
        updateTitle()
        updateToggleState()
        updateMakeHomeState()
    }

    fun onSeasonToggled(checked: Boolean) {
        // Unchecking clears the chosen season. Checking picks no season; it asks the view for a
        // name prompt, passing the current location label or the location title.
        if (!checked) {
            seasonIndex = -1
            updateSeasonState()
        } else {
            val name = if (isGeoLocationActive) Strings.localize("Current Location") else locationInfo.formatTitle()
            namePromptEvent.dispatch(name)
        }
    }

    fun onSeasonClick() {
        seasonEvent.dispatch(seasonIndex)
    }

    fun onRenameClick() {

        Log2.log(TAG, "onRenameClick")
        val locationInfo = resolvedLocationInfo
        val name = locationInfo.name
        renameEvent.dispatch(name)
    }

    fun onNameChanged(name: String) {
        val locationInfo = resolvedLocationInfo
        // nameChanged stays true once set, even if a later rename restores the old name.
        if (locationInfo.name != name) {
            nameChanged = true
        }
        locationInfo.setName(name)
        locationInfo.apply()
        updateTitle()
        updateToggleState()
    }

    fun onSeasonsOpened() {
        seasonEvent.dispatch(seasonIndex)

    }

    fun onSeasonsEnabled() {
        val state = seasonState.value
        state.enabled = true
        seasonState.value = state
        // The picker opens at the first season when none is chosen yet.
        val index = if (seasonIndex < 0) 0 else seasonIndex
        seasonEvent.dispatch(index)
    }

    fun onSeasonSelected(index: Int) {
        Log2.log(TAG, "onSeasonSelected: $index")
        seasonIndex = index
        updateSeasonState()

    }

    fun onUseCurrentLocation(isEnabled: Boolean) {
        Log2.log(TAG, "onUseCurrentLocation: $isEnabled")
        // A denied permission is caught here before enableGeoLocation runs: the toggle is reset
        // and the view gets a UseLocationMessage.
        if (isEnabled && permissionManager.isDenied(Permission.LOCATION)) {
            val state = toggleState.value
            state.checked = false
            toggleState.value = state
            useLocationEvent.dispatch(UseLocationMessage(true))
            return
        }
        // This check also runs for a disable request, so with location services off the toggle
        // leads to navigation and is reset instead of turning geolocation off.
        if (!app.flags.Flags.isLocationEnabled()) {
            val request = NavigationRequest(11)
            navigationEvent.dispatch(request)
            val state = toggleState.value
            state.checked = false
            toggleState.value = state
            return
        }
        if (isEnabled) {
            enableGeoLocation()
        } else {
            disableGeoLocation()
        }
    }

    fun onViewCreated(params: LocationParams) {
        // home must be set first because isGeoLocationActive reads it.
        this.params = params
        home = params.home
        _locationId = params.locationId
        Log2.log(TAG, "onViewCreated: locationId=" + locationId)
        // resolveLocation comes before the updates because they read resolvedLocationId and
        // locationInfo.
        resolveLocation()
        updateTitle()
        updateToggleState()
        updateMakeHomeState()
        loadLandscapeIfNeeded()
        updateSeasonIndex()
        updateSeasonState()
        updateForecastItems()
        updateLocationId()
    }

    fun onForecastItemClick(index: Int) {
        // An index out of range throws from the list; for example, on a geolocation home screen
        // the list is empty, so any index throws. The extra carries locationId, not the resolved
        // id.
        val id = forecastItems.value[index].id
        val actionId: Int
        when (id) {
            "current" -> actionId = 13
            "forecast" -> actionId = 14
            else -> throw IllegalArgumentException("Unknown id - $id")
        }
        val args = ArgsBundle()
        args.putString("extra_location_id", locationId)
        val request = NavigationRequest(actionId, args)
        navigationEvent.dispatch(request)
    }

    /**
     * Only the two actions opened from onForecastItemClick refresh the provider rows; any other id
     * is ignored.
     */
    fun onProviderChanged(actionId: Int) {
        when (actionId) {
            13, 14 -> updateForecastItems()
        }
    }

    /**
     * Geolocation counts only on the home screen; a non-home location never uses it, even when
     * geolocation is enabled.
     */
    private val isGeoLocationActive: Boolean
        get() = home && locationManager.isGeoLocationEnabled

    private val currentStationInfo: StationInfo?
        get() {
            // Null when locationId resolves to no city id; otherwise the city's station info,
            // which may itself be null.
            val id: String = locationManager.resolveCityIdOrNull(locationId) ?: return null
            val locationInfo: LocationInfo = LocationInfoCollection.get(id)
            return locationInfo.stationInfo
        }

    private fun updateToggleState() {
        // Non-home screens get a hidden toggle. For home, checked also needs the feature flag and
        // location services, so the toggle shows unchecked when either is off.
        if (!home) {
            toggleState.value = ToggleState.create()
            return
        }
        val state = ToggleState()
        state.visible = true
        val isFlagEnabled = FeatureFlags.INSTANCE.isEnabled()
        state.checked = isGeoLocationActive && isFlagEnabled && app.flags.Flags.isLocationEnabled()
        state.label = locationInfo.formatTitleWithSubtitle()
        toggleState.value = state
    }

    private fun updateLandscapeName() {
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        var name = ""
        // Stays empty unless the landscape info exists with a loaded manifest; a manifest without
        // a name yields the localized empty string.
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        if (landscapeInfo != null && landscapeInfo.hasManifest) {
            val manifestName = landscapeInfo.manifest.name
            if (manifestName != null) name = manifestName
            name = Strings.localize(name)
        }
        landscapeName.value = name
    }

    private fun updateLocationId() {
        // The row is filled only with the debug flag on, and setLocationId(null) clears idSet.
        // fireValueChanged is needed because the same object is changed in place.
        val id = if (DebugFlags.showLocationId) resolvedLocationId else null
        val locationIdState = locationIdState.value
        locationIdState.setLocationId(id)
        this.locationIdState.fireValueChanged()
    }

    private fun updateMakeHomeState() {
        val state = JsonErrorMapper()
        // Make home is always visible and is enabled only when this location is not already home.
        state.enabled = !home
        state.visible = true
        makeHomeState.value = state
    }

    private fun resolveLocation() {
        // checkNotNull throws if resolveId returns null; for home with geolocation active, a known
        // last geo location then replaces the id.
        resolvedLocationId = checkNotNull(locationManager.resolveId(locationId))
        if (isGeoLocationActive) {
            val lastGeoLocationId = locationManager.lastGeoLocationId
            if (lastGeoLocationId != null) {
                resolvedLocationId = lastGeoLocationId
            }
        }
    }

    private fun updateSeasonState() {
        val seasonState = SeasonState()
        // changed mirrors the debug flag, not user edits.
        seasonState.changed = DebugFlags.showLocationId
        val seasonIndex = seasonIndex
        var seasonId: String? = null
        if (seasonIndex >= 0) {
            seasonId = SeasonMap.SEASONS.get(seasonIndex)
        }
        // The name falls back to winter while no season is chosen
        val nameSeasonId = seasonId ?: "winter"

        // Example: with seasonIndex -1, seasonId stays null, so the label shows winter's localized
        // name while enabled is false.
        val name = SeasonMap.SEASON_NAMES.get(nameSeasonId)
        val localName = Strings.localize(name ?: "")
        seasonState.name = localName
        seasonState.enabled = seasonId != null
        this.seasonState.value = seasonState
    }

    private fun updateSeasonIndex() {
        var seasonId: String? = null
        // Home with geolocation reads the season from the geo location info, other screens from
        // the resolved city. A missing season gives -1.
        if (isGeoLocationActive) {
            seasonId = locationManager.geoLocationInfo.seasonId
        } else {
            seasonId = resolvedLocationInfo.seasonId
        }

        seasonIndex = if (seasonId == null) -1 else SeasonMap.SEASONS.indexOf(seasonId)
    }

    private fun updateTitle() {
        // Active geolocation takes priority, then Home, then the location's own name.
        val title = if (isGeoLocationActive) {
            Strings.localize("Current Location")
        } else if (home) {
            Strings.localize("Home")
        } else {
            locationInfo.name
        }
        this.title.value = title
    }

    private fun updateForecastItems() {
        // Active geolocation shows no provider rows. Otherwise one current and one forecast row
        // are built. A known station replaces the current provider's name with a station summary,
        // and a missing provider name becomes empty.
        if (isGeoLocationActive) {
            forecastItems.value = emptyList()
        } else {
            val items = ArrayList<ProviderItem>()
            val providerId = locationManager.resolveProviderId(locationId, "current")
            var title = WeatherManager.getProviderName(providerId ?: "")
            val station = currentStationInfo
            if (title == null) {
                title = ""
            }
            if (station != null) {
                title = StationsInfoSummaryUtil.buildStationSummary(station)
            }
            items.add(ProviderItem("current", Strings.localize("Current weather"), title, station))

            val providerId2 = locationManager.resolveProviderId(locationId, "forecast")
            title = WeatherManager.getProviderName(providerId2 ?: "")
            if (title == null) {
                title = ""
            }
            items.add(ProviderItem("forecast", Strings.localize("Weather forecast"), title))
            forecastItems.value = items
        }
        forecastItems.fireValueChanged()
    }


    private fun done() {
        val seasonState = seasonState.value
        val seasonEnabled = seasonState.enabled
        var seasonId: String? = null
        // The season is saved only when the season state is enabled and an index is chosen;
        // otherwise a null seasonId is written, clearing any stored season.
        if (seasonEnabled && seasonIndex >= 0) {
            seasonId = SeasonMap.SEASONS.get(seasonIndex)
        }
        // The season goes to the geo location info on a home screen with geolocation, and to the
        // resolved city otherwise.
        if (isGeoLocationActive) {
            val info = locationManager.geoLocationInfo
            info.seasonId = seasonId
            info.apply()
        } else {
            val info = resolvedLocationInfo
            info.seasonId = seasonId
            info.apply()
        }

        locationManager.invalidate()
        locationManager.apply()

        val editState = LocationEditState()
        // isHomeChanged needs both a change and a home screen. id is locationId as passed in, or
        // as reset by disableGeoLocation.
        editState.isHomeChanged = changed && home
        editState.id = locationId
        editState.isRenamed = nameChanged
        finishEvent.dispatch(editState)
    }

    private val resolvedLocationInfo: LocationInfo
        get() {
            // Resolves the city behind locationInfo's id; checkNotNull throws when no city is
            // found.
            val id = checkNotNull(locationManager.resolveCityIdOrNull(locationInfo.id))
            return LocationInfoCollection.get(id)
        }

    companion object {
        private const val TAG = "LocationPropertiesViewModel"
    }
}
