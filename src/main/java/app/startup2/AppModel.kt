/*
 * Holds the app's location model state and keeps it consistent. At construction it installs
 * worker-backed downloaders on the shared location manager. It checks the home location once at
 * initialization, then listens to location info collection changes to flag landscapes as new or
 * due for redownload. purgeUnusedLocations builds a keep set from the locations the app refers to,
 * plus stored locations that carry data and their cameras, and removes everything else. initialize
 * must run exactly once, before change events are handled; prepare skips it when it is already
 * done.
 */
package app.startup2

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.options.WidgetOptions
import app.startup.Host
import app.telemetry.CrashReporting
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetSettings

class AppModel {
    val locationManager: LocationManager
    private var initialized = false
    val widgetStore: WidgetSettings
    val iconPicker = WeatherIconPicker()

    /**
     * Kept in a field so that the one instance registered with the collection's onChange in
     * initialize is the one that receives events.
     */
    private val locationChangeListener = ObjectEventListener<Event> { value ->
        onLocationInfoCollectionChange(value)
    }

    /**
     * Swaps in worker-based downloaders as soon as the model is built, so any later location or
     * geo info download goes through background workers.
     */
    init {
        locationManager = YoModel.locationManager
        widgetStore = WidgetOptions.getWidgetController()
        locationManager.geoInfoDownloader = WorkerGeoLocationInfoDownloader()
        locationManager.infoDownloader = WorkerLocationInfoDownloader()
    }

    /**
     * Gathers the ids the app actively refers to: the resolved home, the recent locations, the geo
     * location's id if present, the normalized IP location id, and each widget's id. Because the
     * result is a set, the contains checks only skip adds that would change nothing.
     */
    private fun collectBaseLocationIds(): HashSet<String> {
        val result = HashSet<String>()
        result.add(locationManager.resolveHomeId())
        result.addAll(locationManager.recentLocations)
        val geoLocationInfo = locationManager.geoLocationInfo
        val geoLocationId: String? = geoLocationInfo.locationId
        if (geoLocationId != null && !result.contains(geoLocationId)) {
            result.add(geoLocationId)
        }
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            // An IP location info without an id fails here with IllegalStateException.
            val ipLocationId = checkNotNull(ipLocationInfo.locationId)
            val ipId = LocationId.normalizeId(ipLocationId)
            if (!result.contains(ipId)) {
                result.add(ipId)
            }
        }
        for (widget in this.widgetStore.getWidgets()) {
            // Widgets bound to "#home" follow the home location, which resolveHomeId already
            // added.
            if (widget.locationId == "#home") {
                continue
            }
            result.add(widget.locationId)
        }
        return result
    }

    /**
     * Extends the base set with the fixed home, the IP id (a null id is skipped here), and every
     * stored location that has a station, a landscape or a name. It then adds the normalized
     * camera id (serverInfo.cityId) of each kept id that has info. Example: keep set {a, b}, where
     * b's cityId is c, yields {a, b, normalized c}.
     */
    private fun collectLocationIdsToKeep(): HashSet<String> {
        val result = collectBaseLocationIds()
        val locationManager = this.locationManager
        val fixedHomeId = locationManager.fixedHomeId
        if (fixedHomeId != null) {
            result.add(LocationId.normalizeId(fixedHomeId))
        }
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            val ipLocationId = ipLocationInfo.locationId
            if (ipLocationId != null) {
                result.add(LocationId.normalizeId(ipLocationId))
            }
        }
        for ((key, info) in LocationInfoCollection.getMap()) {
            val locationId = LocationId.normalizeId(key)
            val localSpot = info.getLandscapeId()
            // A stored location with no station, no landscape and no name is kept only if
            // something else already references it.
            if (info.stationInfo == null && localSpot == null && !info.hasName()) {
                continue
            }
            if (result.contains(locationId)) {
                continue
            }
            result.add(locationId)
        }
        // Cameras are gathered in a separate set because adding to result while iterating it would
        // throw ConcurrentModificationException.
        val camsToKeep = HashSet<String>()
        for (id in result) {
            val info = LocationInfoCollection.getOrNull(id)
            // An id without info is logged and skipped, so the purge continues.
            if (info == null) {
                Log2.logSevere("info is null, locationId=$id, fixedHomeId=$fixedHomeId")
                continue
            }
            val cameraId = info.serverInfo.cityId
            if (cameraId != null) {
                camsToKeep.add(LocationId.normalizeId(cameraId))
            }
        }
        result.addAll(camsToKeep)
        return result
    }

    /**
     * For each landscape item in one location's delta, finds or creates the LandscapeInfo for its
     * resolved server id and moves the item's one-shot flags onto it. It applies each info, then
     * applies the whole collection once at the end.
     */
    private fun updateLandscapes(delta: LocationInfoDelta) {
        val model = Host.model
        val manager = model.locationManager
        val id = delta.id
        for (item in delta.landscapeItems) {
            val serverId = LandscapeServer.resolvePhotoLandscapeId(item.shortId)
            var info = LandscapeInfoCollection.getOrNull(serverId)
            if (info == null) {
                info = LandscapeInfo(serverId)
                LandscapeInfoCollection.put(info)
            }
            // isNew takes precedence over isReloadRequired. Clearing the item's flag means each
            // flag is moved only once. A new landscape is reset to unnotified only when the delta
            // belongs to the home location.
            if (item.isNew) {
                Log2.logInfo("isNew, id=" + item.shortId)
                item.isNew = false
                info.isNew = true
                if (manager.resolveHomeId() == id) {
                    info.isNotified = false
                }
            } else if (item.isReloadRequired) {
                Log2.logInfo("isReloadPending, id=" + item.shortId)
                item.isReloadRequired = false
                info.isRedownloadPending = true
            }
            info.apply()
        }
        LandscapeInfoCollection.apply()
    }

    /**
     * Asserts it is on the main thread, then passes each location delta to updateLandscapes. The
     * casts expect a DeltaEvent carrying a LocationInfoCollection.Delta; any other event throws
     * ClassCastException.
     */
    private fun onLocationInfoCollectionChange(value: Event) {
        Clock.mainThreadInstance().assertThread()
        val event = value as DeltaEvent
        val delta = event.delta as LocationInfoCollection.Delta
        Log2.logInfo("onLocationInfoCollectionChange(), delta...\n$delta")
        for (infoDelta in delta.infoDeltas) {
            updateLandscapes(infoDelta)
        }
    }

    /**
     * Computes the keep set first, then lists every normalized stored id not in it; the id
     * "2640729" is never listed. When every id is kept, nothing is logged or removed.
     */
    fun purgeUnusedLocations() {
        val keepSet = collectLocationIdsToKeep()
        val map = LocationInfoCollection.getMap()
        val purgeSet = ArrayList<String>()
        for (k in map.keys) {
            val id = LocationId.normalizeId(k)
            if (keepSet.contains(id) || LocationId.normalizeId("2640729") == LocationId.normalizeId(
                    id
                )
            ) continue
            purgeSet.add(id)
        }
        if (purgeSet.isEmpty()) {
            return
        }
        Log2.logInfo("purgeLocations: unused " + purgeSet.size + " of " + map.size)
        var i = 0
        val n = purgeSet.size
        // Each listed id is looked up in the map by its stripped form. Reaching the resolved home
        // throws before anything is removed for it.
        while (i < n) {
            val id = LocationId.stripGn(purgeSet.get(i))
            val info = map.get(id) as LocationInfo
            Log2.logInfo("location purged, id=$id")
            if (info.id == locationManager.resolveHomeId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCollection.remove(info)
            if (info.serverInfo.id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
            i++
        }
    }

    /** Makes the model ready for use: initializes it unless that is done already. */
    fun prepare() {
        if (!initialized) initialize()
    }

    /**
     * Fails on a second call. If home has no info, the home id is recorded as a crash key; release
     * builds then throw, and other builds record the exception and reset home to its default. The
     * change listener is registered only after this check passes.
     */
    fun initialize() {
        if (initialized) {
            throw IllegalStateException("Already initialized")
        }
        // Set before the checks, so even if a check below throws, a later call still fails as
        // already initialized.
        initialized = true
        val homeId = locationManager.resolveHomeId()
        val homeInfo = LocationInfoCollection.getOrNull(homeId)
        if (homeInfo == null) {
            CrashReporting.setStringKey("homeId", homeId)
            val exception = IllegalStateException("homeInfo is null, Oxford assigned")
            if (DebugFlags.releaseBuild) {
                throw exception
            } else {
                CrashReporting.recordException(exception)
                YoModel.locationManager.resetHomeToDefault()
            }
        }
        LocationInfoCollection.onChange.add(locationChangeListener)
    }

    companion object {
        var enabled: Boolean = false

        /** The app's model, as Host holds it. */
        @JvmStatic
        fun getCore(): AppModel = Host.model
    }
}
