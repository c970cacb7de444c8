/*
 * Builds and maintains the rows of current-weather providers for one location: a "default" row
 * first, then each id in WeatherManager.CURRENT_PROVIDERS. The public constructor calls
 * initialize, which builds parallel id and entry lists, creates one row per entry and checks the
 * selected row. loadWeatherAsync then starts one WeatherLoadTask per provider inside a parallel
 * CompositeTask, showing already updated cached records at once. Each finished task goes through
 * updateItemWeather, which stores temperature and icon, updates the matching row and dispatches
 * itemsChangedSignal; selectProvider keeps at most one row checked.
 */
package app.stations

import app.time.TimeUtils
import astro.MoonEphemeris
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.icon.WeatherIcon

class CurrentWeatherProviderListController {
    /**
     * Rows in providerEntries order; every loop below casts each row to ProviderItem2, so no other
     * row type may be placed here.
     */
    var items: List<ListItemBase> = emptyList()
        private set
    @JvmField
    var itemsChangedSignal = EventDispatcher()
    private val iconPicker = WeatherIconPicker()
    /**
     * Latest ProviderInfo per provider id, also stored under "default" when the location's default
     * provider reports.
     */
    private var weatherByProvider: MutableMap<String, ProviderInfo> = LinkedHashMap()
    private val sunCalculator: MoonEphemeris by lazy { MoonEphemeris() }
    private val location: LocationInfo
    /**
     * Passed to the icon picker for every weather update; recomputed only when initialize runs.
     */
    private var southern = false
    /**
     * Same order as providerEntries, so an index found here selects the matching entry in
     * updateItemWeather.
     */
    private var providerIds: List<String> = emptyList()
    private var providerEntries: List<ProviderEntry> = emptyList()

    var selectedProviderId: String = "default"
        private set
    /**
     * Non-null only while a load runs; loadWeatherAsync requires null and onProvidersFinish resets
     * it.
     */
    private var loadTask: CompositeTask? = null

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * Does nothing outside debug builds; there it throws IllegalStateException when two or more
     * rows are checked.
     */
    private fun verifySingleSelected() {
        if (!DebugFlags.isDebug) return
        val checked = ArrayList<Any?>()
        for (item in items) {
            if ((item as ProviderItem2).isChecked) checked.add(item)
        }
        check(checked.size < 2)
    }

    /**
     * Resolved in the public constructor after initialize, so it is still null while initialize
     * runs.
     */
    private var defaultProviderId: String? = null
    /**
     * Fires when every child task has finished; dropping the listeners and clearing loadTask lets
     * loadWeatherAsync start again.
     */
    private val onProvidersFinish: (TaskEvent) -> Unit = { event: TaskEvent ->
        Log2.info("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        loadTask?.let {
            it.onFinishSignal.removeAll()
            loadTask = null
        }
    }
    /**
     * Held in a field so onWeatherTaskResult can remove this exact listener reference.
     */
    private val onWeatherLoad: (TaskEvent) -> Unit = { event: TaskEvent -> onWeatherTaskResult(event) }

    /**
     * A failed task passes a null record, which resets the row to no temperature and the
     * UNSUPPORTED icon.
     */
    private fun onWeatherTaskResult(event: TaskEvent) {
        val task = event.task as WeatherLoadTask
        task.onFinishSignal.remove(onWeatherLoad)
        val request = task.request
        val cache = WeatherManager.getCache()
        val record = if (task.isSuccess()) cache.getRecord(request, false) else null
        updateItemWeather(request.providerId, record)
    }

    private fun updateItemWeather(requestProviderId: String?, record: WeatherCacheRecord?) {
        var providerId = requestProviderId
        // loadWeatherAsync sends null for the default row, so null is mapped back to "default"
        // here.
        if (providerId == null) providerId = "default"
        var index = -1
        for (i in providerIds.indices) {
            if (providerIds[i] == providerId) {
                index = i
                break
            }
        }
        // An id not in providerIds falls back to index 0; with ids ["default","a"], a result for
        // "x" is stored under the default entry.
        if (index == -1) index = 0
        val entry = providerEntries[index]
        val info = ProviderInfo()
        info.temperature = null
        info.icon = WeatherIcon.UNSUPPORTED
        if (record != null && record.isWeatherLoaded) {
            // Any loaded record must be a CurrentWeatherRecord, or this cast throws.
            val current = record as CurrentWeatherRecord
            val moment = current.weather
            info.temperature = WeatherUtil.formatTemperature(moment, false, false)
            info.icon = iconPicker.pickNativeIconOffset(moment, southern)
            // For the default row, the entry's description becomes the name of the provider the
            // location's server info reports for "current", if any.
            if (providerId == "default") {
                val locationInfo = LocationInfoCollection.getOrNull(current.locationId)
                val serverInfo = locationInfo?.serverInfo
                if (serverInfo != null) {
                    if (serverInfo.getProviderId("current") != null) {
                        entry.description = WeatherManager.getProviderName("current", serverInfo.getProviderId("current"))
                    }
                }
            }
        }
        weatherByProvider[entry.providerId] = info
        // When the request's provider equals the location's default provider, the same info also
        // fills the "default" slot.
        if (defaultProviderId == requestProviderId) {
            weatherByProvider["default"] = info
        }
        Log2.debug("CurrentWeatherProviderListController", "updateItemWithWeather: " + providerId + ", w=" + info)
        var updatedItem: ListItemBase? = null
        for (item in items) {
            // Only the row whose itemId equals the resolved id is updated and dispatched; with no
            // match nothing is signalled.
            if ((item as ProviderItem2).itemId == providerId) {
                updatedItem = item
                break
            }
        }
        if (updatedItem != null) {
            updatedItem.info = info
            itemsChangedSignal.dispatch(updatedItem)
        }
    }

    fun clearChangedListeners() {
        itemsChangedSignal.removeAll()
    }

    /**
     * Skips initialize and default-provider resolution, leaving items empty.
     */
    private constructor(location: LocationInfo) {
        this.location = location
    }

    constructor(location: LocationInfo, selectedProviderId: String) {
        this.location = location
        initialize(selectedProviderId)
        val cityId = locationManager.resolveCityIdOrNull(location.id)
        defaultProviderId = locationManager.resolveDefaultProviderId(cityId, "current")
        Log2.info("CurrentWeatherProviderListController", "init: default=" + defaultProviderId + ", selected=" + selectedProviderId)
    }

    /**
     * Rebuilds rows from scratch and replaces weatherByProvider with an empty map, then checks the
     * row for selectedProviderId.
     */
    fun initialize(selectedProviderId: String) {
        southern = isSouthernHemisphere(TimeUtils.now(), location)
        providerIds = CurrentWeatherProviderListController.providerIds
        providerEntries = buildProviderEntries()
        weatherByProvider = HashMap()
        val list = ArrayList<ListItemBase>()
        for (i in providerEntries.indices) {
            val entry = providerEntries[i]
            val description: CharSequence? = entry.description
            val item: ListItemBase = ProviderItem2(entry.providerId, entry.name, description?.toString())
            list.add(item)
            if (weatherByProvider.containsKey(entry.providerId)) {
                item.info = weatherByProvider[entry.providerId]
            }
        }
        items = list
        selectProvider(selectedProviderId)
        Log2.info("CurrentWeatherProviderListController", "init: items count=" + list.size)
    }

    /**
     * Sets the ephemeris time and returns true when the topocentric altitude at the location's
     * earth position is below zero.
     */
    fun isSouthernHemisphere(time: Long, location: LocationInfo): Boolean {
        sunCalculator.setTime(time)
        val earthPos = location.earthPosition
        val topoPos = sunCalculator.topocentricPosition(earthPos)
        return topoPos.altitude < 0
    }

    /**
     * Throws IllegalStateException if a previous load has not finished.
     */
    fun loadWeatherAsync() {
        Log2.info("CurrentWeatherProviderListController", "loadWeatherAsync")
        check(loadTask == null)
        val task = CompositeTask()
        loadTask = task
        for (providerId in providerIds) {
            var id: String? = providerId
            // Throws if the location id cannot be resolved.
            val locationId = checkNotNull(locationManager.resolveId(location.id))
            // Both "default" and an empty id become a null provider in the request.
            if (id == "default") id = null
            if (id == "") id = null
            val request = WeatherRequest(locationId, "current", id)
            val existing = WeatherManager.getCache().getRecord(request, false)
            // An updated cached record is shown at once, before the fresh load finishes.
            if (existing != null && existing.isUpdated()) {
                updateItemWeather(request.providerId, existing)
            }
            request.manual = true
            request.clientItem = "currentProviders"
            val loadTask2 = WeatherLoadTask(request)
            loadTask2.onFinishSignal.add(onWeatherLoad)
            Log2.debug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=" + selectedProviderId)
            // Children run in parallel, so results may reach updateItemWeather in any order.
            task.add(loadTask2, true, "parallel")
        }
        // Added after all children, so it fires once all of them are done.
        task.onFinishSignal.add(onProvidersFinish)
        task.start()
    }

    /**
     * An already checked target only triggers the debug check. Otherwise the first checked row is
     * unchecked and the target checked, each change dispatched; an id with no row still becomes
     * selectedProviderId and leaves every row unchecked.
     */
    fun selectProvider(providerId: String) {
        selectedProviderId = providerId
        var item: ProviderItem2? = null
        for (it in items) {
            if ((it as ProviderItem2).itemId == selectedProviderId) {
                item = it
                break
            }
        }
        if (item != null && item.isChecked) {
            verifySingleSelected()
            return
        }
        var checked: ProviderItem2? = null
        for (it in items) {
            if ((it as ProviderItem2).isChecked) {
                checked = it
                break
            }
        }
        if (checked != null) {
            checked.isChecked = false
            itemsChangedSignal.dispatch(checked)
        }
        var target: ProviderItem2? = null
        for (it in items) {
            if ((it as ProviderItem2).itemId == selectedProviderId) {
                target = it
                break
            }
        }
        if (target != null) {
            target.isChecked = true
            itemsChangedSignal.dispatch(target)
        }
        verifySingleSelected()
    }

    companion object ProviderCatalog {
        /**
         * Builds a new list on each access: "default" followed by CURRENT_PROVIDERS in their
         * order.
         */
        val providerIds: List<String>
            get() {
                val providers = WeatherManager.CURRENT_PROVIDERS
                val list = ArrayList<String>()
                list.add("default")
                list.addAll(listOf(*providers))
                return list
            }

        @JvmStatic
        fun buildProviderEntries(): List<ProviderEntry> {
            val providerIds = providerIds
            val providers = ArrayList<ProviderEntry>(providerIds.size)
            for (i in providerIds.indices) {
                val providerId = providerIds[i]
                var name: String? = WeatherManager.getProviderName(providerId)
                if (name == null) name = ""
                val entity = ProviderEntry()
                // Only this provider gets a fixed description; all others keep none.
                if (providerId == "foreca-nowcasting") {
                    entity.description = "By Foreca"
                }
                entity.providerId = providerId
                entity.name = name
                if (i == 0) entity.name = Strings.localize("Default")
                providers.add(entity)
            }
            return providers
        }
    }
}
