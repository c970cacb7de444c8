/*
 * Tracks the device position by connecting a LocationMonitor's fix, error and permission events to
 * private handlers, and passes the results to waiting GeoLocationRequestTask objects. Each fix is
 * compared with the coordinates stored in locationManager.geoLocationInfo. A move of more than 500
 * m triggers a download of new location info. A smaller move keeps the current info and answers
 * the waiting tasks with it. Monitoring runs only while requestMonitoring calls outnumber
 * releaseMonitoring calls or request tasks are registered, and updateMonitoring starts or stops
 * the service only when that need changes. setLocationService must run before any code that reads
 * locationService.
 */
package yo.lib.mp.model.location

import app.core.Log2
import app.flags.AppBuildInfo
import geo.AppInitializer
import location.monitor.LocationFix
import location.monitor.LocationMonitor
import location.monitor.LocationTask
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import app.time.TimeUtils
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class GeoLocationMonitor(private var locationManager: LocationManager) {
    /**
     * The last detected location, or null if none is known yet.
     */
    var locationInfo: LocationInfo? = null
        private set
    /**
     * Number of requestMonitoring calls not yet balanced by releaseMonitoring; it is one of the
     * two inputs to updateMonitoring.
     */
    private var monitoringRequestCount = 0

    /**
     * Request task is set if location detection is in progress.
     */
    private var detectLocationTask: LocationTask? = null
    @JvmField
    val onLastGeoLocationChange = EventDispatcher()
    /**
     * Recently seen location ids, oldest first, capped at MAX_LAST_LOCATIONS; a repeated id is
     * moved to the end instead of being added twice.
     */
    val visitedLocationIds = ArrayList<String>()
    private var _locationService: LocationMonitor? = null
    private var isDisposed = false
    /**
     * Tasks waiting for a detection result; while this list is non-empty, monitoring stays on.
     */
    private var locationRequestTasks = ArrayList<GeoLocationRequestTask>()

    /**
     * The listeners are kept in fields so that setLocationService can remove the same references
     * later; checkNotNull turns a null fix into an IllegalStateException.
     */
    private val onLocationChange: (LocationFix?) -> Unit = { locationChange(checkNotNull(it)) }

    private val onMonitoringError: (RsError) -> Unit = { monitoringError(it) }

    private val onLocationPermissionChange: () -> Unit = { locationManager.onLocationPermissionChange() }

    val locationService: LocationMonitor
        get() = _locationService ?: throw NullPointerException("locationService is not assigned yet")

    /**
     * Runs a one-shot detection; when it finishes, the field is cleared and updateMonitoring
     * decides whether continuous monitoring should follow. If createTask returns null, nothing
     * starts and the field stays null.
     */
    private fun detectLocation() {
        if (detectLocationTask != null) {
            throw IllegalStateException("androidLocationRequestTask is already running")
        }
        val locationService = locationService
        val task = locationService.createTask()
        this.detectLocationTask = task
        if (task == null) return
        task.onFinishSignal.listenOnce {
            this.detectLocationTask = null
            updateMonitoring()
        }
        task.start()
    }

    /**
     * Returns true if the fix is more than 500 meters away from the given location, or if the given location is unknown
     */
    private fun isSignificantlyAway(latitude1: Double, longitude1: Double, lastLocation: LocationFix): Boolean {
        val latitude2 = lastLocation.latitude
        val longitude2 = lastLocation.longitude
        var isAway = true
        // NaN stored coordinates mean no known position, so isAway stays true and any fix counts
        // as significant; with known coordinates, a distance of 320 gives false and 720 gives
        // true.
        if (!latitude1.isNaN() && !longitude1.isNaN()) {
            val distance = AppInitializer.distance(latitude1, longitude1, latitude2, longitude2)
            isAway = distance > 500
            if (TRACE && !LocationMonitor.verboseLogging) {
                Log2.info("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + isAway + "\n"
                        + "distance between location and last lastGeoLocation is " + distance + " meters")
            }
        }
        return isAway
    }

    /**
     * Handles a location fix reported by the location service.
     */
    private fun locationChange(fix: LocationFix) {
        if (TRACE) {
            Log2.info("GeoLocationMonitor.locationChange(), ${fix.latitude},${fix.longitude}, accuracy=${fix.accuracy}")
        }
        val geoInfo = locationManager.geoLocationInfo
        val significant = isSignificantlyAway(geoInfo.latitude, geoInfo.longitude, fix)
        if (significant) {
            Log2.info(
                "Significant location-change, ${fix.latitude},${fix.longitude}, accuracy=${fix.accuracy}, distance=${
                    AppInitializer.distance(
                        geoInfo.latitude, geoInfo.longitude, fix.latitude, fix.longitude
                    )
                }"
            )
        }
        // A significant move starts a download; otherwise lastCityIdTimestamp is refreshed so the
        // measured stay in the current city keeps growing, and any pending download is cancelled.
        val geoInfoDownloader = checkNotNull(locationManager.geoInfoDownloader)
        val downloading = geoInfoDownloader.isPending()
        if (!significant) {
            geoInfo.lastCityIdTimestamp = TimeUtils.now()
            if (downloading) geoInfoDownloader.cancel()
        }
        if (significant) {
            geoInfoDownloader.download(fix, false)
        } else {
            // The list is copied because onLocationDetectionFinish can finish the task, whose
            // doFinish calls onLocationRequestTaskFinish and removes it from locationRequestTasks
            // during the loop.
            val list = ArrayList<GeoLocationRequestTask>()
            list.addAll(locationRequestTasks)
            list.forEach {
                it.onLocationDetectionFinish(locationInfo, null)
            }
        }
    }

    private fun monitoringError(e: RsError) {
        // toTypedArray iterates over a snapshot for the same reason: each task finishing with the
        // error removes itself from the list.
        locationRequestTasks.toTypedArray().forEach {
            it.onLocationDetectionFinish(null, e)
        }
    }

    private fun updateMonitoring() {
        // Monitoring is needed if either counter is non-zero, unless the build flag forbids
        // geolocation; the early return below means start or stop is called only on a change of
        // state.
        var needMonitoring = !(monitoringRequestCount == 0 && locationRequestTasks.size == 0)
        if (!AppBuildInfo.Flags.isGeoLocationAllowed()) needMonitoring = false
        if (TRACE) Log2.info("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        if (locationService.isMonitoring == needMonitoring) return
        if (!needMonitoring) {
            locationService.stopMonitoring()
        } else {
            locationService.startMonitoring()
        }
    }

    fun dispose() {
        isDisposed = true
        locationService.activate()
    }

    fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val locationId = info.id
        // With 50 ids stored, a new id makes 51 and index 0 is dropped; re-adding a known id
        // removes it first, so the size stays at 50.
        val i = visitedLocationIds.indexOf(locationId)
        if (i != -1) visitedLocationIds.removeAt(i)
        visitedLocationIds.add(locationId)
        val n = visitedLocationIds.size
        val overhead = n - MAX_LAST_LOCATIONS
        if (overhead > 0) {
            visitedLocationIds.removeAt(0)
        }
        this.locationInfo = info
        if (TRACE) {
            Log2.info("locationInfoKnown(), id=" + locationId + ", name=" + info.formatTitleWithSubtitle())
        }
        // Precondition: the info must already be registered in LocationInfoCollection, otherwise
        // this throws after locationInfo has been assigned.
        if (LocationInfoCollection.getOrNull(locationId) == null) {
            throw IllegalStateException("LocationInfo is null for locationId=" + locationId)
        }
        val geoInfo = locationManager.geoLocationInfo
        geoInfo.setCoordinates(latitude, longitude)
        geoInfo.altitude = altitude
        geoInfo.accuracy = accuracy
        val cityId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(locationId))
        val lastLocationId = LocationId.normalizeIdOrNull(geoInfo.locationId)
        val lastGeoLocationCityId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(geoInfo.locationId))
        // On a city change, the previous city is added to recents only if both timestamps are set
        // and the stay exceeded 120*60*1000 = 7,200,000 ms; e.g. timestamps 9,000,000 ms apart
        // qualify. The first timestamp then restarts for the new city.
        if (lastGeoLocationCityId != cityId) {
            if (lastGeoLocationCityId != null) {
                if (!TimeUtils.isUnset(geoInfo.firstCityIdTimestamp) && !TimeUtils.isUnset(geoInfo.lastCityIdTimestamp)) {
                    val dt = geoInfo.lastCityIdTimestamp - geoInfo.firstCityIdTimestamp
                    if (dt > 120 * 60 * 1000) {
                        locationManager.addRecent(lastGeoLocationCityId)
                    }
                }
            }
            geoInfo.firstCityIdTimestamp = TimeUtils.now()
        }
        if (lastLocationId != locationId) {
            geoInfo.locationId = locationId
        }
        geoInfo.lastCityIdTimestamp = TimeUtils.now()
        // Changes are applied only after all fields are set; listeners are told next, and waiting
        // tasks are answered last from a copy, since finishing removes them.
        geoInfo.apply()
        onLastGeoLocationChange.dispatch(null)
        val list = ArrayList(locationRequestTasks)
        list.forEach { it.onLocationDetectionFinish(info, null) }
    }

    /**
     * Called from the task's doFinish; removing the last task lets updateMonitoring stop the
     * service.
     */
    fun onLocationRequestTaskFinish(task: GeoLocationRequestTask?) {
        locationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * If the service is already monitoring, known info with no download pending is answered at
     * once, which can finish and unregister the task immediately; otherwise monitoring is started.
     */
    fun onLocationRequestTaskStart(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        if (locationService.isMonitoring) {
            val geoInfoDownloader = checkNotNull(locationManager.geoInfoDownloader)
            if (locationInfo != null && !geoInfoDownloader.isPending()) {
                task.onLocationDetectionFinish(locationInfo, null)
            }
        } else updateMonitoring()
    }

    fun releaseHighAccuracy() {
        _locationService?.releaseHighAccuracy()
    }

    /**
     * Each call must balance an earlier requestMonitoring; going below zero throws.
     */
    fun releaseMonitoring() {
        if (monitoringRequestCount == 0) {
            throw IllegalStateException("monitoringRequestCount is 0")
        }
        monitoringRequestCount -= 1
        updateMonitoring()
    }

    fun requestHighAccuracy() {
        _locationService?.requestHighAccuracy()
    }

    /**
     * Requests location monitoring. Starts a one-time location detection if the service is not monitoring yet.
     */
    fun requestMonitoring() {
        // The count rises even when detection is skipped; after a detection finishes,
        // updateMonitoring sees this count and starts continuous monitoring.
        monitoringRequestCount += 1
        if (locationService.isMonitoring) return
        if (detectLocationTask != null) return
        detectLocation()
    }

    /**
     * Moves the three listeners from the old service to the new one and calls activate on the old
     * one; the same service is a no-op.
     */
    fun setLocationService(service: LocationMonitor) {
        if (_locationService == service) return
        val currentService = _locationService
        if (currentService != null) {
            currentService.fixEvents.remove(onLocationChange)
            currentService.errorEvents.remove(onMonitoringError)
            currentService.permissionEvents.unlisten(onLocationPermissionChange)
            currentService.activate()
        }
        _locationService = service
        _locationService?.let {
            it.fixEvents.add(onLocationChange)
            it.errorEvents.add(onMonitoringError)
            it.permissionEvents.listen(onLocationPermissionChange)
        }
        locationManager.updateGeoLocationWatching()
    }

    /**
     * Seeds locationInfo and the visited list from the stored geo location id; getOrNull may leave
     * locationInfo null.
     */
    fun start() {
        val locationId = locationManager.geoLocationInfo.locationId
        if (locationId != null) {
            locationInfo = LocationInfoCollection.getOrNull(locationId)
            visitedLocationIds.add(locationId)
        }
    }

    companion object {
        @JvmField
        var TRACE = false
        private const val MAX_LAST_LOCATIONS = 50

        @JvmStatic
        fun getDefaultGeoLocationServiceId(): String {
            return if (YoModel.store == Store.HUAWEI) "huawei_fused"
            else "google_fused"
        }
    }
}
