/*
 * Keeps one selectable location in two synchronized halves: a main-thread half (mainId, mainInfo,
 * isMainGeoLocation) that follows LocationManager and LocationInfo events, and an owner-thread
 * half (id, info, resolvedId, timeZone, flags) that clients read. mainSelect and the two
 * main-thread listeners compute the new values on the main thread, copy and seal the info when the
 * threads differ, then post the assignments to threadController. Each posted step records what
 * changed in a pending LocationDelta and calls apply(), which sends it once as a CHANGE event on
 * onChange and clears it. Posted steps check isDisposed first, so work queued before dispose()
 * changes nothing.
 */
package yo.lib.mp.model.location

import astro.MoonEphemeris
import app.flags.AppBuildInfo
import app.flags.FeatureFlags
import app.core.Log2
import app.core.Clock
import rs.lib.mp.task.Task2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadController
import app.time.TimeUtils
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta
import yo.lib.mp.model.options.GeneralOptions

/**
 * Each getter checks its thread: the owner-thread properties use threadController, and the
 * main-side properties use Clock.mainThreadController, so each half must be read only from its own
 * thread.
 */
class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    /**
     * Set once on the first mainSelect, so the LocationManager listener is added only once and
     * dispose() removes it only if it was added.
     */
    private var isListeningToLocationManager = false
    private var myDelta: LocationDelta? = null
    var isDisposed = false
    var isHome = false
    var isDeviceTimeZone = false
    /**
     * Used by seasonId in place of the info's season when isGeoLocation is set.
     */
    private var geoLocationSeasonId: String? = null
    var isStubLocation: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        private set

    var isGeoLocation = false
        get() {
            threadController.checkThread()
            return field
        }
        private set

    // Meaningful only when mainSelect() is called with mainId="#home".
    var isMainGeoLocation: Boolean = false
        private set
        get() {
            Clock.mainThreadController.checkThread()
            return field
        }

    var id: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    var mainId: String? = null
        get() {
            Clock.mainThreadController.checkThread()
            return field
        }
        /**
         * Rejects null and any id for which LocationId.stripGn gives an empty string.
         */
        private set(value) {
            checkNotNull(value)
            require(LocationId.stripGn(value) != "")
            field = value
        }

    var resolvedId: String? = null
        private set
        get() {
            threadController.checkThread()
            return field
        }

    var info: LocationInfo? = null
        private set
        get() {
            threadController.checkThread()
            return field
        }

    var mainInfo: LocationInfo? = null
        get() {
            Clock.mainThreadController.checkThread()
            return field
        }
        private set

    var timeZone = 0.0f

    /**
     * Taken from the thread that builds the Location; construction throws if that thread has no
     * controller.
     */
    val threadController: ThreadController = Clock.currentThreadController() ?:
        throw NullPointerException("threadController is null")

    @JvmField
    val weather: LocationWeather = LocationWeather(this)

    val sunMoonStateComputer: MoonEphemeris by lazy { MoonEphemeris() }

    @JvmField
    val name = clientItem

    /*
     * Fires when any location change happens.
     */
    @JvmField
    val onChange = EventDispatcher()

    /**
     * Runs on the main thread when the current mainInfo changes, and forwards the new content to
     * the owner-thread info.
     */
    private val onMainInfoChange = ObjectEventListener<Event> { event ->
        Clock.mainThreadController.checkThread()
        val delta = (event as DataEvent).data as LocationInfoDelta
        if (isDisposed) return@ObjectEventListener

        var mainInfo = mainInfo ?: throw IllegalStateException("myMainInfo is null")
        // Read here on the main thread so the posted block does not touch mainInfo from the owner
        // thread.
        val timeZone1 = mainInfo.timeZone

        // A copy is needed only when the owner thread differs; sealing it before posting locks the
        // content that the other thread receives.
        if (!threadController.isThread()) {
            mainInfo = mainInfo.copy()
        }
        mainInfo.seal()
        threadController.post {
            if (isDisposed) return@post
            if (!isDeviceTimeZone) {
                timeZone = timeZone1
            }
            // Only the content is copied into the existing info object, so holders of info keep
            // the same instance.
            if (info != mainInfo) {
                info?.setContent(mainInfo)
            }
            infoChange()
        }

        // The weather is told about the change right away on the main thread, not in the posted
        // block.
        weather.locationInfoChange(delta)
    }

    /*
     * Called when LocationManager changes.
     */
    private val onLocationManagerChange = ObjectEventListener<DataEvent> { event ->
        Clock.mainThreadController.checkThread()
        if (isDisposed) {
            return@ObjectEventListener
        }
        val eventDelta = event.data as LocationManagerDelta
        val id = mainId
        Log2.i("Location.onLocationManagerChange(), eventDelta...\n$eventDelta, id=$id")
        // Events that set neither the all flag nor the home flag are ignored.
        if (!eventDelta.all && !eventDelta.home) {
            return@ObjectEventListener
        }
        val resolvedId1 = locationManager.resolveId(mainId) ?: throw IllegalStateException("Required value was null.")
        var info1 = LocationInfoCollection.get(resolvedId1)
        // Moves the info listener to the newly resolved info so only one mainInfo is observed at a
        // time.
        if (mainInfo != info1) {
            mainInfo?.onChange?.removeEventListener(onMainInfoChange)
            info1.onChange.addEventListener(onMainInfoChange)
            mainInfo = info1
        }
        val isMainGeoLocation = "#home" == mainId && locationManager.isGeoLocationEnabled
        this.isMainGeoLocation = isMainGeoLocation
        val seasonId = locationManager.geoLocationInfo.seasonId
        // The location counts as a stub when LocationManager has no fixed home id.
        val isStub = locationManager.fixedHomeId == null
        val toShowDeviceTimeZone = toShowDeviceTimeZone(mainId ?: throw IllegalStateException("Required value was null."))
        val timeZone1 = if (toShowDeviceTimeZone) TimeUtils.deviceTimeZone() else info1.timeZone
        val isHome1 = info1.id == "#home" || info1.id == locationManager.resolveHomeId()
        if (!threadController.isThread()) {
            info1 = info1.copy()
        }
        info1.seal()
        threadController.post {
            if (isDisposed) return@post
            isDeviceTimeZone = toShowDeviceTimeZone
            timeZone = timeZone1
            isHome = isHome1
            this.resolvedId = resolvedId1
            // The owner thread gets a fresh LocationInfo filled from the sealed copy, never the
            // shared instance.
            val ownInfo = LocationInfo(ServerLocationInfo())
            ownInfo.setContent(info1)
            this.info = ownInfo
            this.isGeoLocation = isMainGeoLocation
            this.geoLocationSeasonId = seasonId
            this.isStubLocation = isStub

            // Note: the home and all flags of the event delta are carried over here
            delta.home = eventDelta.home
            delta.all = eventDelta.all
            apply()
        }

        weather.locationSelected()
    }

    /**
     * Runs on the owner thread. If a weather delta is already pending, the two changes are merged
     * into one delta marked all, so neither is lost before apply().
     */
    private val onWeatherChange = ObjectEventListener<Event> { event: Event ->
        threadController.checkThread()
        var weatherDelta: LocationWeatherDelta = (event as DataEvent).data as LocationWeatherDelta
        if (delta.weather != null) {
            weatherDelta = LocationWeatherDelta()
            weatherDelta.all = true
        }
        delta.weather = weatherDelta
        apply()
    }

    /*
     * Returns resolved id of main location, or null.
     */
    val mainResolvedId: String?
        get(){
            Clock.mainThreadController.checkThread()
            if (mainInfo == null) {
                return locationManager.resolveId(mainId)
            }
            return mainInfo?.id
        }

    /**
     * A geo-located selection takes its season from the geo-location data when that is known, and
     * otherwise from info.
     */
    val seasonId: String? get() {
            threadController.checkThread()
            if (isGeoLocation && geoLocationSeasonId != null) {
                return geoLocationSeasonId
            }
            return info?.seasonId
        }


    /**
     * Created on first use and kept until apply() dispatches it, so several changes made in one
     * step reach listeners as one event.
     */
    val delta: LocationDelta get(){
            val myDelta = this.myDelta
            if (myDelta != null) {
                return myDelta
            }
            val newDelta = LocationDelta()
            this.myDelta = newDelta
            return newDelta
        }

    fun infoChange() {
        threadController.checkThread()
        delta.info = true
        apply()
    }

    /**
     * True only for "#home" when its info is known and isQuestionableTimeRegion() is true, and the
     * option toShowDeviceTimeZoneForHome is not false (null counts as true).
     */
    private fun toShowDeviceTimeZone(locationId: String): Boolean {
        Clock.mainThreadController.checkThread()
        val resolvedId = locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCollection.getOrNull(resolvedId)
        return locationId == "#home" && info != null && info.isQuestionableTimeRegion()
            && (GeneralOptions.toShowDeviceTimeZoneForHome != false
                || GeneralOptions.toShowDeviceTimeZoneForHome == true)
    }

    /**
     * Does nothing when no delta is pending. The delta is cleared before dispatch, so listeners
     * that change the location again start a new delta.
     */
    fun apply() {
        threadController.checkThread()
        val myDelta = this.myDelta
        if (myDelta != null) {
            val event = DeltaEvent(Event.CHANGE, myDelta)
            this.myDelta = null
            onChange.dispatchEvent(event)
        }
    }

    /**
     * Runs on the owner thread. The main-thread listeners are removed through a post to the main
     * thread because they were added there.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        weather.onChange.removeEventListener(onWeatherChange)
        weather.dispose()
        Clock.mainThreadController.post{
            mainInfo?.onChange?.removeEventListener(onMainInfoChange)
            if (isListeningToLocationManager) {
                locationManager.onChange.removeEventListener(onLocationManagerChange)
            }
        }
    }

    /*
    Switches location and copy location properties to the client item.
    @param locationId location id
    @param glCallback when task done
     */
    fun mainSelect(locationId: String, glCallback: Runnable) {
        // A normalized id equal to the current mainId returns at once, and glCallback is not run
        // in that case.
        Clock.mainThreadController.checkThread()
        val normalizedId = LocationId.normalizeId(locationId)
        if (mainId == normalizedId) {
            return
        }
        mainId = normalizedId
        if (!isListeningToLocationManager) {
            isListeningToLocationManager = true
            locationManager.onChange.addEventListener(onLocationManagerChange)
        }
        // For example, "#home" is resolved to a concrete id here. A null result throws before any
        // state has changed.
        val resolvedId = locationManager.resolveId(mainId) ?: throw RuntimeException("resolvedId is null")
        var info1 = LocationInfoCollection.getOrNull(resolvedId)
        // Geo-location counts only for "#home" when LocationManager has it enabled, the build
        // supports it and the feature flag is on.
        val isMainGeo = "#home" == mainId && locationManager.isGeoLocationEnabled && AppBuildInfo.isGeoLocationSupported() && FeatureFlags.INSTANCE.isEnabled

        isMainGeoLocation = isMainGeo
        val isStubLocation = locationManager.fixedHomeId == null
        val seasonId = locationManager.geoLocationInfo.seasonId
        // Known but incomplete info is refused with an exception after mainId has already been
        // updated.
        if (info1 != null && !info1.isComplete) {
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=" + resolvedId + ", skipped")
        }
        mainInfo?.onChange?.removeEventListener(onMainInfoChange)
        mainInfo = info1
        mainInfo?.onChange?.addEventListener(onMainInfoChange)
        val toShowDeviceTimeZone = toShowDeviceTimeZone(mainId ?: throw IllegalStateException("Required value was null."))
        val isHome1 = info1 != null && (info1.id == "#home" || info1.id == locationManager.resolveHomeId())
        // The device time zone is used when the option applies or when no info is known yet.
        val timeZone1 = if (!toShowDeviceTimeZone && info1 != null) info1.timeZone else TimeUtils.deviceTimeZone()
        if (!threadController.isThread()) {
            info1 = info1?.copy()
        }
        info1?.seal()
        val ownInfo = info1
        val finalResolvedId = resolvedId
        threadController.post {
            // glCallback runs on every path of the posted block, even when nothing changes.
            if (isDisposed) {
                glCallback.run()
                return@post
            }
            // Compares against the raw locationId, not the normalized one, so the check matches
            // only an identical string from an earlier selection.
            if (id == locationId) {
                glCallback.run()
                return@post
            }
            id = locationId
            isHome = isHome1
            this.resolvedId = finalResolvedId
            isDeviceTimeZone = toShowDeviceTimeZone
            timeZone = timeZone1
            // The weather listener is added only once, even after reset() has removed it.
            if (!weather.onChange.containsListener(onWeatherChange)) {
                weather.onChange.addEventListener(onWeatherChange)
            }
            // With no known info, the previous info object is left in place.
            if (ownInfo != null) {
                val newInfo = LocationInfo(ServerLocationInfo())
                newInfo.setContent(ownInfo)
                info = newInfo
            }
            this.isGeoLocation = isMainGeo
            this.isStubLocation = isStubLocation
            geoLocationSeasonId = seasonId
            // A selection reports all and switched together, so listeners treat it as a full
            // replacement.
            delta.all = true
            delta.switched = true
            apply()
            glCallback.run()
        }

        weather.locationSelected()
    }

    /**
     * Override stored in the location item landscapeId with the argument landscapeId.
     * @param landscapeId new landscape id
     */
    fun mainSelectLandscape(landscapeId: String) {
        Clock.mainThreadController.checkThread()
        val resolvedId = locationManager.resolveCityIdOrNull(mainId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCollection.get(resolvedId)
        // When the main location is geo-located and its info has the "#global" landscape, the
        // choice is stored on geoLocationInfo and the info keeps "#global"; otherwise it is
        // written to the info. An unchanged value returns early without invalidating.
        if (isMainGeoLocation && "#global" == info.findLandscapeId()) {
            val geoLocationInfo = locationManager.geoLocationInfo
            if (geoLocationInfo.landscapeId == landscapeId) return
            info.setLandscapeId("#global")
            geoLocationInfo.landscapeId = landscapeId
        } else {
            if (info.getLandscapeId() == landscapeId) return
            info.setLandscapeId(landscapeId)
        }
        // Applies the info, then invalidates and applies LocationManager, which can reach this
        // object again through onLocationManagerChange.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    /**
     * Returns false when info or its earth position is missing; otherwise sets the shared
     * ephemeris to the given time and checks whether the topocentric altitude is below zero.
     */
    fun isNightAtGmt(time: Long): Boolean {
        threadController.checkThread()
        val info = info ?: return false
        val geo = info.earthPosition ?: return false
        sunMoonStateComputer.setTime(time)
        val point = sunMoonStateComputer.topocentricPosition(geo)
        return point.altitude < 0
    }

    fun requireInfo(): LocationInfo {
        return info ?: throw IllegalStateException("Required value was null.")
    }

    fun requireMainInfo(): LocationInfo {
        return mainInfo ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Clears only the owner-thread selection; mainId and mainInfo stay, so a later mainSelect with
     * the same id returns early.
     */
    fun reset() {
        threadController.checkThread()
        id = null
        resolvedId = null
        if (info != null) {
            info = null
        }
        if (weather.onChange.containsListener(onWeatherChange)) {
            weather.onChange.removeEventListener(onWeatherChange)
        }
        isGeoLocation = false
        isStubLocation = false
        geoLocationSeasonId = null
        delta.all = true
        delta.switched = true
        apply()
    }

    /**
     * Returns null when no info is selected.
     */
    fun resolveCityInfo(): LocationInfo? {
        return info?.resolveCityInfo()
    }

    /*
     * Changes main location selector asynchronously switching it to location
     * specified by locationId and returns immediately.
     * @see mainSelect
     */
    fun select(locationId: String) {
        select(locationId, Runnable { })
    }

    /*
     * Changes main location selector asynchronously switching it to location
     * specified by locationId and returns immediately.
     * @param locationId                    id of location to switch to
     * @param glCallback                    [Task2] instance
     * @see mainSelect
     */
    fun select(locationId: String, glCallback: Runnable) {
        Clock.mainThreadController.post{
            mainSelect(locationId, glCallback)
        }
    }

}
