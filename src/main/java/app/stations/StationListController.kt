/*
 * Builds a list of weather stations for one location and fetches current weather for each row on
 * demand. loadStations either shows just the location's own station, when latitude or longitude is
 * missing, or downloads nearby stations and merges them after that station in loadFinishListener.
 * requestWeather starts a per-station WeatherDownloadTask, and handleWeatherResult hands its
 * result to applyWeather, which sets temperature, icon and age on the matching item. Callers watch
 * state together with onUpdate for whole-list changes and onItemChanged for single rows, while
 * selectedStationId moves the checked flag between rows.
 */
package app.stations

import app.util2.ArgsBundle
import json.JsonCasts
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import di.LoadStatus
import text.StringUtils
import app.telemetry.CrashReporting
import time.DurationFormatter
import app.time.TimeUtils
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationListController(
    private val arguments: ArgsBundle
) {
    /**
     * Station-list download in flight; the success path clears it, and the finish listener reads
     * it through checkNotNull.
     */
    private var stationsTask: JsonDownloadTask? = null
    private var loadPending = false
    /**
     * Latches true on the first assignment of a different id and is never reset here, so every
     * later assignment rewrites the checked flags even when the id is unchanged.
     */
    private var selectionChanged = false
    var onItemChanged: ((ProviderItem) -> Unit)? = null
    var onUpdate: (() -> Unit)? = null
    private var loadOnce = false
    val items: MutableList<StationItem> = ArrayList<StationItem>()
    /**
     * One MomentWeather reused by applyWeather for every result, so each readJson overwrites the
     * previous station's values.
     */
    private val weather = MomentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * In-flight weather tasks keyed by item id; an entry stays until handleWeatherResult removes
     * it, which blocks duplicate requests.
     */
    private val downloads = HashMap<String, WeatherDownloadTask>()
    /**
     * Results keyed by item id, including placeholder results from failed fetches, so
     * requestWeather never refetches a station once any answer arrived.
     */
    private val weatherByStation = LinkedHashMap<String, ProviderInfo>()
    var selectedStationId = ""
        set(value) {
            // During init, items is still empty, so the first assignment only sets the latch and
            // checks no row.
            if (value != field) {
                selectionChanged = true
            }
            if (selectionChanged) {
                // Every checked row is unchecked and reported before the matching row is checked,
                // so a listener never sees two checked rows from this setter.
                for (chosen in items.filter { it.isChecked == true }) {
                    chosen.isChecked = false
                    onItemChanged?.invoke(chosen)
                }
                items.find { it.itemId == value }?.let {
                    it.isChecked = true
                    onItemChanged?.invoke(it)
                }
            }
            field = value
        }

    var state = LoadStatus.DEFAULT

    companion object {
        private const val LOG_TAG = "StationListController"
    }

    private val loadFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            Log2.info(LOG_TAG, "onStationsLoadFinish")
            val task = checkNotNull(stationsTask)
            val error = task.error
            // When loadPending is set, parsing is bypassed and the placeholder path in
            // createDemoStations runs instead.
            if (loadPending) {
                createDemoStations()
                return
            }
            items.clear()
            if (error != null) {
                Log2.info(LOG_TAG, StringUtils.format("onLoadFinish(), error..." + error.internalDetails))
                value.markDone()
                // On error the list falls back to the location's own station alone, if it has one.
                fillCurrentStation(items)
                state = LoadStatus.ERROR
                onUpdate?.invoke()
                return
            }
            stationsTask?.onFinishSignal?.remove(this)
            stationsTask = null
            if (task.isCancelled) {
                return
            }
            val json = JsonCasts.asJsonObject(checkNotNull(task.json))
            val duplications = HashSet<String>()
            var json2 = JsonUtils.getByPath(json, "station")
            // The "station" value may be an array or a single object; a single object is wrapped
            // so both shapes share the loop below.
            var array = if (json2 is JsonArray) json2 else json2?.let {
                JsonArray(ArrayList<JsonElement>().apply {
                    add(JsonCasts.asJsonObject(it))
                })
            }
            if (array == null) {
                fillCurrentStation(items)
                state = LoadStatus.ERROR
                onUpdate?.invoke()
                return
            }
            val newItems = ArrayList<StationItem>()
            fillCurrentStation(newItems)
            // newItems holds at most the current station here, so selectedItem is that row or
            // null.
            val selectedItem = newItems.find { it.itemId == selectedStationId }
            val selectedStation = selectedItem?.stationInfo
            val n = array.size
            for (i in 0 until n) {
                val json2 = array[i] as JsonObject
                val id = JsonUtils.getString(json2, "id") ?: ""
                // Ids are deduplicated as strings, and a missing id becomes "", so only the first
                // entry without an id is kept.
                if (duplications.contains(id)) continue
                duplications.add(id)
                val item = StationsMapViewModel.parseStation(json2)
                val stationInfo = StationInfo.fromJson(json2)
                if (stationInfo != null) {
                    // A listed station matching the selected current station refreshes that row's
                    // stationInfo instead of adding a second row; for example, current X selected
                    // and a response of X, Y, Y leaves [X, Y].
                    if (selectedItem != null && selectedStation != null && selectedStation.id == stationInfo.id) {
                        selectedItem.stationInfo = stationInfo
                        continue
                    }
                    item.stationInfo = stationInfo
                    newItems.add(item)
                }
            }
            items.addAll(newItems)
            Log2.info(LOG_TAG, "onStationsLoadFinish: stations " + newItems.size)
            state = LoadStatus.SUCCESS
            onUpdate?.invoke()
        }
    }

    init {
        selectedStationId = getStationId()
        Log2.info(LOG_TAG, "init: selectedStationId=${selectedStationId}")
    }

    private fun startStationsLoad() {
        // Both coordinates are already known to be numbers here, since loadStations returns early
        // on NaN.
        val url = StationsMapViewModel.buildStationListUrl(getExtraLatitude(), getExtraLongitude())
        val task = JsonDownloadTask(url)
        task.manual = true
        task.onFinishSignal.add(loadFinishListener)
        // PROGRESS is published before start, so the UI shows loading even if the task finishes
        // quickly.
        state = LoadStatus.PROGRESS
        onUpdate?.invoke()
        task.start()
        stationsTask = task
    }

    private fun applyWeather(providerId: String?, stationId: String, weatherJson: JsonObject?) {
        // Falls back to the first row, normally the location's own station; handleWeatherResult
        // returns before this when items is empty.
        var item = items[0]
        if (!providerId.isNullOrEmpty()) {
            item = items.filter { it: StationItem ->
                val station = it.stationInfo
                station != null && station.id == stationId
            }.firstOrNull() ?: item
        }
        val providerInfo = ProviderInfo()
        // Defaults give a row with no temperature and an unsupported icon when weatherJson is null
        // or unparsed.
        providerInfo.temperature = null
        providerInfo.icon = WeatherIcon.UNSUPPORTED
        if (weatherJson != null) {
            weather.readJson(weatherJson)
            providerInfo.temperature = WeatherUtil.formatTemperature(weather, false)
            providerInfo.icon = iconPicker.pickNativeIconOffset(weather, isNight())
            var updateTime = weather.updateTime.value
            // An updateTime of 0 is reported as a crash event and leaves the subtitle and favorite
            // flag untouched.
            if (updateTime == 0L) {
                CrashReporting.recordException(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                // The age is in milliseconds; for an update 90 minutes old it is 5,400,000,
                // formatted as 5400 seconds, and favorite becomes true because it exceeds
                // 3,600,000, one hour.
                updateTime = TimeUtils.now() - updateTime
                val summary2 = DurationFormatter.format(updateTime / 1000)
                item.subtitle = summary2
                item.favorite = updateTime > 3600000
            }
        }
        item.weather = providerInfo
        weatherByStation[item.itemId] = providerInfo
        Log2.debug(LOG_TAG, "onWeatherLoaded: $item, success=${weatherJson != null}")
    }

    private fun fillCurrentStation(items: MutableList<StationItem>) {
        val info = getLocationInfo()
        val station = info.stationInfo
        if (station == null) return
        // A location without a "current" provider is shown as using "metar".
        val providerId = info.getProviderId("current") ?: "metar"
        val name = station.name
        var simpleId = station.simpleId
        // When name and simpleId are equal the summary is left empty so the row doesn't show the
        // same text twice.
        if (name == simpleId) {
            simpleId = ""
        }
        val item = StationItem(checkNotNull(station.id), name ?: "", providerId, station)
        item.summary = simpleId ?: ""
        item.isChecked = true
        // Personal weather stations (isPws) are the only current stations not marked selected.
        item.selected = !station.isPws()
        item.distance = station.distanceKm
        items.add(item)
    }


    private fun getExtraLatitude(): Double {
        // NaN is the default, and loadStations treats it as "no coordinates given".
        return arguments.getDouble("extraLatitudeId", Double.NaN)
    }

    private fun getStationId(): String {
        val info = getLocationInfo()
        return info.stationInfo?.id ?: ""
    }

    private fun getLocationId(): String {
        // Throws IllegalStateException when the location id argument is missing, which also breaks
        // getLocationInfo, loadWeather and init.
        return arguments.getString("extraLocationId") ?: error("Required value was null.")
    }

    private fun getLocationInfo(): LocationInfo {
        return LocationInfoCollection.get(getLocationId())
    }

    private fun getExtraLongitude(): Double {
        return arguments.getDouble("extraLongitudeId", Double.NaN)
    }

    private fun isNight(): Boolean {
        return arguments.getBoolean("extraIsNight", false)
    }

    private fun createDemoStations() {
        val items = ArrayList<StationItem>()
        // Builds ten placeholder rows, id-1 through id-10, each with a StationInfo parsed from an
        // empty object; a null parse throws.
        for (i in 1 until 11) {
            val id = "id-$i"
            val name = "name-$i"
            val providerId = "provider-$i"
            val station = StationInfo.fromJson(JsonObject(emptyMap()))?: throw IllegalStateException("Required value was null.")
            val item = StationItem(id, name, providerId, station)
            item.summary = "summary-$i"
            items.add(item)
        }
        state = LoadStatus.SUCCESS
        onUpdate?.invoke()
    }

    private fun loadWeather(item: StationItem) {
        Log2.debug(LOG_TAG, "loadWeather: item=$item")
        val stationId = item.itemId
        // A second call for a station already downloading does nothing, so a slow request is never
        // duplicated.
        if (downloads.containsKey(stationId)) return
        val providerId = item.providerId
        val request = WeatherRequest(getLocationId(), "current", providerId)
        request.clientItem = "stationsList"
        request.manual = true
        // An empty item id leaves stationId unset; handleWeatherResult maps a null stationId back
        // to "" so the downloads key still matches.
        if (!stationId.isNullOrEmpty()) {
            request.stationId = stationId
        }
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.addOnceListener(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                handleWeatherResult(task, item)
            }
        })
        // The task is registered before start so a result that arrives immediately still finds its
        // entry in downloads.
        downloads[stationId] = task
        task.start()
    }

    private fun handleWeatherResult(task: WeatherDownloadTask, item: StationItem) {
        val r = task.request
        val id = r.stationId ?: ""
        if (!downloads.containsKey(id)) {
            // outdated task
            return
        }
        // The task leaves downloads first, so results arriving after items were cleared are
        // ignored without blocking another request for that id.
        downloads.remove(id)
        // An empty list means loadStations cleared the rows mid-flight, and applyWeather would
        // fail on items[0].
        if (items.size == 0) return
        if (!task.isSuccess) {
            applyWeather(r.providerId, id, null)
            onItemChanged?.invoke(item)
            return
        }
        val json = JsonCasts.asJsonObject(checkNotNull(task.json))
        // A success without a "weather" object is treated like a failure by applyWeather,
        // producing a placeholder row.
        val weatherJson = JsonUtils.getObject(json, "weather")
        applyWeather(r.providerId, id, weatherJson)
        onItemChanged?.invoke(item)
    }

    fun clearCallbacks() {
        // Task listeners stay attached, so later finishes still update items and state but notify
        // no one.
        onUpdate = null
        onItemChanged = null
    }

    fun loadStations() {
        Log2.info(LOG_TAG, "loadStationsAsync")
        // Cancelling lets the old task's listener return without touching the list that the new
        // load builds.
        this.stationsTask?.cancel()
        items.clear()
        if (getExtraLatitude().isNaN() || getExtraLongitude().isNaN()) {
            Log2.info(LOG_TAG, "loadStationsAsync: invalid lat and lan")
            fillCurrentStation(items)
            state = LoadStatus.SUCCESS
            onUpdate?.invoke()
            return
        }
        startStationsLoad()
        return
    }

    fun requestWeather(item: StationItem) {
        if (weatherByStation.containsKey(item.itemId)) return
        if (downloads.containsKey(item.itemId)) return
        // When loadOnce is set, only one weather fetch is allowed in total: a request is refused
        // once any result is cached or any download is running.
        if (loadOnce && (!weatherByStation.isEmpty() || !downloads.isEmpty())) {
            return
        }
        loadWeather(item)
    }
}
