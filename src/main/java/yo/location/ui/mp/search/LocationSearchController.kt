/*
 * Runs a location-picker screen. It builds the rows shown in `items` from the location manager:
 * home, the selected place, recents and favorites, and sometimes an ad. Typed text either filters
 * those rows locally or starts a delayed server suggestion search, and the chosen location goes
 * out through `resultFlag` and `closeFlag`. The host drives it with the public on…() handlers and
 * listens to the NotificationLayoutConfig values and EventDispatcher signals. Work runs in tasks
 * (suggestions, info download, geolocation, weather) whose listeners are added when a task starts
 * and removed by the cancel helpers. `onViewCreated` builds the list and starts weather listening,
 * `onViewDestroyed` undoes its listeners, and `dispose` drops every listener and cancels every
 * task.
 */
package yo.location.ui.mp.search

import app.storage.PermissionCallback
import app.activity.LocationPermissionCallback
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import permissions.PermissionUtils
import geolocation.LocationServices
import i18n.Strings
import app.state.ViewState
import app.widget3.MenuItem
import app.state.BannerAdId
import listitems.SelectionResult
import app.state.TimeTicker
import navigation.ActionEvent
import model.ErrorMessage
import uistate.PermissionRequest
import app.storage.AllowAllStoragePolicy
import app.storage.Permission
import app.storage.PermissionPolicy
import app.location3.LocationEditState
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.NotificationLayoutConfig
import rs.lib.mp.event.createListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.TimeFormatHolder
import app.time.TimeUtils
import app.util2.ArgsBundle
import utils.Threads
import weather.WeatherLoadController
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationSearchUtil
import yo.lib.mp.model.location.LocationSuggestionTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.options.GeneralSettings

/**
 * Controls the location search screen: the home item, recent and favorite locations and search suggestions.
 */
class LocationSearchController {

    /**
     * Gives outside code a way into the private weather refresh. It only sets the item's fields
     * and dispatches no `itemChanged`, so the caller must redraw the row.
     */
    companion object {
        /** Refreshes an item's weather from outside the controller, e.g. once its weather has loaded. */
        fun callLoadWeather(controller: LocationSearchController, item: SearchItem) = controller.loadWeatherAndUpdateItem(item)
    }

    /**
     * Value of `listState`. `showProgress` sets STATE_PROGRESS, while `hideProgress`,
     * `resetSearch`, `enterDefaultState` and `onRetryClick` set STATE_DEFAULT.
     */
    enum class ListState {
        STATE_NOT_SET,
        STATE_DEFAULT,
        STATE_PROGRESS,
        STATE_ERROR,
        STATE_NO_RESULTS,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    private var isFinishing = false
    /**
     * The typing-delay search posted to the main thread. It is flagged cancelled rather than
     * unposted, and the posted lambda checks the flag when it fires.
     */
    private var delayedSearch: DelayedSearch? = null
    private var isSearchActive = false
    /**
     * Set when `detectHome` had to ask for the location service. `refreshHomeIfNeeded` then
     * refreshes the home row once even if geolocation is off, and clears the flag.
     */
    private var isWaitingForLocationService = false
    /**
     * Rows from the last non-empty suggestion result. `search` only checks whether it is
     * non-empty, and `resetSearch` drops it.
     */
    private var suggestionItems: List<ViewState>? = null
    var onItemRemoved: ((Int, SearchItem) -> Unit)? = null
    // The removed row's position in the stored list of recent places, where Undo puts it back.
    private var removedRecentIndex = -1
    /**
     * While false, `detectHome` and `trackHome` skip every permission check (unless the device is
     * restricted) and go straight to geolocation.
     */
    var isPermissionCheckEnabled = false
    /**
     * Lets a denied `detectHome` request send the user to settings instead of starting home
     * search. Together with a due rationale, it also routes `detectHome` to settings before
     * asking.
     */
    var canOpenSettings = false
    var isSimpleMode = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            updateWeatherVisibility()
        }
    /**
     * First-run home pick. The list holds only the IP-based location, every selection counts as
     * home, and a granted permission closes the screen at once.
     */
    var isInitialHomeSearch = false
    /**
     * Kept together with `lastError` from a failed task. `onRetryClick` needs both, plus the task
     * still being set, to retry through the event's retryCallback.
     */
    private var errorEvent: TaskEvent? = null
    private var lastError: RsError? = null
    private var searchText: String? = null
    /**
     * True only while `dispatchSearchText` dispatches. A text change delivered during that
     * dispatch is posted at once instead of after `searchDelayMs`.
     */
    private var isImmediateSearch = false
    private var suggestionTask: LocationSuggestionTask? = null
    private var infoLoadTask: LocationInfoDownloadTask? = null
    /**
     * Suggestion tapped before its location info existed locally. `onInfoLoadFinish` finishes the
     * selection with it once the download succeeds.
     */
    private var pendingItem: SearchItem? = null
    private var isViewCreated = false
    /**
     * Marks edits to home, recents or favorites. It is sent in every SelectionResult and, on a
     * close without a location, triggers `locationManager.apply`. `onViewCreated` resets it
     * outside home search.
     */
    private var isModified = false
    /**
     * `startGeoLocationRequest` throws if this is still set. `cancelGeoRequest`, which the finish
     * listener also calls, clears it.
     */
    private var geoRequestTask: GeoLocationRequestTask? = null
    /**
     * Whether the home row turns compact and offers "Use current location". It is computed by
     * `updateGeoLocationSuggestion` and cleared by `enableGeoLocation`.
     */
    private var isGeoLocationSuggested = false
    /**
     * What `onBackPressed` and `close` report when no row was tapped. It is set by a geolocation
     * result for "#home", `setFixedHome`, `enableGeoLocation` and the initial-search permission
     * result.
     */
    private var resultLocationId: String? = null
    private var resultIsHome = false
    /**
     * Only round-tripped through the state map under KEY_HOME_SEARCH_STARTED.
     */
    private var isHomeSearchStarted = false

    /**
     * Fired by `onViewCreated` outside home search mode, right after `isModified` is reset.
     */
    @JvmField
    val loadedSignal = EventDispatcher2()
    @JvmField
    val destroySignal = EventDispatcher2()
    /**
     * Dispatched with true when closing without a location, and with false when a location is
     * reported through `resultFlag`.
     */
    @JvmField
    val closeFlag = EventDispatcher()
    @JvmField
    val resultFlag = EventDispatcher()
    /**
     * Carries a PermissionRequest. The listener must call its callback with the grant result,
     * because the permission flows go no further until it does.
     */
    @JvmField
    val permissionRequest = EventDispatcher()
    /**
     * Carries ActionEvent codes for the host. Code 9 comes with a Bundle holding the location id
     * and home flag; 11, 12 and 13 carry no arguments.
     */
    @JvmField
    val actionEvents = EventDispatcher()

    /**
     * Pause after the last keystroke before a suggestion search starts.
     */
    private val searchDelayMs: Long = 500
    /**
     * Chooses whether `enterDefaultState` fires `fullResetSignal` or `partialResetSignal`.
     */
    var isFullReset = true
    /**
     * Tracks weather loads per location id. `onWeatherLoaded` listens on its statusRegistry while
     * the view exists, and `dispose` cancels every load.
     */
    private val weatherController = WeatherLoadController()
    /**
     * Starts true, so the init call changes it, and logs, only when remote config or simple mode
     * hides weather.
     */
    private var isWeatherVisible = true
    private val locationManager: LocationManager by lazy { YoModel.locationManager }
    /**
     * Rows on screen: SearchItem entries plus at most one BannerAdId. Some paths assign a new
     * list; others edit this one in place and then dispatch `itemChanged`, `itemMoved`,
     * `itemInserted` or `notifyChanged`.
     */
    val items = NotificationLayoutConfig<MutableList<ViewState>>(ArrayList())
    val listState = NotificationLayoutConfig(ListState.STATE_DEFAULT)
    /**
     * Holds "?" until `updateTitle` first runs from `onViewCreated`.
     */
    val title = NotificationLayoutConfig("?")
    /**
     * True while the list is used to pick a new home. A selection then becomes the fixed home, and
     * back returns to the normal list.
     */
    val isHomeSearchMode = NotificationLayoutConfig(false)
    /** The "use current location" button of the search view follows this. */
    val currentLocation: CurrentLocationController by lazy { CurrentLocationController(this) }
    val handler = LocationSearchHandler(this)
    val nothingFoundMessage = EventDispatcher()
    val errorMessage = EventDispatcher()
    val messageSignal = EventDispatcher()
    val searchTextSignal = EventDispatcher()
    val menuSignal = EventDispatcher()
    /**
     * Asks the search field to clear. It fires on entering the default state and on starting home
     * search.
     */
    var clearSearchSignal = EventDispatcher2()
        private set
    private val homeSearchStartedSignal = EventDispatcher2()
    val itemChanged = EventDispatcher()
    val itemInserted = EventDispatcher()
    val itemRemoved = EventDispatcher()
    val itemMoved = EventDispatcher()
    /** Asks the list to scroll to the given position. */
    val scrollPosition = EventDispatcher()
    val fullResetSignal = EventDispatcher2()
    val partialResetSignal = EventDispatcher2()

    @JvmField
    val alertSignal = EventDispatcher()
    val openSettingsSignal = EventDispatcher2()
    var permissions: PermissionPolicy = AllowAllStoragePolicy()

    /**
     * Runs before the timer and listener properties below are initialized, so it may touch only
     * properties declared above it.
     */
    init {
        updateWeatherVisibility()
    }

    /**
     * Its ticks refresh the rows' time text. `updateItems` starts it with a listener, and
     * `onViewDestroyed` stops it and drops its listeners.
     */
    private val timer = TimeTicker()

    /**
     * Finishes a `detectHome` lookup. A found location becomes the selected home first, then the
     * home row (only if it is still row 0) gets its new title and id. If the selection stays
     * "#home", that id is kept as the result to report. A failed lookup shows a network alert, and
     * every path clears the request and the row's changed flag.
     */
    private val onGeoLocationRequestFinished = createListener<TaskEvent> {
        val task = it.target as GeoLocationRequestTask
        val locationInfo = task.locationInfo
        var item: SearchItem? = null
        Log2.info("LocationSearchController", "onGeoLocationRequestFinished: location=" + locationInfo?.id)
        if (locationInfo != null) {
            locationManager.selectHomeLocation(locationInfo)
        }
        val list = items.value
        if (list.isNotEmpty() && (list[0] as? SearchItem)?.isHome == true) {
            item = list[0] as SearchItem
        }
        // The list may have been replaced, e.g. by home search, so the request is only dropped.
        if (item == null) {
            cancelGeoRequest()
            return@createListener
        }
        if (locationInfo != null) {
            item.name = getHomePrefix() + locationInfo.formatTitle()
            item.locationId = locationInfo.id
            if (locationManager.selectedId == "#home") {
                resultLocationId = item.locationId
                resultIsHome = true
            }
        } else if (task.error != null) {
            alertSignal.dispatch(ErrorMessage(Strings.get("Network error, location information is not accessible. Because of this, the location cannot be selected now."), true))
        }
        cancelGeoRequest()
        item.changed = false
        itemChanged.dispatch(0)
    }

    /**
     * Consumes the error event so it goes no further, shows the task's message, and keeps the
     * event and error for `onRetryClick`.
     */
    private val onInfoLoadError = createListener<TaskEvent> {
        it.consumed = true
        val task = infoLoadTask
        if (task != null) {
            val error = task.error
            if (error != null) {
                showError(error)
            }
        }
        errorEvent = it
        lastError = infoLoadTask?.error
    }

    /**
     * On success, finishes the selection started in `onLocationSelected` with `pendingItem`. A
     * cancelled task returns without touching progress. A failed one only hides progress, since
     * `onInfoLoadError` has already shown the message.
     */
    private val onInfoLoadFinish = createListener<TaskEvent> {
        Log2.info("LocationSearchController", "onInfoLoadFinish")
        val task = checkNotNull(infoLoadTask)
        task.onErrorSignal.remove(onInfoLoadError)
        infoLoadTask = null
        if (task.isCancelled) {
            return@createListener
        }
        hideProgress()
        if (task.error != null) {
            return@createListener
        }
        infoLoadTask = null
        val item = checkNotNull(pendingItem)
        // Normalized once the info is known, so the id sent in the result matches the stored info.
        item.locationId = LocationId.normalizeId(item.locationId)
        // Same branch as in `onLocationSelected`: in home search, the loaded place becomes the
        // fixed home and is reported as home.
        if (isHomeSearchMode.value) {
            setFixedHome(item.locationId)
            selectLocationAndClose(item.locationId, true)
            return@createListener
        }
        selectItemAndClose(item)
    }

    // Weather for a location was loaded, refresh its list item on the main thread
    private val onWeatherLoaded = createListener<String> { value ->
        Clock.mainThread.post {
            val list = items.value
            for (i in list.indices) {
                val item = list[i] as? SearchItem ?: continue
                if (item.locationId == value) {
                    // Only the item's fields change here. `itemChanged` tells the view which row
                    // to redraw, and a location shown on several rows refreshes each one.
                    loadWeatherAndUpdateItem(item)
                    itemChanged.dispatch(i)
                }
            }
        }
    }

    /**
     * Only rows that already show a time are refreshed: favorites whose zone differs from home's,
     * outside simple mode. Each gets a fresh local time and a row change, so rows without time
     * text never gain one here.
     */
    private val onTimerTick: () -> Unit = {
        val list = items.value
        val size = list.size
        for (i in 0 until size) {
            val item = list[i] as? SearchItem
            if (item != null && item.timeText != null) {
                updateItemTime(item)
                itemChanged.dispatch(i)
            }
        }
    }

    /**
     * Hides progress, consumes the event, shows the error, and keeps the event and error so
     * `onRetryClick` can retry this same task.
     */
    private val onSuggestionsLoadError = createListener<TaskEvent> {
        val task = checkNotNull(suggestionTask)
        hideProgress()
        it.consumed = true
        val error = task.error
        if (error != null) {
            showError(error)
            lastError = error
        }
        errorEvent = it
    }

    /**
     * Turns a finished suggestion task into search-result rows. Registered with addOnceListener,
     * it runs at most once per task.
     */
    private val onSuggestionsLoadFinish = createListener<TaskEvent> {
        val task = checkNotNull(suggestionTask)
        hideProgress()
        task.onErrorSignal.remove(onSuggestionsLoadError)
        Log2.info("LocationSearchController", "onSuggestionsLoadFinish: success=" + task.isSuccess)
        // Errors leave `suggestionTask` set, which `onRetryClick` requires; the message was shown
        // by `onSuggestionsLoadError`.
        if (task.error != null) {
            return@createListener
        }
        suggestionTask = null
        if (!task.isSuccess) {
            return@createListener
        }
        val suggestions = checkNotNull(task.suggestions)
        Log2.info("LocationSearchController", "onSuggestionsLoadFinish: size=" + suggestions.size)
        if (suggestions.isEmpty()) {
            // `onSearchTextChanged` clears `searchText` on each change, so a result for text no
            // longer typed shows no message.
            if (searchText != null) {
                val message = Strings.format("Nothing was found for \"{0}\"", searchText)
                nothingFoundMessage.dispatch(message)
            }
            return@createListener
        }
        val list = ArrayList<ViewState>(suggestions.size)
        for (suggestion in suggestions) {
            // Suggestion rows have no menu or action button, and `isSearchResult` marks them apart
            // from stored places.
            val item = SearchItem(suggestion.id)
            item.name = suggestion.value
            item.isMenuVisible = false
            item.isActionVisible = false
            // A feature code of AIRP gives the row the airport icon; every other code keeps the
            // default.
            if (suggestion.featureCode == "AIRP") {
                item.initialType = SearchItem.ItemType.AIRPORT
            }
            item.isSearchResult = true
            list.add(item)
        }
        // Replaces the whole list, including any locally filtered rows, and is kept for `search`'s
        // hasResults check.
        suggestionItems = list
        items.value = list
        listState.value = ListState.STATE_DEFAULT
    }

    /**
     * Swaps row 0 for a freshly built home row. Row 0 must be the home row, because removeAt(0)
     * throws on an empty list; `refreshHomeIfNeeded` checks this with `isFirstItemHome`.
     */
    private fun refreshHomeItem() {
        val homeItem = createHomeItem()
        val list = items.value
        list.removeAt(0)
        if (list.isEmpty()) {
            list.add(homeItem)
        } else {
            list.add(0, homeItem)
        }
        itemChanged.dispatch(0)
    }

    /**
     * Fills the existing list object instead of assigning a new one, and fires no signal, so
     * callers dispatch the row changes themselves.
     */
    private fun rebuildItems() {
        val list = composeItemList()
        items.value.clear()
        items.value.addAll(list)
    }

    /**
     * Formats the current time in the location's own time zone. The info must exist, since
     * `LocationInfoCollection.get` is used rather than `getOrNull`.
     */
    private fun updateItemTime(item: SearchItem) {
        val info = LocationInfoCollection.get(item.locationId)
        item.timeText = TimeFormatHolder.format.formatTime(TimeUtils.toLocalTime(Clock.currentTimeMs(), info.timeZone), false, true)
    }

    /**
     * Returns a copy with a banner at index 4, i.e. after the first four rows, only for users who
     * are neither unlimited nor trial, outside one store, once the session count reaches 50 (or in
     * debug), and when the list has more than four rows. With six rows, the ad becomes the fifth
     * of seven.
     */
    private fun insertAd(list: List<ViewState>): MutableList<ViewState> {
        val result: MutableList<ViewState> = ArrayList(list)
        val licenseManager = YoModel.licenseManager
        if (!licenseManager.isUnlimited && !licenseManager.isTrial() && YoModel.store != Store.HUAWEI
            && (GeneralSettings.activitySessionCount >= 50L || DebugFlags.isDebug) && list.size > 4
        ) {
            result.add(4, BannerAdId("ca-app-pub-0000000000000000/0000000000"))
        }
        return result
    }

    private fun onDeleteMenuItemSelected(item: SearchItem) {
        Log2.info("LocationSearchController", "onDeleteMenuItemSelected: " + item.locationId)
        removeItem(item)
    }

    /**
     * Suggests geolocation when it is off (except in the initial home search), or when it is on
     * but permission or the location service is missing. With geolocation on and permission
     * granted but the service off, the result is true.
     */
    private fun updateGeoLocationSuggestion() {
        isGeoLocationSuggested = !isInitialHomeSearch && !locationManager.isGeoLocationEnabled
        val isPermissionGranted = PermissionUtils.isGranted()
        val isServiceEnabled = LocationServices.isEnabled()
        if (locationManager.isGeoLocationEnabled && (!isPermissionGranted || !isServiceEnabled)) {
            isGeoLocationSuggested = true
        }
    }

    /**
     * Removes the finish listener before cancelling, so a cancelled request never reaches
     * `onGeoLocationRequestFinished`. It is a no-op when nothing is running.
     */
    private fun cancelGeoRequest() {
        Threads.checkMainThread()
        val task = geoRequestTask
        if (task != null) {
            Log2.info("LocationSearchController", "cancelGeoRequest: task cancelled")
            task.onFinishSignal.remove(onGeoLocationRequestFinished)
            task.cancel()
            geoRequestTask = null
        }
    }

    private fun onHomeButtonClick() {
        detectHome()
    }

    /**
     * Weather shows only if remote config allows it and simple mode is off. `isWeatherVisible` is
     * read by `composeItemList` and `onViewCreated`.
     */
    private fun updateWeatherVisibility() {
        val isEnabled = YoModel.remoteConfig.getBoolean("show_weather_in_location_search")
        val isVisible = isEnabled && !isSimpleMode
        if (isWeatherVisible == isVisible) {
            return
        }
        Log2.debug("LocationSearchController", "location weather visible - $isEnabled")
        isWeatherVisible = isVisible
    }

    /**
     * Removes both listeners before cancelling, so neither the error nor the finish handler runs
     * for a cancelled download.
     */
    private fun cancelInfoLoadTask() {
        if (infoLoadTask != null) {
            Log2.info("LocationSearchController", "cancelInfoLoadTask: task cancelled")
            val task = infoLoadTask
            if (task != null) {
                task.onErrorSignal.remove(onInfoLoadError)
                task.onFinishSignal.remove(onInfoLoadFinish)
                task.cancel()
                infoLoadTask = null
            }
        }
    }

    /**
     * A denial does nothing. A grant turns geolocation on, fixes home to the last geolocated id,
     * and closes the screen with home and modified set, so the caller records the choice.
     */
    private fun onInitialHomeSearchPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            return
        }
        enableGeoLocation()
        isModified = true
        resultIsHome = true
        resultLocationId = "#home"
        val lastGeoLocationId = locationManager.lastGeoLocationId
        Log2.info("LocationSearchController", "onInitialHomeSearchPermissionResult: fixedId=$lastGeoLocationId")
        locationManager.setFixedHomeId(lastGeoLocationId)
        locationManager.isGeoLocationOn = true
        selectLocationAndClose(null, true)
    }

    /**
     * Removes every finish listener before cancelling, so a stale task cannot overwrite the list.
     * It also marks any pending typed search cancelled.
     */
    private fun cancelSearch() {
        val task = suggestionTask
        if (task != null) {
            Log2.info("LocationSearchController", "cancelSearch: task canceled")
            task.onFinishSignal.removeAll()
            task.cancel()
            suggestionTask = null
        }
        delayedSearch?.isCancelled = true
        delayedSearch = null
    }

    /**
     * Builds the normal rows: home first, then the selected place if it is a plain recent, then
     * recents and favorites in stored order, then maybe an ad. In the initial home search, it
     * returns just the IP-based location, or an empty list when that is unknown. Favorites load
     * weather and may show local time; simple mode strips icons, menus, actions and time.
     */
    private fun composeItemList(): MutableList<ViewState> {
        if (isInitialHomeSearch) {
            val list = ArrayList<ViewState>()
            val ipLocationInfo = locationManager.ipLocationInfo
            if (ipLocationInfo != null) {
                val locationId = checkNotNull(ipLocationInfo.locationId)
                val info = LocationInfoCollection.get(locationId)
                val item = SearchItem(info.id)
                item.name = info.name
                item.isMenuVisible = false
                list.add(item)
            }
            return list
        }
        val recentLocations = locationManager.recentLocations
        Log2.info("composeItemList(), recents...\n$recentLocations")
        val list = ArrayList<ViewState>(recentLocations.size)
        val homeItem = createHomeItem()
        if (isSimpleMode) {
            homeItem.isActionVisible = false
            homeItem.isCompact = false
            homeItem.initialType = SearchItem.ItemType.NONE
            homeItem.menuItems = createMenuItems(homeItem)
        }
        list.add(homeItem)

        // The selected location is shown right below home unless it is already in the list
        var selectedItem: SearchItem? = null
        // The selected place gets its own row below home only when it is not the home id, is
        // stored in recents, is not the "#home" alias or a favorite, and the device is not
        // restricted.
        if (homeItem.locationId != locationManager.selectedId && locationManager.hasRecent(locationManager.selectedId)
            && locationManager.selectedId != "#home" && !locationManager.isFavorite(locationManager.selectedId)
            && !LocationServices.isRestrictedDevice()
        ) {
            val info = LocationInfoCollection.get(locationManager.selectedId)
            val item = SearchItem(info.id)
            item.name = info.name
            item.isMenuVisible = true
            item.isFavorite = false
            item.isRecent = true
            item.visible = false
            item.isDeletable = true
            item.isActionVisible = true
            item.initialType = getRecentIcon(false)
            item.menuItems = createMenuItems(item)
            list.add(item)
            selectedItem = item
        }
        // Ids without stored info are skipped, so a recent whose info is missing never appears.
        for (locationId in recentLocations) {
            val info = LocationInfoCollection.getOrNull(locationId)
            if (info == null) {
                Log2.warn("collectRecents: info null for id $locationId")
                continue
            }
            // Skips the resolved home id and the selected row added above, so neither appears
            // twice.
            if (locationId == locationManager.resolveHomeId() || selectedItem != null && selectedItem.locationId == locationId) {
                continue
            }
            val item = SearchItem(locationId)
            item.name = info.name
            item.isMenuVisible = true
            val favorite = locationManager.isFavorite(locationId)
            if (favorite) {
                item.initialType = SearchItem.ItemType.DRAG_HANDLE
            } else {
                item.initialType = getRecentIcon(favorite)
            }
            // Favorites are the only rows with weather and drag handles, and they are marked
            // visible only outside simple mode.
            item.visible = favorite && !isSimpleMode
            item.loaded = true
            item.isDeletable = true
            item.isFavorite = favorite
            item.isRecent = !favorite
            item.menuItems = createMenuItems(item)
            item.isActionVisible = !favorite
            if (favorite) {
                Analytics.logEvent("favourite_location_weather_required", null)
                if (isWeatherVisible) {
                    loadWeatherAndUpdateItem(item)
                }
                val timeZone = info.timeZone
                val homeId = checkNotNull(locationManager.resolveId("#home"))
                val homeInfo = LocationInfoCollection.get(homeId)
                // Time text is shown only when the favorite's zone differs from home's. For
                // example, a Berlin home with a Tokyo favorite shows Tokyo's time; a second Berlin
                // favorite shows none.
                if (!isSimpleMode && homeInfo.timeZone != timeZone) {
                    item.timeText = TimeFormatHolder.format.formatTime(TimeUtils.toLocalTime(Clock.currentTimeMs(), timeZone), false, true)
                }
            } else {
                item.weather = null
                item.isWeatherLoading = false
                item.timeText = null
            }
            // Runs last, so it overrides the icon, menu and time set above.
            if (isSimpleMode) {
                item.initialType = SearchItem.ItemType.NONE
                item.isActionVisible = false
                item.isDeletable = false
                item.isMenuVisible = false
                item.timeText = null
            }
            list.add(item)
        }
        return insertAd(list)
    }

    /**
     * Builds the home row from the "#home" alias. When geolocation is on, it uses the last
     * geolocated id (if any) and the geolocation icon, and hides the action button. When
     * geolocation is off but suggested, the row turns compact with "Use current location" and a
     * Change label.
     */
    private fun createHomeItem(): SearchItem {
        var locationId = checkNotNull(locationManager.resolveId("#home"))
        val item = SearchItem(locationId)
        item.initialType = SearchItem.ItemType.TARGET
        item.hint = Strings.get("\"Home\" is opened on app launch")
        val geoLocationEnabled = locationManager.isGeoLocationEnabled
        var isGeoLocation = false
        if (geoLocationEnabled) {
            val lastGeoLocationId = locationManager.lastGeoLocationId
            if (lastGeoLocationId != null) {
                locationId = lastGeoLocationId
            }
            item.initialType = SearchItem.ItemType.GEO_LOCATION
            isGeoLocation = true
        }
        val info = LocationInfoCollection.get(locationId)
        item.name = getHomePrefix() + info.formatTitle()
        item.isMenuVisible = !isSimpleMode
        item.isHome = true
        item.isActionVisible = !isGeoLocation
        // A request still running keeps the row marked changed when the list is rebuilt
        // mid-lookup.
        if (!isGeoLocation && geoRequestTask != null) {
            item.changed = true
        }
        item.isCompact = !isGeoLocation && isGeoLocationSuggested
        if (item.isCompact) {
            item.description = Strings.get("Use current location")
            item.type = SearchItem.ItemType.GEO_LOCATION
            // Uses the longer label only when a translation exists for it; otherwise falls back to
            // "Change".
            item.address = Strings.get(if (Strings.getOrNull("Change \"Home\"") == null) "Change" else "Change \"Home\"")
        }
        item.menuItems = createMenuItems(item)
        return item
    }

    /**
     * The ids are read by `onMenuItemSelected`: 0 change home (home only), 1 delete (deletable
     * only), 2 properties (always), 3 set as home (non-home only).
     */
    private fun createMenuItems(item: SearchItem): List<MenuItem> {
        val list = ArrayList<MenuItem>()
        if (item.isHome) {
            list.add(MenuItem(0, Strings.get("Change")))
        }
        if (item.isDeletable) {
            list.add(MenuItem(1, Strings.get("Delete")))
        }
        list.add(MenuItem(2, Strings.get("Properties")))
        if (!item.isHome) {
            list.add(MenuItem(3, Strings.get("Set as Home")))
        }
        return list
    }

    /**
     * A favorite is only unfavorited and stays as a recent row. A recent is dropped from stored
     * recents, with its stored position kept in `removedRecentIndex` for undo. The host hears the
     * row index through `onItemRemoved`.
     */
    private fun removeItem(item: SearchItem) {
        if (item.isFavorite) {
            Log2.info("LocationSearchController", "removing location from favorites: " + item.locationId)
            setFavorite(item, false)
            return
        }
        Log2.info("LocationSearchController", "removing from recents $item")
        val locationId = checkNotNull(item.locationId)
        val itemIndex = findItemIndex(locationId)
        removedRecentIndex = getRecentIndex(itemIndex)
        removeRecent(removedRecentIndex)
        items.notifyChanged()
        onItemRemoved?.invoke(itemIndex, item)
    }

    /**
     * Runs one geolocation lookup to fill the home row. A disabled location service is requested
     * first and remembered in `isWaitingForLocationService`. Permission is checked only when
     * checks are enabled or the device is restricted; otherwise the lookup starts directly.
     */
    private fun detectHome() {
        Log2.info("LocationSearchController", "detectHome()")
        if (!LocationServices.isEnabled()) {
            isWaitingForLocationService = true
            requestLocationServiceEnable()
            return
        }
        if (isPermissionCheckEnabled || LocationServices.isRestrictedDevice()) {
            // A due rationale goes to settings only when settings may be opened or the device is
            // restricted.
            if ((canOpenSettings || LocationServices.isRestrictedDevice()) && permissions.shouldShowRationale(Permission.LOCATION)) {
                dispatchOpenSettings()
                return
            }
            if (!permissions.isGranted(Permission.LOCATION)) {
                // A grant in the initial search closes the screen, and elsewhere a grant starts
                // the lookup. A denial opens settings if allowed, or else switches to home search.
                requestLocationPermission(object : LocationPermissionCallback() {
                    override fun onResult(grantResults: IntArray) {
                        if (isInitialHomeSearch) {
                            onInitialHomeSearchPermissionResult(isGranted())
                            return
                        }
                        if (isGranted()) {
                            startGeoLocationRequest()
                            return
                        }
                        if (canOpenSettings) {
                            dispatchOpenSettings()
                            return
                        }
                        startHomeSearch()
                    }
                })
                return
            }
        }
        startGeoLocationRequest()
    }

    // Search text dispatched this way is searched without the typing delay
    private fun dispatchSearchText(text: String) {
        // Flag reset after the dispatch, so only changes delivered synchronously during it skip
        // the delay.
        isImmediateSearch = true
        searchTextSignal.dispatch(text)
        isImmediateSearch = false
    }

    /**
     * Marks the home row changed and compact before starting the request, which gets a 10000 ms
     * (10 s) timeout. The first row must be a SearchItem, or the cast throws.
     */
    private fun startGeoLocationRequest() {
        if (items.value.isEmpty()) {
            return
        }
        val item = items.value.first() as SearchItem
        item.changed = true
        item.isCompact = true
        itemChanged.dispatch(0)
        // Only one request may run at a time; a second start without a cancel throws.
        check(geoRequestTask == null)
        val geoLocationMonitor = locationManager.geoLocationMonitor
        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.onFinishSignal.add(onGeoLocationRequestFinished)
        task.timeoutMs = 10000L
        task.start()
        geoRequestTask = task
    }

    /**
     * Leaves search and home-search mode: resets the title, clears the field, rebuilds the rows,
     * cancels any search, and fires a full or partial reset according to `isFullReset`.
     */
    private fun enterDefaultState() {
        Log2.info("enterDefaultState()")
        listState.value = ListState.STATE_DEFAULT
        if (isHomeSearchMode.value) {
            isHomeSearchMode.value = false
        }
        updateTitle()
        clearSearchSignal.dispatch()
        updateItems()
        cancelSearch()
        if (isFullReset) {
            fullResetSignal.dispatch()
        } else {
            partialResetSignal.dispatch()
        }
        isSearchActive = false
    }

    /**
     * Returns -1 when no row has that id; ad rows are never matched.
     */
    private fun findItemIndex(locationId: String): Int {
        return items.value.indexOfFirst { it is SearchItem && it.locationId == locationId }
    }

    private fun getRecentIcon(isFavorite: Boolean): SearchItem.ItemType {
        return if (isFavorite) SearchItem.ItemType.FAVORITE else SearchItem.ItemType.RECENT
    }

    /**
     * The localized "Home" plus ": ", prefixed to home row names and stripped again by
     * `filterItems`.
     */
    private fun getHomePrefix(): String {
        return Strings.get("Home") + ": "
    }

    /**
     * The home row passes the "#home" alias, not its resolved id. An empty id throws before any
     * event is sent.
     */
    private fun openLocationProperties(item: SearchItem) {
        val locationId = if (item.isHome) "#home" else item.locationId
        if (locationId.isEmpty()) {
            throw RuntimeException("locationId can't be null")
        }
        val args = android.os.Bundle()
        args.putString("extra_location_id", locationId)
        args.putBoolean("extra_is_home", item.isHome)
        val event = ActionEvent(9, args)
        actionEvents.dispatch(event)
    }

    private fun requestLocationServiceEnable() {
        actionEvents.dispatch(ActionEvent(11))
    }

    /**
     * The PermissionRequest is handed to `permissionRequest` listeners, which call back into
     * `callback`.
     */
    private fun requestLocationPermission(callback: PermissionCallback) {
        val request = PermissionRequest(arrayOf(Permission.LOCATION))
        request.callback = callback
        permissionRequest.dispatch(request)
    }

    /**
     * Clears the changed flag on the home row. Does nothing when row 0 is not home.
     */
    private fun hideHomeProgress() {
        Threads.checkMainThread()
        val list = items.value
        val item = if (list.isNotEmpty() && (list[0] as? SearchItem)?.isHome == true) list[0] as SearchItem else null
        if (item == null) {
            return
        }
        item.changed = false
        itemChanged.dispatch(0)
    }

    /**
     * Cancels any running search and starts a suggestion task for the text; null text stops after
     * the cancel. The error listener stays for retries, while the finish listener runs once.
     */
    private fun search(text: String?) {
        Log2.info("LocationSearchController", "search: $text")
        cancelSearch()
        if (text == null) {
            return
        }
        val length = text.length
        val minSearchLength = LocationSearchUtil.getMinSearchLength(text)
        var hasResults = false
        // hasResults is true only when the text is long enough and earlier suggestion rows exist.
        if (length >= minSearchLength) {
            val list = suggestionItems
            if (list != null && list.isNotEmpty()) {
                hasResults = true
            }
        }
        if (!hasResults) {
            showProgress()
        }
        val task = LocationSuggestionTask(text)
        task.userCanRetryAfterError = true
        task.onErrorSignal.add(onSuggestionsLoadError)
        task.onFinishSignal.addOnceListener(onSuggestionsLoadFinish)
        suggestionTask = task
        showProgress()
        task.start()
    }

    /**
     * Every close ends here. In the initial home search, the result is always home. A null id
     * means "no pick": pending changes are applied and closeFlag gets true. Otherwise, closeFlag
     * gets false and the result carries the id, home flag and `isModified`.
     */
    private fun selectLocationAndClose(locationId: String?, isHome: Boolean) {
        Log2.info("LocationSearchController", "selectLocationAndClose: id=$locationId")
        val selectAsHome = if (isInitialHomeSearch) true else isHome
        cancelInfoLoadTask()
        if (locationId == null) {
            if (isModified) {
                locationManager.apply()
            }
            closeFlag.dispatch(true)
            resultFlag.dispatch(SelectionResult(null, selectAsHome, isModified))
            return
        }
        closeFlag.dispatch(false)
        val result = SelectionResult(locationId, selectAsHome, isModified)
        result.isInitialHomeSearch = isInitialHomeSearch
        resultFlag.dispatch(result)
    }

    /**
     * A null item closes without a location and not as home.
     */
    private fun selectItemAndClose(item: SearchItem?) {
        if (item == null) {
            selectLocationAndClose(null, false)
            return
        }
        selectLocationAndClose(item.locationId, item.isHome)
    }

    /**
     * Fixing home also turns geolocation off, and the id becomes the result to report as home.
     */
    private fun setFixedHome(locationId: String?) {
        resultIsHome = true
        resultLocationId = locationId
        locationManager.setFixedHomeId(locationId)
        locationManager.isGeoLocationOn = false
    }

    /**
     * The recent indexes are only logged. Row positions come from looking up the id before and
     * after the rebuild. When the row moved, `itemMoved` carries [old, new] and the old position
     * is redrawn; the new position is always redrawn.
     */
    private fun handleRecentMoved(recentIndexOld: Int, recentIndexNew: Int, locationId: String) {
        Log2.info("LocationSearchController", "handleRecentMoved: $locationId  $recentIndexOld -> $recentIndexNew")
        val itemIndexOld = items.value.indexOfFirst { it is SearchItem && it.locationId == locationId }
        rebuildItems()
        val itemIndexNew = items.value.indexOfFirst { it is SearchItem && it.locationId == locationId }
        if (itemIndexNew != itemIndexOld) {
            itemMoved.dispatch(arrayOf(itemIndexOld, itemIndexNew))
            itemChanged.dispatch(itemIndexOld)
        }
        itemChanged.dispatch(itemIndexNew)
    }

    private fun clearItems() {
        items.value = ArrayList()
    }

    private fun hideProgress() {
        Log2.info("LocationSearchController", "hideProgress")
        listState.value = ListState.STATE_DEFAULT
    }

    /**
     * The error must carry a message; `checkNotNull` throws otherwise.
     */
    private fun showError(error: RsError) {
        Log2.info("LocationSearchController", "showError")
        errorMessage.dispatch(checkNotNull(error.errorMessage))
    }

    /**
     * Drops suggestion rows, cancels searching and empties the list. Home search keeps its list
     * state.
     */
    private fun resetSearch() {
        suggestionItems = null
        cancelSearch()
        items.value = ArrayList()
        if (!isHomeSearchMode.value) {
            listState.value = ListState.STATE_DEFAULT
        }
        updateTitle()
    }

    /**
     * Filters the full composed list by case-insensitive substring, ignoring the home prefix, so
     * "par" matches "Home: Paris". Ad rows are dropped, and matches lose their icon and compact
     * look.
     */
    private fun filterItems(query: String) {
        val list = composeItemList()
        val result = ArrayList<ViewState>()
        val queryLowerCase = query.lowercase()
        val size = list.size
        for (i in 0 until size) {
            val item = list[i]
            if (item is SearchItem) {
                var label = item.name
                if (item.isHome) {
                    label = label.replace(getHomePrefix(), "")
                }
                item.initialType = SearchItem.ItemType.NONE
                item.isCompact = false
                val labelLowerCase = label.lowercase()
                if (labelLowerCase.contains(queryLowerCase)) {
                    result.add(item)
                }
            }
        }
        items.value = result
    }

    private fun dispatchOpenSettings() {
        openSettingsSignal.dispatch()
    }

    /**
     * True only when row 0 is a SearchItem flagged as home.
     */
    private fun isFirstItemHome(): Boolean {
        val list = items.value
        if (list.isEmpty()) {
            return false
        }
        return (list[0] as? SearchItem)?.isHome == true
    }

    private fun showProgress() {
        Log2.info("LocationSearchController", "showProgress")
        listState.value = ListState.STATE_PROGRESS
    }

    /**
     * Replaces the rows. The first call after creation starts the tick timer (outside simple
     * mode); since `onViewDestroyed` stops it and clears its listeners, a later call re-attaches
     * the tick listener.
     */
    private fun updateItems() {
        val list = composeItemList()
        items.value = list
        if (!isSimpleMode && !timer.isRunning) {
            timer.tickSignal.listen(onTimerTick)
            timer.start()
        }
    }

    /**
     * Turns the screen into a home picker: the list is emptied and the field cleared, so typed
     * text then searches suggestions only.
     */
    private fun startHomeSearch() {
        Log2.info("LocationSearchController", "startHomeSearch")
        isHomeSearchMode.value = true
        homeSearchStartedSignal.dispatch()
        title.value = Strings.get("Home")
        items.value = ArrayList()
        clearSearchSignal.dispatch()
        fullResetSignal.dispatch()
    }

    /**
     * Clears any other download and the search, shows progress, and starts a manually run info
     * download. The error listener stays for retries, while the finish listener runs once.
     */
    private fun loadInfo(locationId: String) {
        Log2.info("LocationSearchController", "loadInfo: $locationId")
        cancelInfoLoadTask()
        resetSearch()
        showProgress()
        val request = ServerLocationInfoRequest(locationId)
        request.clientItem = "LocationSearchController"
        CompositeTask()
        val task = LocationInfoDownloadTask(request)
        task.userCanRetryAfterError = true
        task.onErrorSignal.add(onInfoLoadError)
        task.onFinishSignal.addOnceListener(onInfoLoadFinish)
        infoLoadTask = task
        task.manual = true
        task.start()
    }

    /**
     * Copies the controller's weather state onto the item. While a load runs, the item is only
     * marked loading. With no weather and no error, a load starts. Weather that is not updated is
     * shown and reloaded unless the last load failed. Any earlier error with no weather leaves the
     * item empty.
     */
    private fun loadWeatherAndUpdateItem(item: SearchItem) {
        val locationId = item.locationId
        val isLoading = weatherController.isLoading(locationId)
        val hasError = weatherController.hasError(locationId)
        val weather = weatherController.getWeather(locationId)
        item.weather = null
        item.isWeatherLoading = false
        if (isLoading) {
            item.isWeatherLoading = true
            return
        }
        Log2.debug(
            "LocationSearchController",
            "loading weather, recent: " + locationId + " loading=" + isLoading + ", error=" + hasError + ", hasWeather=" + (weather != null)
                + ", isUpdated=" + (weather != null && weather.isUpdated)
        )
        if (weather == null) {
            if (hasError) {
                return
            }
            item.isWeatherLoading = true
            weatherController.loadWeather(locationId)
        } else {
            item.weather = weather
            if (!weather.isUpdated) {
                if (hasError) {
                    return
                }
                item.isWeatherLoading = true
                weatherController.cancelLoad(locationId)
                weatherController.loadWeather(locationId)
            }
        }
        // `isLoading` is the value read at entry. If a load was just started, the item is marked
        // not loading again and given whatever weather the controller now holds.
        if (!isLoading && item.isWeatherLoading) {
            Log2.debug("LocationSearchController", "loadWeatherAndUpdateItem: task already finished: $locationId")
            item.isWeatherLoading = false
            item.weather = weatherController.getWeather(locationId)
        }
    }

    /**
     * Turns geolocation on for good, unlike `detectHome`'s one-off lookup. It requests the
     * location service first when it is off; permission checks follow the same rules as
     * `detectHome`.
     */
    private fun trackHome() {
        Log2.info("trackHome()")
        if (!LocationServices.isEnabled()) {
            requestLocationServiceEnable()
            return
        }
        if (isPermissionCheckEnabled || LocationServices.isRestrictedDevice()) {
            if (permissions.shouldShowRationale(Permission.LOCATION)) {
                dispatchOpenSettings()
                return
            }
            if (!PermissionUtils.isGranted()) {
                requestLocationPermission(object : LocationPermissionCallback() {
                    override fun onResult(grantResults: IntArray) {
                        if (isInitialHomeSearch) {
                            onInitialHomeSearchPermissionResult(isGranted())
                            return
                        }
                        if (isGranted()) {
                            enableGeoLocation()
                            return
                        }
                        // Settings may be signalled, and a denied grant then also starts home
                        // search.
                        if (canOpenSettings || LocationServices.isRestrictedDevice()) {
                            dispatchOpenSettings()
                        }
                        startHomeSearch()
                    }
                })
                return
            }
        }
        enableGeoLocation()
    }

    /**
     * Stores the geolocation switch and applies it. It then closes in the initial search, returns
     * to the normal list in home search, or rebuilds the list. Afterwards, the last geolocated id
     * is remembered as the home result.
     */
    private fun enableGeoLocation() {
        locationManager.isGeoLocationOn = true
        locationManager.invalidate()
        locationManager.apply()
        isGeoLocationSuggested = false
        if (isInitialHomeSearch) {
            selectLocationAndClose(null, false)
            return
        }
        if (isHomeSearchMode.value) {
            enterDefaultState()
        } else {
            updateItems()
        }
        resultLocationId = locationManager.lastGeoLocationId
        resultIsHome = true
    }

    private fun updateTitle() {
        if (isHomeSearchMode.value) {
            title.value = Strings.get("Home")
        } else {
            title.value = Strings.get("Location Search")
        }
    }

    /**
     * Requesting the state an item already has throws in dev mode, and is otherwise reported and
     * ignored. A change updates the row, moves the stored entry, and reapplies the manager.
     * Unfavoriting also cancels the place's weather load.
     */
    private fun setFavorite(item: SearchItem, favorite: Boolean) {
        if (item.isFavorite == favorite) {
            val message = "Location " + item.locationId + " already isFavorite=" + favorite
            if (DebugFlags.isDevMode) {
                throw IllegalStateException(message)
            }
            CrashReporting.report(RuntimeException(message))
            return
        }
        isModified = true
        item.isFavorite = favorite
        item.isRecent = !favorite
        item.initialType = getRecentIcon(favorite)
        val isSelected = locationManager.selectedId == item.locationId
        val locationId = checkNotNull(item.locationId)
        // A selected place becoming a favorite is moved to the top of the stored list, then
        // rebuilt twice, and the changed event points at its new row.
        if (favorite && isSelected) {
            locationManager.setFavorite(locationId, true)
            locationManager.moveToTop(locationId)
            handleRecentMoved(0, 0, locationId)
            val list = composeItemList()
            items.value.clear()
            items.value.addAll(list)
            val index = list.indexOfFirst { it is SearchItem && it.locationId == locationId }
            itemChanged.dispatch(index)
        } else {
            // The stored index before and after `setFavorite` is only logged; `handleRecentMoved`
            // finds the row moves by id.
            val indexBefore = locationManager.recentLocations.indexOf(locationId)
            locationManager.setFavorite(locationId, favorite)
            handleRecentMoved(indexBefore, locationManager.recentLocations.indexOf(locationId), locationId)
        }
        if (!favorite) {
            weatherController.cancelLoad(locationId)
        }
        locationManager.apply()
    }

    /**
     * Always consumes back: it leaves home search or an active search first, and otherwise closes
     * with the remembered result.
     */
    fun onBackPressed(): Boolean {
        Log2.info("onBackPressed(), isInHomeSearchMode=$isHomeSearchMode")
        if (isHomeSearchMode.value) {
            enterDefaultState()
            return true
        }
        if (isSearchActive) {
            enterDefaultState()
            return true
        }
        selectLocationAndClose(resultLocationId, resultIsHome)
        return true
    }

    /**
     * Stops a running lookup and clears the home row's changed flag before switching to home
     * search.
     */
    fun onChangeHomeClick(item: SearchItem) {
        cancelGeoRequest()
        if (item.changed) {
            item.changed = false
            itemChanged.dispatch(0)
        }
        startHomeSearch()
    }

    fun onCancelSearch() {
        cancelSearch()
    }

    /**
     * Home rows start a geolocation lookup. Other rows may only become favorites, and a favorite
     * here throws.
     */
    fun onActionButtonClick(item: ViewState) {
        val locationItem = item as SearchItem
        if (locationItem.isHome) {
            onHomeButtonClick()
            return
        }
        check(!locationItem.isFavorite)
        Log2.info("LocationSearchController", "make location favorite: " + locationItem.locationId)
        setFavorite(locationItem, !locationItem.isFavorite)
    }

    /**
     * Favorites are unfavorited through `removeItem`. Recents are removed from storage and from
     * the row list directly, without apply or rebuild, and the host hears the row index for undo.
     */
    fun onLocationItemSwiped(index: Int) {
        Log2.info("LocationSearchController", "onLocationItemSwiped: $index")
        val list = items.value
        val item = list[index] as SearchItem
        if (item.isFavorite) {
            removeItem(item)
        } else {
            removedRecentIndex = getRecentIndex(index)
            locationManager.removeRecent(removedRecentIndex)
            list.removeAt(index)
            onItemRemoved?.invoke(index, item)
        }
        isModified = true
    }

    /**
     * A home change marks the result as home and rebuilds every row. A rename rebuilds in place
     * and redraws the row whose id matches the resolved id.
     */
    fun onLocationPropertiesFinish(result: LocationEditState) {
        Threads.checkMainThread()
        val locationId = result.id
        val isHomeChanged = result.isHomeChanged
        val isRenamed = result.isRenamed
        Log2.info(
            "LocationSearchController",
            "onLocationPropertiesFinish: location=$locationId, homeChanged=$isHomeChanged, renamed=$isRenamed"
        )
        if (isHomeChanged) {
            resultIsHome = true
        }
        if (isHomeChanged) {
            updateGeoLocationSuggestion()
        }
        if (isHomeChanged) {
            updateItems()
            return
        }
        if (isRenamed) {
            val list = composeItemList()
            val resolvedId = locationManager.resolveId(locationId)
            val index = list.indexOfFirst { it is SearchItem && resolvedId == it.locationId }
            items.value.clear()
            items.value.addAll(list)
            itemChanged.dispatch(index)
        }
    }

    /**
     * Stops any running lookup before the menu opens, so the home row's progress does not outlive
     * it.
     */
    fun onMenuButtonClick(item: SearchItem) {
        Log2.info("LocationSearchController", "onMenuButtonClick: $item")
        hideHomeProgress()
        cancelGeoRequest()
        menuSignal.dispatch(item.menuItems)
    }

    /**
     * Ids are those from `createMenuItems`; any other id throws.
     */
    fun onMenuItemSelected(id: Int, item: SearchItem) {
        Log2.info("LocationSearchController", "onMenuItemSelected: item id=$id, item=$item")
        when (id) {
            0 -> startHomeSearch()
            1 -> onDeleteMenuItemSelected(item)
            2 -> openLocationProperties(item)
            // Set as home fixes the home, turns geolocation off, reapplies the manager and
            // rebuilds the rows.
            3 -> {
                Log2.info("LocationSearchController", "set as home location: " + item.locationId)
                setFixedHome(item.locationId)
                updateGeoLocationSuggestion()
                locationManager.invalidate()
                locationManager.apply()
                isModified = true
                updateItems()
            }
            else -> throw IllegalArgumentException("Unexpected item id = $id")
        }
    }

    /**
     * Takes an index into the stored recents, not a row index. It applies at once and rebuilds the
     * rows without a row signal.
     */
    fun removeRecent(recentIndex: Int) {
        locationManager.removeRecent(recentIndex)
        locationManager.apply()
        rebuildItems()
        isModified = true
    }

    /**
     * Sends event 12 first; in home search it then acts like back.
     */
    fun onNavigationClick() {
        val event = ActionEvent(12)
        actionEvents.dispatch(event)
        if (isHomeSearchMode.value) {
            onBackPressed()
        }
    }

    /**
     * The map must hold the key, because a missing value is null and the cast to Boolean throws.
     */
    fun onRestoreInstanceState(savedInstanceState: Map<String, Any?>) {
        val started = savedInstanceState["KEY_HOME_SEARCH_STARTED"] as Boolean
        isHomeSearchStarted = started
        if (started) {
            Log2.info("LocationSearchController", "onRestoreInstanceState: isHomeSearchStarted=$started")
        }
    }

    /**
     * Must run on the main thread. It drops every listener and the removal callback, cancels the
     * info, geolocation, search and weather work, and stops the timer. Signals not cleared here
     * are `loadedSignal`, `destroySignal`, `itemChanged`'s siblings aside, `scrollPosition` and
     * `homeSearchStartedSignal`.
     */
    fun dispose() {
        Threads.checkMainThread()
        items.removeAll()
        listState.removeAll()
        title.removeAll()
        closeFlag.removeAll()
        nothingFoundMessage.removeAll()
        errorMessage.removeAll()
        messageSignal.removeAll()
        menuSignal.removeAll()
        clearSearchSignal.removeAll()
        itemChanged.removeAll()
        itemRemoved.removeAll()
        itemInserted.removeAll()
        itemMoved.removeAll()
        fullResetSignal.removeAll()
        partialResetSignal.removeAll()
        alertSignal.removeAll()
        actionEvents.removeAll()
        resultFlag.removeAll()
        permissionRequest.removeAll()
        openSettingsSignal.removeAll()
        searchTextSignal.removeAll()
        onItemRemoved = null
        cancelInfoLoadTask()
        cancelGeoRequest()
        cancelSearch()
        permissionRequest.removeAll()
        weatherController.cancelAll()
        weatherController.statusRegistry.removeAll()
        if (timer.isRunning) {
            timer.stop()
        }
    }

    /**
     * Suggestion errors are retried first, then info-download errors, each only while its task,
     * event and error are all still set. In every case progress is hidden first, then shown again
     * on retry.
     */
    fun onRetryClick() {
        listState.value = ListState.STATE_DEFAULT
        if (suggestionTask != null && errorEvent != null && lastError != null) {
            showProgress()
            errorEvent?.retryCallback?.onRetry(true, true)
            return
        }
        if (infoLoadTask != null && errorEvent != null && lastError != null) {
            showProgress()
            errorEvent?.retryCallback?.onRetry(true, true)
        }
    }

    fun onSaveInstanceState(outState: MutableMap<String, Any?>) {
        outState["KEY_HOME_SEARCH_STARTED"] = isHomeSearchStarted
    }

    /**
     * Trims the text and picks a path. Empty text outside home search restores the normal rows.
     * Text shorter than the minimum filters locally, or clears the list in home search. Longer
     * text posts a delayed server search. Any earlier pending search is cancelled and `searchText`
     * cleared first.
     */
    fun onSearchTextChanged(text: String) {
        var query = text
        if (query.isNotEmpty()) {
            query = query.trim()
        }
        Log2.info("LocationSearchController", "onSearchTextChanged: $query")
        // cancel any delayed search
        searchText = null
        delayedSearch?.isCancelled = true
        delayedSearch = null
        val minSearchLength = LocationSearchUtil.getMinSearchLength(query)
        // Empty text in home search does not count as empty, so it falls through and, being short,
        // clears the list.
        val isEmptyQuery = query.isEmpty() && !isHomeSearchMode.value
        isSearchActive = !isEmptyQuery
        if (isEmptyQuery) {
            updateItems()
        } else if (query.length < minSearchLength && !isHomeSearchMode.value) {
            resetSearch()
            filterItems(query)
        } else if (query.length < minSearchLength && isHomeSearchMode.value) {
            resetSearch()
        } else {
            clearItems()
            searchText = query
            val search = DelayedSearch()
            delayedSearch = search
            // Text delivered during `dispatchSearchText` is posted without delay; typed text waits
            // `searchDelayMs`.
            if (isImmediateSearch) {
                Clock.mainThread.post(search)
            } else {
                Clock.mainThread.postDelayed(search, searchDelayMs)
            }
        }
    }

    /**
     * Maps a stored recent index to its row. It throws when the place has no row, e.g. the home
     * id, which `composeItemList` never lists as a recent.
     */
    fun getItemIndexForRecent(recentIndex: Int): Int {
        val locationId = locationManager.recentLocations[recentIndex]
        items.value.forEachIndexed { index, item ->
            if (item.id == locationId) {
                return index
            }
        }
        throw IllegalStateException("recentIndex not found, value=$recentIndex, locationId=$locationId")
    }

    /**
     * Stops the timer and drops its tick and weather listeners, so no tick or weather update
     * reaches a list without a view.
     */
    fun onViewDestroyed() {
        destroySignal.dispatch()
        if (timer.isRunning) {
            timer.stop()
        }
        timer.tickSignal.removeAll()
        weatherController.statusRegistry.remove(onWeatherLoaded)
        isSearchActive = false
    }

    fun submitSearchText(text: String) {
        dispatchSearchText(text)
    }

    /**
     * Known places are normalized and reported at once. An unknown place that is not home first
     * downloads its info, and `onInfoLoadFinish` completes the same steps.
     */
    fun onLocationSelected(item: SearchItem) {
        Log2.info("LocationSearchController", "location selected: $item")
        cancelGeoRequest()
        val locationId = item.locationId
        if (LocationInfoCollection.getOrNull(locationId) == null && !item.isHome) {
            pendingItem = item
            loadInfo(locationId)
            return
        }
        item.locationId = LocationId.normalizeId(locationId)
        if (isHomeSearchMode.value) {
            setFixedHome(item.locationId)
            selectLocationAndClose(item.locationId, true)
            return
        }
        selectItemAndClose(item)
    }

    fun close() {
        selectLocationAndClose(resultLocationId, resultIsHome)
    }

    /**
     * Only home search and the initial home search turn geolocation on from here.
     */
    fun trackHomeIfNeeded() {
        if (isHomeSearchMode.value || isInitialHomeSearch) {
            trackHome()
        }
    }

    /**
     * Puts the place back at its saved stored index, and puts the row back at the given index or
     * at the end if the index is past the list. With three rows, index 3 appends; index 1 inserts.
     */
    fun onUndoDeletionClick(index: Int, item: SearchItem) {
        Log2.info("LocationSearchController", "onUndoDeletionClick: idx=" + index + ", location=" + item.locationId)
        locationManager.addRecent(removedRecentIndex, item.locationId)
        val insertIndex = if (index > items.value.size - 1) -1 else index
        if (insertIndex >= 0) {
            items.value.add(insertIndex, item)
        } else {
            items.value.add(item)
        }
        itemInserted.dispatch(index)
    }

    /**
     * Stops any lookup and clears the home row's changed flag before turning geolocation on.
     */
    fun onUseCurrentLocationClick(item: SearchItem) {
        cancelGeoRequest()
        if (item.changed) {
            item.changed = false
            itemChanged.dispatch(0)
        }
        trackHome()
    }

    /**
     * Must run on the main thread. Outside home search it resets `isModified` and fires
     * `loadedSignal`. It refreshes the title, suggestion and weather visibility, and listens for
     * weather loads when weather shows. It then clears the list and rebuilds it outside home
     * search.
     */
    fun onViewCreated() {
        Threads.checkMainThread()
        Log2.info("LocationSearchController", "onViewCreated")
        if (!isHomeSearchMode.value) {
            isModified = false
            isViewCreated = true
            loadedSignal.dispatch()
        }
        updateTitle()
        updateGeoLocationSuggestion()
        updateWeatherVisibility()
        if (isWeatherVisible) {
            weatherController.pruneFinished()
            weatherController.statusRegistry.add(onWeatherLoaded)
        }
        items.value.clear()
        if (!isHomeSearchMode.value) {
            updateItems()
        }
    }

    /** The "open settings" choice of the location-denied dialog: the screen opens the location settings. */
    fun onPermissionDeniedClick() {
        requestLocationServiceEnable()
    }

    /**
     * Ignored once `isFinishing` is set; otherwise sends event 13.
     */
    fun onInfoClick() {
        if (isFinishing) {
            return
        }
        actionEvents.dispatch(ActionEvent(13))
    }

    /**
     * Writes a result into the location manager; a null id does nothing. A home result, or a
     * non-home id equal to the fixed home while geolocation is off, is selected as "#home". In the
     * initial search, the id also becomes the fixed home and geolocation is turned off. For
     * example, fixed home "X", result "X", geolocation off: "#home" is selected.
     */
    fun applySelection(result: SelectionResult) {
        val locationId = result.locationId ?: return
        val isHome = result.isHome
        val manager = YoModel.locationManager
        val fixedHomeId = manager.fixedHomeId
        var id = if (isHome) "#home" else locationId
        if (id == fixedHomeId && !manager.isGeoLocationEnabled) {
            id = "#home"
        }
        if (isInitialHomeSearch) {
            manager.setFixedHomeId(locationId)
            if (manager.isGeoLocationOn) {
                manager.isGeoLocationOn = false
            }
        }
        manager.selectLocation(id, id == "#home")
        manager.apply()
    }

    /**
     * Maps a row index to the stored recents index by id. Rows outside recents, such as an ad,
     * throw.
     */
    fun getRecentIndex(itemIndex: Int): Int {
        val locationId = items.value[itemIndex].id
        val recentIndex = locationManager.recentLocations.indexOf(locationId)
        if (recentIndex == -1) {
            throw IllegalStateException("recent not found, index=$itemIndex, locationId=$locationId")
        }
        return recentIndex
    }

    /**
     * Both row indexes are read before the move, because the rebuild changes them. `itemMoved`
     * then carries those earlier positions.
     */
    fun onRecentMoved(fromRecentIndex: Int, toRecentIndex: Int) {
        val fromItemIndex = getItemIndexForRecent(fromRecentIndex)
        val toItemIndex = getItemIndexForRecent(toRecentIndex)
        locationManager.moveRecent(fromRecentIndex, toRecentIndex)
        locationManager.apply()
        rebuildItems()
        itemMoved.dispatch(arrayOf(fromItemIndex, toItemIndex))
    }

    /**
     * Refreshes the home row only in the default list state with home as row 0, when geolocation
     * is on or a service request is pending. The `or` evaluates both operands.
     */
    fun refreshHomeIfNeeded() {
        if ((locationManager.isGeoLocationEnabled or isWaitingForLocationService) && listState.value == ListState.STATE_DEFAULT && isFirstItemHome()) {
            isWaitingForLocationService = false
            refreshHomeItem()
        }
    }

    /**
     * Must run on the main thread; it recomputes the geolocation suggestion before rebuilding, so
     * the home row reflects the current permission and service state.
     */
    fun refresh() {
        Threads.checkMainThread()
        updateGeoLocationSuggestion()
        updateItems()
    }

    // Runs a search for the current search text unless cancelled before it fires
    private inner class DelayedSearch : () -> Unit {
        var isCancelled = false

        /**
         * Unposts itself first, then searches `searchText` as it is when it fires, not as it was
         * when posted.
         */
        override fun invoke() {
            Clock.mainThread.removeLambda(this)
            if (!isCancelled) {
                search(searchText)
            }
        }
    }
}
