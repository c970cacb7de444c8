/*
 * Drives a map of weather stations around a point. requestStations downloads a station list built
 * from the launch arguments' coordinates, and parseStations turns it into StationItem entries
 * published through stationsState. Clicking a station stores its id as the selection and notifies
 * the selection listeners. requestDetails then fetches current weather for that station and
 * publishes a ProviderInfo, holding a formatted temperature and an icon, through detailState.
 * Choosing a paid station without an unlimited license parks it as pending and asks for an
 * upgrade, and onLicenseChanged can resume it later. setLaunchArgs must run before anything reads
 * location_id, extra_lat or extra_long, because args is lateinit.
 */
package app.stations

import astro.MoonEphemeris
import app.time.TimeUtils
import di.StationsState
import app.util2.ArgsBundle
import json.JsonCasts
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.StateHolder
import rs.lib.mp.event.createListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationsMapViewModel : ViewModel() {
    private var stationSelectListener: ((StationItem) -> Unit)? = null
    private var selectionListener: ((StationItem, Boolean) -> Unit)? = null
    private var selectionStateListener: ((Boolean) -> Unit)? = null
    /**
     * Only the id is kept. selectedStation resolves it against the current list on each read, so a
     * newly published list without that id makes the selection read as null.
     */
    private var selectedStationId: String? = null
    private var unlimitedRequiredListener: (() -> Unit)? = null
    private var licenseRequestListener: ((ArgsBundle) -> Unit)? = null

    private var stationsRequest: JsonDownloadTask? = null
    private lateinit var args: ArgsBundle
    /**
     * The license state remembered by onLicenseChanged to detect a change. It starts as false.
     */
    private var wasUnlimited: Boolean = false
    /**
     * Set by selectStation when a paid station is blocked. Every onLicenseChanged call clears it.
     */
    private var pendingStationId: String? = null
    /**
     * Non-null while a detail download is running. requestDetails uses it to avoid a second
     * download, and handleWeatherDownload drops finishes that arrive after it was cleared.
     */
    private var weatherTask: WeatherDownloadTask? = null

    val detailState = StateHolder<StationsState?>(null)
    val stationsState = StateHolder<StationsState?>(null)

    private val weatherCache = HashMap<String, ProviderInfo>()
    private val sunCalculator = MoonEphemeris()
    private val downloadFinishListener: (TaskEvent) -> Unit = {
        val task = it.task as WeatherDownloadTask
        handleWeatherDownload(task)
    }
    /**
     * Shared by every buildDetails call; readJson overwrites momentWeather each time.
     */
    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()

    /**
     * Read from args on every access, and throws if the bundle has no location_id.
     */
    private val locationId: String
        get() = args.getString("location_id") ?: error("Required value was null.")

    private val locationInfo: LocationInfo
        get() = LocationInfoCollection.get(locationId)

    private val extraLat: Double
        get() = args.getDouble("extra_lat")

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    private val extraLong: Double
        get() = args.getDouble("extra_long")


    val selectedStation: StationItem?
        get() {
            val state = stationsState.value ?: return null
            // Returns null when there is no state yet, the data is not a List, or nothing is
            // selected.
            val list = state.data as? List<StationItem> ?: return null
            val currentId = selectedStationId
            if (currentId == null) return null
            return list.firstOrNull { it.itemId == currentId }
        }

    private fun clearSelection() {
        val station = selectedStation
        if (station != null) {
            selectionListener?.invoke(station, false)
            selectionStateListener?.invoke(false)
            selectedStationId = null
        }
    }

    /**
     * The defaults (null temperature, UNSUPPORTED icon) are what is returned when node is null.
     * The night flag is computed for the current time at the location and chooses between day and
     * night icons. An updateTime of 0 only logs a warning; the details are still returned.
     */
    private fun buildDetails(node: JsonObject?): ProviderInfo {
        val info = ProviderInfo()
        info.temperature = null
        info.icon = WeatherIcon.UNSUPPORTED
        if (node != null) {
            momentWeather.readJson(node)
            info.temperature = WeatherUtil.formatTemperature(momentWeather, false)
            info.icon = iconPicker.pickNativeIconOffset(momentWeather, isNightAtLocation)
            if (momentWeather.updateTime.value == 0L) {
                Log2.w("StationsListActivity, updateTime is null")
            }
        }
        return info
    }

    private fun createStationArgs(stationId: String): ArgsBundle {
        val args = ArgsBundle()
        args.putString("station_id", stationId)
        return args
    }

    private fun handleWeatherDownload(task: WeatherDownloadTask) {
        Log2.i("StationsMapViewModel", "handleLoadTaskFinish: " + task.request.stationId)
        // A null weatherTask means cancelWeatherRequest ran, so this finish is dropped without
        // touching detailState.
        if (weatherTask == null) return
        weatherTask = null
        // A failed download publishes an error with no message, while a successful one with no
        // JSON throws.
        if (!task.isSuccess) {
            detailState.value = StationsState.error(null)
            return
        }
        val json = task.json
        if (json != null) {
            val obj = JsonUtils.getObject(JsonCasts.asObject(json), "weather")
            detailState.value = StationsState.success(buildDetails(obj))
        } else {
            error("Required value was null.")
        }

    }

    private fun loadWeather(item: StationItem) {
        val stationId: String
        Log2.d("StationsMapViewModel", "loadWeather: " + "item=" + item)
        stationId = item.itemId
        val providerId: String
        providerId = item.providerId
        // Requests "current" weather from the item's provider, pinned to this station through
        // stationId.
        val request = WeatherRequest(locationId, "current", providerId)
        request.clientItem = "stationsList"
        request.manual = true
        request.stationId = stationId
        val task = WeatherDownloadTask(request)
        // The shared listener is attached before start so the finish event reaches
        // handleWeatherDownload.
        task.onFinishSignal.add(downloadFinishListener)
        weatherTask = task
        task.start()
    }

    private fun onLicenseUpdated(nowUnlimited: Boolean) {
        Log2.i("StationsMapViewModel", "onLicenseUpdated: " + "nowUnlimited=" + nowUnlimited)
        // Nothing happens on a switch to limited. On unlimited, the pending station, if still in
        // the list, goes to licenseRequestListener with the same station_id bundle selectStation
        // builds for a free station.
        if (!nowUnlimited) {
            return
        }
        val state = stationsState.value ?: return
        val list = state.data as? List<StationItem> ?: return
        val station = list.firstOrNull { it.itemId == pendingStationId }
        if (station != null) {
            val args = createStationArgs(station.itemId)
            licenseRequestListener?.invoke(args)
        }
    }

    private fun parseStations() {
        val request = stationsRequest
        if (request == null) return
        // A failed download and a response without "station" both publish an error with the
        // localized "Error" text.
        if (!request.isSuccess) {
            stationsState.value = StationsState.error(Strings.get("Error"))
            return
        }
        val json = request.json
        if (json == null) error("Required value was null.")
        val rootNode = JsonCasts.asObject(json)
        val uniqueIds = HashSet<String>()
        val stationElement = JsonUtils.getByPath(rootNode, "station")
        // The server may send "station" as an array or as a single object. A single object is
        // wrapped, so {"station": {"id": "A"}} yields one element.
        val jsonArray = when (stationElement) {
            null -> null
            is JsonArray -> stationElement
            else -> JsonArray(arrayListOf(JsonCasts.asObject(stationElement)))
        }
        if (jsonArray == null) {
            stationsState.value = StationsState.error(Strings.get("Error"))
            return
        }
        val items = ArrayList<StationItem>()
        for (stationElm in jsonArray) {
            val stationNode = stationElm as JsonObject
            var id = JsonUtils.getString(stationNode, "id")
            // A missing id becomes an empty string, so every station without an id after the first
            // counts as a duplicate.
            if (id == null) id = ""
            // The id is recorded before the StationInfo check. If the first entry with an id is
            // dropped for lacking StationInfo, later entries with that id are skipped as well.
            if (!uniqueIds.contains(id)) {
                uniqueIds.add(id)
                val station = parseStation(stationNode)
                val providerInfo = StationInfo.fromJson(stationNode)
                if (providerInfo != null) {
                    station.stationInfo = providerInfo
                    items.add(station)
                }
            }
        }

        stationsState.value = StationsState.success(items)
        stationsRequest = null
    }

    /**
     * The checks run in order: cache hit, then a running download, then a new download. While any
     * download runs, only the loading state is published, and that task's result fills detailState
     * when it finishes.
     */
    fun requestDetails() {
        val station = selectedStation
        if (station == null) return
        val cached = weatherCache[station.itemId]
        if (cached != null) {
            detailState.value = StationsState.success(cached)
            return
        }
        if (weatherTask != null) {
            detailState.value = StationsState.loading()
            return
        }
        loadWeather(station)
    }

    fun cancelWeatherRequest() {
        val task = weatherTask
        if (task != null) {
            // Listeners are removed before cancel so that handleWeatherDownload is never called
            // for this task.
            task.onFinishSignal.removeAll()
            task.cancel()
            weatherTask = null
        }
    }

    override fun onDispose() {
        stationSelectListener = null
        selectionStateListener = null
        selectionListener = null
        unlimitedRequiredListener = null
        licenseRequestListener = null
    }

    /**
     * Night means the sun's topocentric altitude at the location is below 0 degrees. setTime
     * changes the shared calculator, so it must come right before the position query.
     */
    fun isNightAt(time: Long, locationInfo: LocationInfo): Boolean {
        sunCalculator.setTime(time)
        return sunCalculator.topocentricPosition(locationInfo.earthPosition).altitude < 0.0
    }

    fun setStationSelectListener(listener: ((StationItem) -> Unit)?) {
        stationSelectListener = listener
    }

    fun setSelectionStateListener(listener: ((Boolean) -> Unit)?) {
        selectionStateListener = listener
    }

    fun setLicenseRequestListener(listener: ((ArgsBundle) -> Unit)?) {
        licenseRequestListener = listener
    }

    fun setUnlimitedRequiredListener(listener: (() -> Unit)?) {
        unlimitedRequiredListener = listener
    }

    fun setSelectionListener(listener: ((StationItem, Boolean) -> Unit)?) {
        selectionListener = listener
    }

    fun resetSelection() {
        clearSelection()
    }

    /**
     * Returns true only when a selection existed and was cleared, including its listener
     * notifications.
     */
    fun deselectIfSelected(): Boolean {
        if (selectedStation != null) {
            clearSelection()
            return true
        }
        return false
    }

    fun requestStations() {
        val url = buildStationListUrl(extraLat, extraLong)
        val task = JsonDownloadTask(url)
        task.manual = true
        // The identity check ignores a finish from an earlier request that a later requestStations
        // call replaced.
        task.onFinishSignal.addListener(createListener { if (stationsRequest === task) parseStations() })
        // Loading is published before start, so observers see it before any result.
        stationsState.value = StationsState.loading()
        stationsRequest = task
        task.start()
    }

    fun selectStation(station: StationItem) {
        // A paid station without an unlimited license is only parked. The upgrade listener fires
        // and the station is not forwarded.
        if (station.paidPws && !licenseManager.isUnlimited) {
            pendingStationId = station.itemId
            unlimitedRequiredListener?.invoke()
            return
        }
        val listener = licenseRequestListener
        if (listener != null) {
            val args = createStationArgs(station.itemId)
            listener(args)
        }
    }

    fun onLicenseChanged() {
        val unlimited = licenseManager.isUnlimited
        // Resumes only when a station is pending and the license state differs from wasUnlimited.
        // For example, wasUnlimited false, now unlimited and pending "X" forwards "X". Otherwise
        // the current state is recorded.
        if (pendingStationId != null && unlimited != wasUnlimited) {
            onLicenseUpdated(unlimited)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        // The pending station is dropped after any license change, resumed or not.
        pendingStationId = null
    }

    fun onStationClick(stationId: String) {
        Log2.i("StationsMapViewModel", "onStationClick: " + stationId)
        val state = stationsState.value ?: return
        val list = state.data as? List<StationItem> ?: return
        val station = list.firstOrNull { it.itemId == stationId }
        // Throws if the clicked id is not in the current list. Clicking the already selected
        // station sends it false and then true.
        if (station == null) error("Required value was null.")
        val currentId = selectedStationId
        if (currentId != null) {
            val previous = list.firstOrNull { it.itemId == currentId }
            if (previous != null) selectionListener?.invoke(previous, false)
        }
        selectedStationId = stationId

        selectionListener?.invoke(station, true)
        selectionStateListener?.invoke(true)
    }

    fun setLaunchArgs(args: ArgsBundle) {
        this.args = args
    }

    companion object StationListHelper {
        fun buildStationListUrl(lat: Double, lon: Double): String {
            // Builds server URL
            // ?request=station_list&lat=..&lon=..&output=json&format=2&cid=<clientId>, then one
            // pair per YoServer.params entry. A null value is written as a bare &key. Values are
            // appended as they are.
            val builder = StringBuilder(YoServer.serverScriptUrl)
            builder.append("?request=station_list")
            builder.append("&lat=" + LocationManager.formatEarthCoordinateOrNull(lat))
            builder.append("&lon=" + LocationManager.formatEarthCoordinateOrNull(lon))
            builder.append("&output=json&format=2")
            builder.append("&cid=")
            builder.append(YoServer.clientId)
            val params = YoServer.params
            val keys = params.keys()
            var i = 0
            val arr = keys.toTypedArray()
            val size = arr.size
            while (i < size) {
                val key = arr[i]
                val value = params[key]
                if (value != null) {
                    builder.append("&")
                    builder.append(key)
                    builder.append("=")
                    builder.append(value)
                } else {
                    builder.append("&")
                    builder.append(key)
                }
                i += 1
            }
            return builder.toString()
        }

        /**
         * Produces the bundle that the locationId, extraLat and extraLong getters read back
         * through setLaunchArgs.
         */
        fun createArguments(lat: Double, lon: Double, locationId: String): ArgsBundle {
            val args = ArgsBundle()
            args.putDouble("extra_lat", lat)
            args.putDouble("extra_long", lon)
            args.putString("location_id", locationId)
            return args
        }

        /**
         * A missing id, name or type becomes an empty string, and a missing provider becomes
         * "metar". The types "pws" and "madis" leave selected false. description is set only when
         * the simplified name differs from the simplified id, which is always the summary.
         */
        fun parseStation(node: JsonObject): StationItem {
            var id = JsonUtils.getString(node, "id")
            if (id == null) id = ""
            var name = JsonUtils.getString(node, "name")
            if (name == null) name = ""
            var type = JsonUtils.getString(node, "type")
            if (type == null) type = ""
            val distance = JsonUtils.getFloat(node, "distance")
            val provider = JsonUtils.getString(node, "provider")
            val paidPws = type == "pws" || type == "madis"
            val latitude = JsonUtils.getDouble(node, "latitude")
            val longitude = JsonUtils.getDouble(node, "longitude")
            name = StationInfo.simplifyName(name)
            val station = StationItem(id, name, provider ?: "metar", null)
            val summaryName = StationInfo.simplifyId(id)
            if (name != summaryName) station.description = summaryName
            station.summary = summaryName
            station.selected = !paidPws
            station.distance = distance
            station.latitude = latitude
            station.longitude = longitude
            return station
        }
    }

    /**
     * Recomputed on every read from the current time.
     */
    val isNightAtLocation: Boolean
        get() {
            val info = locationInfo
            return isNightAt(TimeUtils.now(), info)
        }
}
