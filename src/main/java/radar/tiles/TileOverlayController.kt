/*
 * Runs an animated, time-stepped radar tile layer on a map. `showOverlays` first shows a blank
 * loading overlay. That overlay's provider callback loads or reuses capabilities, and
 * `applyCapabilities` then builds the current "now" moment, one `TileOverlayWrapper` per time
 * moment (kept in `overlays` under `keyOf`), and the zoom limits, and starts camera observation.
 * Tile requests go through `TileRepository` with per-call listeners, and results come back into
 * `doOnTileDataLoaded`, which updates the shared `tileStateRegistry`, the wrapper and the signals.
 * Two timers drive the rest: a 300 ms idle timer that waits for 2000 ms without interaction, and a
 * self-rescheduling one-second playback job that steps `currentMoment` through the sorted
 * `timeMoments`. `dispose` must be the last call.
 */
package radar.tiles

import app.util2.AppInitializer
import app.log3.AppLog
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.time.Timer
import app.tilecache.TileCache
import app.tilecache.TileData
import app.tilecache.TileListener
import app.tilecache.TileRepository
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.weather.ForecastLoader
import app.weather.ForecastRequestFactory
import di.RadarStatus
import geo.FloatKeyframe
import geo.GeoBounds
import geo.LatLng2
import geo.MapController
import geo.VisibleRegion2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.TaskEvent
import tiles.CachedTileProvider
import tileoverlay.Overlay
import tileoverlay.YoTileOverlayOptions as TileOverlayOptions2
import tileoverlay.TileProvider2
import tiles2.TileCalculator
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.CapabilitiesLoadTask
import yo.lib.mp.model.radar.TimesData
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * `locationCategory` and `variant` together choose the radar layer in `getRadarLayer` and the
 * provider in `getProvider`; `requestFactory` is handed to the `TileRepository` built in `init`.
 */
class TileOverlayController(
    private val map: MapController,
    private val locationCategory: RadarRegion,
    private val variant: Int,
    @JvmField val requestFactory: ForecastRequestFactory
) {

    /**
     * Wrapper per time moment, keyed by `keyOf(moment)`, which is `moment.toString()`; two moments
     * with the same string form would share one entry.
     */
    private val overlays: MutableMap<String, TileOverlayWrapper> = HashMap()
    /**
     * Provider per moment key, filled by `createTileOverlay` and kept only so `removeOverlays` can
     * dispose each provider alongside its wrapper.
     */
    private val tileOverlayHandles: MutableMap<String, TileProvider2> = LinkedHashMap()
    /**
     * Latest `TileData` per `TileCache.tileKey`, written by `doOnTileDataLoaded` and scanned by
     * `invalidateErrorTiles` to find tiles in the `ERROR` state across all moments.
     */
    private val tileDataByKey: MutableMap<String, TileData> = HashMap()
    /**
     * Per-tile load state shared with every `RadarTileProvider` created here, so provider and
     * controller read the same `LOADING`/`ERROR` values.
     */
    private val tileStateRegistry = TileStateMap()
    /**
     * Repository callbacks, timer ticks and provider callbacks all hop onto this main-thread scope
     * via `launch`; `dispose` cancels it so queued work stops.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Integer zoom last seen by `handleCameraChange`; a differing new value is what counts as a
     * zoom change.
     */
    private var currentZoom: Int = 0
    private var playing = false
    /**
     * Ensures "tiles" is dispatched once per loading burst: set by `markTileLoading`, cleared by
     * `doOnTileDataLoaded` when loading finishes.
     */
    private var loadingTiles = false
    private var debugTileProvider: CachedTileProvider? = null
    private var debugOverlay: Overlay? = null
    internal var disposed = false
    /**
     * Time of the last camera change, tile load or user action; the idle listener does nothing
     * until 2000 ms have passed since it.
     */
    internal var lastInteractionTime = 0L
    internal var idleTimer: Timer? = null
    /**
     * Set by `onHidden`, cleared by `onShown`; while true, idle ticks return without work.
     */
    internal var hidden = false
    /**
     * Overlay made by `showLoadingOverlay` from blank tile data; created once and hidden once
     * capabilities yield time moments.
     */
    private var highResOverlay: Overlay? = null
    /**
     * Once true, the loading provider's count listener may launch `RefreshTilesCoroutine`.
     */
    internal var overlayActive = false
    /**
     * Set to `requestInitialTiles` once the live overlay is shown; cleared when the zoom drops
     * below `initialZoom`.
     */
    internal var idleCallback: (() -> Unit)? = null

    /**
     * True when the camera target has moved since an overlay was last shown.
     */
    private var cameraMoved = false
    /**
     * Receives the new integer zoom each time `handleCameraChange` sees a change.
     */
    private var zoomListener: ((Int) -> Unit)? = null
    /**
     * Non-null while playback runs; `restartPlaybackTimer` requires it to be null, and
     * `cancelPlaybackTimer` requires it to be non-null.
     */
    private var playbackJob: Job? = null
    /**
     * Moment whose overlay is shown; `init` sets it to a placeholder so it is non-null before
     * capabilities arrive.
     */
    private var currentMoment: TimeMoment? = null
    /**
     * Moment restored as current by `removeOverlayData`; replaced by the "now" moment from
     * capabilities.
     */
    private var defaultMoment: TimeMoment? = null

    /**
     * Kept sorted by `TileComparator` in `addOverlay`; positions in this list are the frame
     * indexes sent through `frameSignal`.
     */
    private val timeMoments = mutableListOf<TimeMoment>()
    private val changeSignal = EventDispatcher()
    /**
     * Starts at (0, 0), so the first camera event at any other target counts as a move.
     */
    private var lastCameraPosition = LatLng2(0.0, 0.0)

    /**
     * Zoom captured in `init`; zooming below it drops the pending `idleCallback`.
     */
    private val initialZoom: Int
    private val tileCache: TileCache
    private val tileRequestLoader: ForecastLoader
    internal val tileManager: TileRepository
    /**
     * Radar status exposed through `getEventDispatcher`: `loading` after `showOverlays`, then
     * `ready` or `error` depending on the capabilities.
     */
    private val status = ObservableValue(RadarStatus.ready())

    @JvmField
    var tilesSignal = EventDispatcher()
    @JvmField
    var tileLoadedSignal = EventDispatcher2()
    @JvmField
    var playSignal = EventDispatcher2()
    @JvmField
    var stopSignal = EventDispatcher2()
    @JvmField
    var frameSignal = EventDispatcher()

    init {
        // The repository listener is set before anything can request tiles, and the cache's init
        // time is set before the placeholder moment reads it.
        tileCache = TileCache
        tileCache.cancelClear()
        tileRequestLoader = ForecastLoader()
        tileRequestLoader.setStarted(true)
        tileManager = TileRepository(tileRequestLoader, requestFactory)
        tileManager.setListener(object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                // Repository callbacks are moved onto the main-thread scope before they touch
                // controller state.
                scope.launch(block = LoadTilesCoroutine(this@TileOverlayController, tileData))
            }
            override fun onTileRemoved(params: TileParams) {
                scope.launch(block = LoadTileCoroutine(this@TileOverlayController, params))
            }
        })
        map.uISettings.rotateGesturesEnabled = false
        tileCache.setKeepTime(600000)
        tileCache.setInitTime(Clock.now())

        // The camera's fractional zoom is reduced to a tile zoom level, the same conversion
        // `getZoomLevel` uses.
        currentZoom = TileCalculator.floatToInt(map.cameraPosition.value)
        initialZoom = currentZoom
        // Placeholder moment stamped with the cache init time; `applyCapabilities` clears
        // `timeMoments` and replaces it.
        val momentWithoutTime = TimeMoment(tileCache.getInitTime(), getRadarLayer())
        timeMoments.add(momentWithoutTime)
        setCurrentMoment(momentWithoutTime)
        defaultMoment = momentWithoutTime

        AppLog.info(TAG, "init: locationCat=$locationCategory")
    }

    /**
     * Runs on each idle timer tick, with checks in this order: a recent interaction, the hidden
     * state, then loading overlays. For example, with the last interaction at 10000 ms, a tick at
     * 11500 returns because 1500 < 2000, and a tick at 12100 goes on. While tiles load, the timer
     * is stopped, and `doOnTileDataLoaded` restarts it when loading ends and playback is off. The
     * timer is not stopped when `UpdateCoroutine` is launched.
     */
    private val idleTimerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            checkNotNull(idleTimer) { "RsTimer null" }
            if (idleTimer == null) {
                return
            }
            var checkIntervalDurationMs = 2000
            if (Clock.now() - lastInteractionTime < checkIntervalDurationMs) {
                return
            }
            if (hidden) {
                return
            }
            if (isAnyOverlayLoading()) {
                cancelIdleTimer()
                return
            }
            scope.launch(block = UpdateCoroutine(this@TileOverlayController))
        }
    }

    private fun observeCamera() {
        // `handleCameraChange` may detach this listener and then call `observeCamera` again, so
        // registration must be repeatable.
        map.setOnCameraChangeListener(object : ObjectEventListener<FloatKeyframe> {
            override fun onEvent(value: FloatKeyframe) {
                handleCameraChange(value)
            }
        })
    }

    // Nothing is done when the live overlay reports it is loaded
    internal fun onNoChange() {
    }

    /**
     * Acts only if some moment has `now` set: it marks the status ready, shows that moment's
     * overlay and queues `requestInitialTiles` as the idle callback. Without such a moment, the
     * status stays as it was.
     */
    private fun performAfterOverlaysAdded() {
        AppLog.info(TAG, "performAfterOverlaysAdded: time moments count " + getTimeMoments().size)
        ensureIdleTimer()
        getTimeMoments().firstOrNull { it.now }?.let {
            status.value = RadarStatus.ready()
            showOverlay(it)
            idleCallback = {
                requestInitialTiles()
            }
        }
    }

    /**
     * Gate for high-res reloads: it needs a current wrapper and no pending tiles in it, then the
     * remote flag and zoom extent from `shouldLoadHighResTiles`, and then at least one stale tile.
     */
    internal fun performWhenIdle() {
        AppLog.info(TAG, "performWhenIdle")

        if (this.getCurrentOverlay() == null) {
            return
        }

        // don't request high-res tiles if some are loading
        if (isCurrentOverlayLoading()) {
            AppLog.info(TAG, "performWhenIdle: tiles loading")
            return
        }

        // The timer is stopped before the remaining checks, so the later early returns also leave
        // it stopped until `ensureIdleTimer` runs again.
        cancelIdleTimer()

        if (!shouldLoadHighResTiles(checkNotNull(currentMoment))) {
            return
        }

        val tileParams = collectHighResTileParams()
        if (tileParams.isEmpty()) {
            return
        }

        requestHighResTiles(tileParams)
    }

    internal fun cancelIdleTimer() {
        // Clearing the tick listeners as well as stopping means a stopped timer cannot fire again,
        // and nulling it lets `ensureIdleTimer` create a fresh one.
        if (idleTimer == null) {
            return
        }
        AppLog.info(TAG, "cancelIdleTimer")
        idleTimer?.let {
            it.stop()
            it.onTick.removeAll()
            idleTimer = null
        }
    }

    internal fun startPlaybackTimer() {
        // Each run waits one second, steps a frame, asks for missing tiles only when no overlay is
        // loading, and then launches the next run, which replaces `playbackJob`. So
        // `cancelPlaybackTimer` always cancels the most recent link of the chain.
        playbackJob = scope.launch {
            delay(1000L) // 1 second delay
            switchAnimationFrame()
            if (!isAnyOverlayLoading()) {
                requestMissingOverlayTiles()
            }
            startPlaybackTimer()
        }
    }

    private fun cancelPlaybackTimer() {
        AppLog.debug(TAG, "cancelPlaybackTimer")
        // Throws if no playback job exists; `stopPlayback` only calls this while `playing` is
        // true.
        checkNotNull(playbackJob).cancel()
        playbackJob = null
    }

    private fun setCurrentMoment(value: TimeMoment?) {
        currentMoment = value
    }

    /**
     * Only visible tiles of the current moment that are already cached and stale are returned,
     * each flagged `isHighRes`; uncached tiles are skipped. For example, in a release build, a
     * loaded low-res tile last accessed 70000 ms ago passes the 60000 ms interval and is included.
     * `hasLoadingTiles` only feeds the log line.
     */
    private fun collectHighResTileParams(): List<TileParams> {
        val state = TileLoadState.LOADING

        // collect tiles for loading
        var hasLoadingTiles = false
        val visibleTiles: List<TileCoordinate> = getVisibleTiles()
        val timeMoment = checkNotNull(currentMoment)
        val result = mutableListOf<TileParams>()
        var i = 0
        val n = visibleTiles.size
        while (i < n) {
            val tileCoordinate = visibleTiles[i]
            val tileParams = TileParams(tileCoordinate, timeMoment, timeMoment.api)
            val cachedTileData = tileManager.getCachedTile(tileParams)
            if (cachedTileData != null) {
                if (isTileStale(cachedTileData)) {
                    // if tile data is stale, we need to load it
                    if (tileStateRegistry.getState(tileParams).isError) {
                        val error = "Error stated NOT allowed: $tileParams"
                        if (DebugFlags.isDebug) {
                            throw IllegalStateException(error)
                        } else {
                            CrashReporting.instance.logException(IllegalStateException(error))
                        }
                    }
                    tileParams.isHighRes = true
                    result.add(tileParams)
                }

                if (tileStateRegistry.getState(tileParams) == state) {
                    hasLoadingTiles = true
                }
            }
            i += 1
        }

        if (result.isEmpty()) {
            AppLog.info(TAG, "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=$hasLoadingTiles")

            return result
        }
        return result
    }

    private fun showLoadingOverlay(callback: () -> Unit) {
        // Created only once; later calls just make it visible again.
        overlayActive = true
        if (highResOverlay == null) {
            val provider = BytesTileProvider(tileManager.blankTileData)
            // The provider reports a count; a zero count, or any count after `overlayActive` is
            // false, is ignored. Otherwise `callback` runs through `RefreshTilesCoroutine` on the
            // main scope.
            provider.setListener ListenerList@{ count ->
                if (!overlayActive || count == 0) {
                    return@ListenerList
                }
                scope.launch(block = RefreshTilesCoroutine(count, this@TileOverlayController, callback))
            }
            val options = TileOverlayOptions2(provider, 0.4F, true, "loading", false)
            highResOverlay = map.addTileOverlay(options)
        }
        highResOverlay?.setVisible(true)
    }

    private fun getCurrentOverlay(): TileOverlayWrapper? {
        // Returns null while `currentMoment` is the placeholder or any moment without a wrapper.
        val key = keyOf(currentMoment)
        return this.getOverlays()[key]
    }

    /**
     * Returns null when the point lies on no tile at the current zoom, or when that tile of the
     * current moment has never been cached.
     */
    fun getTouchedTileParams(point: LatLng2, region: GeoBounds): StatefulTileParams? {
        val tile: TileCoordinate = TileCalculator.findTileAt(point, region, getZoomLevel()) ?: return null
        val timeMoment = checkNotNull(currentMoment)
        val tileParams = TileParams(tile, timeMoment, timeMoment.api)

        val data = tileManager.getCachedTile(tileParams)
        return if (data != null) {
            StatefulTileParams(tileParams, data.state)
        } else null
    }

    private fun showOverlay(moment: TimeMoment) {
        AppLog.debug(TAG, "showOverlay: moment=$moment")
        // Moments without a wrapper are ignored; the map overlay itself is created lazily the
        // first time a moment is shown.
        val overlay = getOverlays()[keyOf(moment)] ?: return
        if (overlay.getOverlay() == null) {
            createTileOverlay(moment, overlay)
        }
        // Cleared here so camera moves after this show can be detected again.
        this.cameraMoved = false
        overlay.show()
    }

    private fun getRadarLayer(): RadarLayer {
        return when(locationCategory) {
            // Only the United States region depends on `variant`: 0 selects one layer and any
            // other value another; every region not listed falls back to the precipitation
            // forecast layer.
            RadarRegion.UNITED_STATES -> if (variant == 0)  RadarLayer.NWS_RADAR else RadarLayer.FORECA_NA_RADAR
            RadarRegion.AUSTRALIA -> RadarLayer.FORECA_AUSTRALIA_RADAR
            RadarRegion.EASTERN_ASIA -> RadarLayer.FORECA_EASTERN_ASIA_RADAR
            RadarRegion.EU -> RadarLayer.FORECA_EU_RADAR
            else -> RadarLayer.FORECA_PRECIP_FORECAST_15MIN
        }
    }

    private fun getOverlays(): MutableMap<String, TileOverlayWrapper> {
        return overlays
    }

    private fun startIdleTimer() {
        AppLog.info(TAG, "startIdleTimer")
        // Throws if a timer already exists; callers go through `ensureIdleTimer` to avoid that.
        check(idleTimer == null)
        val idleTimer = Timer(300) // 0.3s
        this.idleTimer = idleTimer
        this.idleTimer?.onTick?.add(idleTimerListener)
        idleTimer.start()
    }

    /**
     * Walks forward through `timeMoments`, wrapping at the end, until a fully loaded moment is
     * found, and returns the current index when it gets back there. For example, with 4 moments
     * and current index 3, it tries 0, 1 and 2; if none is loaded it reaches 3 and returns 3,
     * which `switchAnimationFrame` treats as nothing to show.
     */
    private fun findNextReadyIndex(): Int {
        val currentIndex = timeMoments.indexOf(currentMoment)
        var nextIndex = currentIndex + 1
        if (nextIndex > timeMoments.size - 1) {
            nextIndex = 0
        }
        while (!isMomentReady(timeMoments[nextIndex])) {
            if (nextIndex == currentIndex) {
                return nextIndex // can do nothing
            }
            nextIndex = if (nextIndex >= timeMoments.size - 1) 0 else nextIndex + 1
        }
        return nextIndex
    }

    private fun ensureIdleTimer() {
        if (idleTimer != null) return
        startIdleTimer()
    }

    /**
     * Despite the name, this finds the moment that still needs tiles. It returns the current
     * moment if its wrapper is not loaded or its visible tiles are incomplete; otherwise the first
     * other moment in sorted order that is not fully loaded; null once all are loaded. It throws
     * if the current moment has no wrapper.
     */
    private fun findDisplayableMoment(): TimeMoment? {
        val loadingOverlay = getOverlays().get(keyOf(currentMoment))
        checkNotNull(loadingOverlay) { "Current overlay can't be null overlayCount=\$" + this.overlays.size + ", " + currentMoment + ", momentCount=" + timeMoments.size }
        if (!(loadingOverlay.getLoaded().value as Boolean) || !isMomentFullyLoaded(checkNotNull(currentMoment))) {
            return currentMoment
        }
        return timeMoments.firstOrNull { it != currentMoment && !isMomentFullyLoaded(it) }
    }

    private fun startPlaybackAnimation() {
        restartPlaybackTimer()
        val index = timeMoments.indexOf(currentMoment)
        // The starting frame index is sent right away so listeners match the shown frame before
        // the first one-second step.
        this.frameSignal.dispatch(index)
    }

    private fun restartPlaybackTimer() {
        check(playbackJob == null)
        startPlaybackTimer()
    }

    private fun stopPlayback() {
        // `stopSignal` fires and the job is cancelled only on a real transition; calling this
        // while stopped just keeps `playing` false.
        if (playing) {
            AppLog.debug(TAG, "stop")
            this.stopSignal.dispatch()
            cancelPlaybackTimer()
        }
        playing = false
    }

    internal fun switchAnimationFrame() {
        if (!playing) {
            AppLog.info(TAG, "switchAnimationFrame: run: playback stopped")
            return
        }

        // When no other moment is ready, the current frame stays in place and no signal is sent.
        val currentIndex = timeMoments.indexOf(currentMoment)
        val indexToShow: Int = findNextReadyIndex()
        if (indexToShow == currentIndex) {
            AppLog.info(TAG, "switchAnimationFrame: run: no frames loaded yet. Skipping ...")
            return
        }

        AppLog.info(TAG, "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow)
        // Hide, switch, show and then signal: listeners see the new index only once its overlay is
        // visible.
        hideCurrentOverlay()
        setCurrentMoment(timeMoments[indexToShow])
        showCurrentOverlay()
        this@TileOverlayController.frameSignal.dispatch(indexToShow)
    }

    private fun visibleRegion(): VisibleRegion2 {
        val region: VisibleRegion2 = this.map.visibleRegion
        return region
    }

    private fun getVisibleTiles(): List<TileCoordinate> {
        // At a rounded zoom of 0, no tiles are requested.
        if (this.map.cameraPosition.value.roundToInt() == 0) {
            return listOf()
        }
        val tileRange = TileCalculator.tileRangeFor(this.visibleRegion().bounds, this.getZoomLevel())
        val tileMin = tileRange.northEastTile
        val tileMax = tileRange.southWestTile
        val geographicTiles = mutableListOf<TileCoordinate>()
        // Columns run from the southwest tile's x to the northeast tile's x, and rows from the
        // northeast y to the southwest y. For example, x 3..5 and y 2..3 give 6 tiles. If the
        // start x is greater than the end x, the list stays empty.
        var x = tileMax.x
        val xEnd = tileMin.x
        while (x <= xEnd) {
            var y = tileMin.y
            val yEnd = tileMax.y
            while (y <= yEnd) {
                geographicTiles.add(TileCoordinate(x, y, this.getZoomLevel()))
                y ++
            }
            x ++
        }
        // Zero or one tile both give an empty list, so such a view requests nothing, and
        // `isMomentFullyLoaded` reports every moment as loaded.
        return if (geographicTiles.isEmpty() || geographicTiles.size == 1) listOf() else geographicTiles
    }

    /**
     * Every tile result comes through here: registry sync, bookkeeping, wrapper notification, a
     * reset of a visible overlay whose column at the current zoom is empty, and then the
     * end-of-loading handling. Results after `dispose` are dropped.
     */
    internal fun doOnTileDataLoaded(tileData: TileData) {
        if (disposed) {
            return
        }

        val tileParams = tileData.params

        if (tileStateRegistry.getState(tileParams) != tileData.stateOf()) {
            tileStateRegistry.setState(tileParams, tileData.stateOf())
        }

        this.lastInteractionTime = Clock.now()
        tileDataByKey[TileCache.tileKey(tileParams)] = tileData
        val moment = tileParams.timeMoment
        // Throws if the tile's moment no longer has a wrapper.
        val overlay: TileOverlayWrapper = checkNotNull(getOverlays()[keyOf(moment)])
        overlay.onTileLoaded(tileParams)
        val isOverlayLoading = isAnyOverlayLoading()
        // A tile of another zoom level that lands while nothing is pending still sends
        // `tileLoadedSignal`.
        if (tileParams.zoom != getZoomLevel() && !isOverlayLoading) {
            tileLoadedSignal.dispatch()
        }

        if (getZoomLevel() == tileParams.zoom && overlay.isColumnEmpty(getZoomLevel()) && overlay.isVisible()) {
            AppLog.debug(TAG, "doOnTileDataLoaded: resetting Overlay. Triggered by $tileParams load")
            resetTileOverlay(moment)
        }
        // Nothing below runs while any overlay still has pending tiles, so "loading finished" is
        // reported only once per burst.
        if (isOverlayLoading) return

        // During playback, loading counts as finished only when `findDisplayableMoment` finds no
        // moment left to fill.
        if (!this.playing || findDisplayableMoment() == null) {
            AppLog.debug(TAG, "doOnTileDataLoaded: loading finished")
            this.tileLoadedSignal.dispatch()
            loadingTiles = false
        }

        if (playing == false) {
            ensureIdleTimer()
        }
    }

    fun restoreTileData(data: ByteArray) {
        tileManager.setErrorTileData(data)
    }

    fun restoreTileSettings(data: ByteArray) {
        tileManager.blankTileData = data
    }

    fun setZoomListener(listener: ((Int) -> Unit)?) {
        zoomListener = listener
    }

    /**
     * The first tile of a burst sends "tiles"; the moment must already have a wrapper, or this
     * throws.
     */
    internal fun markTileLoading(tileCoordinate: TileParams) {
        if (!loadingTiles) {
            tilesSignal.dispatch("tiles")
            loadingTiles = true
        }
        val overlay = getOverlays()[keyOf(tileCoordinate.timeMoment)]
        checkNotNull(overlay) { "Overlay null for $tileCoordinate" }
        if (tileStateRegistry.getState(tileCoordinate) != TileLoadState.LOADING) {
            this.tileStateRegistry.setState(tileCoordinate, TileLoadState.LOADING)
        }
        overlay.onTileLoading(tileCoordinate)
    }

    private fun isTileStale(tileData: TileData): Boolean {
        // The interval is 10000 ms in debug builds and 60000 ms otherwise; high-res tiles are
        // never stale, so each tile is upgraded at most once.
        val tileRefreshInterval = if (DebugFlags.isDebug) (10 * 1000).toLong() else (60 * 1000).toLong()
        return tileData.isLoaded() && !tileData.params.isHighRes && Clock.now() - tileData.accessTime > tileRefreshInterval
    }

    private fun resetTileOverlay(moment: TimeMoment) {
        AppLog.debug(TAG, "resetTileOverlay: moment=$moment")
        val overlay: TileOverlayWrapper? = getOverlays()[keyOf(moment)]
        if (overlay == null) {
            AppLog.info(TAG, "resetTileOverlay: overlay NOT found!")
            return
        }
        overlay.reset()
    }

    internal fun isAnyOverlayLoading(): Boolean {
        // True as soon as any wrapper, current or not, has pending tiles.
        val loadingCount = getOverlays().values.count {
            it.hasPendingTiles()
        }
        return loadingCount > 0
    }

    private fun showCurrentOverlay() {
        val moment = checkNotNull(this.currentMoment)
        showOverlay(moment)
    }

    private fun hideCurrentOverlay() {
        val moment = this.currentMoment
        hideOverlay(moment)
    }

    private fun createTileOverlay(moment: TimeMoment, tileOverlayWrapper: TileOverlayWrapper): Overlay {
        AppLog.debug(TAG, "createTileOverlay: time=" + moment.label)
        // One provider per moment, sharing the repository and the state registry; whether hidden
        // overlays may load is taken from the map.
        val provider = RadarTileProvider(tileManager, moment, moment.api, tileStateRegistry)
        provider.setLoadAllowedWhenHidden(map.isInvisibleOverlayTileLoadAllowed())
        // Only the live moment registers the visible tiles up front and gets a callback, run on
        // the main scope, for when all of them have loaded.
        if (moment.now) {
            provider.registerTiles(getVisibleTiles())
            provider.setAllLoadedCallback {
                Log2.info(TAG, "onInitialLiveTilesLoadFinished: ")
                scope.launch(block = NotifyCoroutine(this@TileOverlayController))
            }
        }
        if (DebugFlags.isDebug) {
            provider.setTileListener { it: Throwable -> scope.launch(block = ThrowCoroutine(it)) }
        }
        // The provider is stored before the map overlay exists so `removeOverlays` can dispose it
        // even if wrapper setup stops later.
        tileOverlayHandles[keyOf(moment)] = provider
        provider.setOverlay(tileOverlayWrapper)
        val options = TileOverlayOptions2(provider, 0.4f, true, moment.toString())
        val overlay = map.addTileOverlay(options)
        tileOverlayWrapper.setOverlay(overlay)
        return overlay
    }

    private fun hideOverlay(moment: TimeMoment?) {
        AppLog.info(TAG, "hideOverlay: moment=$moment")
        val key = keyOf(moment)
        val overlay: TileOverlayWrapper? = getOverlays()[key]
        if (overlay == null) {
            AppLog.info(TAG, "hideOverlay: overlay NOT found!")
            return
        }
        overlay.hide()
    }

    /**
     * Drops every recorded tile whose registry state is `ERROR`, across all moments, and then
     * resets the touched moment's overlay so the dropped tiles are fetched again.
     */
    private fun invalidateErrorTiles(touchedTileParams: StatefulTileParams) {
        AppLog.debug(TAG, "invalidateErrorTiles: tileParams=" + touchedTileParams)
        // Launched instead of dispatched directly, so listeners get "refresh" after this method
        // returns.
        scope.launch { tilesSignal.dispatch("refresh") }

        for (key in tileDataByKey.keys) {
            val data: TileData = checkNotNull(this.tileDataByKey.get(key))
            val tileParams = data.params
            if (this.tileStateRegistry.getState(tileParams) == TileLoadState.ERROR) {
                tileManager.discardTile(tileParams)
            }
        }
        resetTileOverlay(touchedTileParams.timeMoment)
    }

    /**
     * Needs the remote flag, and a current zoom inside the layer's extent with both ends included;
     * for an extent of 4..8, zoom 9 gives false. It throws if capabilities, image data or extent
     * are missing.
     */
    private fun shouldLoadHighResTiles(moment: TimeMoment): Boolean {
        if (!YoModel.remoteConfig.getBoolean("radar_load_high_res_tiles")) {
            return false
        }
        val capabilities = checkNotNull(tileManager.capabilities)
        val imageData = checkNotNull(capabilities.getImageData(moment.api.layerId))
        val extent = checkNotNull(imageData.extent)
        val zoomLevel = getZoomLevel()
        return zoomLevel <= extent.maxZoom && zoomLevel >= extent.minZoom
    }

    private fun isCurrentOverlayLoading(): Boolean {
        val overlay = getCurrentOverlay() ?: return false
        return overlay.hasPendingTiles()
    }

    private fun isMomentReady(moment: TimeMoment): Boolean {
        return isMomentFullyLoaded(moment)
    }

    /**
     * A tile counts as done when it is loaded or errored; a missing or still-loading tile makes
     * the moment incomplete. An empty visible list yields true.
     */
    private fun isMomentFullyLoaded(timeMoment: TimeMoment): Boolean {
        val tileCoords = getVisibleTiles()
        var i_ = 0
        val n_ = tileCoords.size
        while (i_ < n_) {
            val tile: TileCoordinate = tileCoords[i_]
            val params = TileParams(tile, timeMoment, timeMoment.api)
            val data = tileManager.getCachedTile(params)
            if (data == null || !data.isLoaded() && !data.isError()) {
                return false
            }
            i_ += 1
        }
        return true
    }

    internal fun startCapabilitiesLoad() {
        AppInitializer.ensureInitialized()
        tilesSignal.dispatch("caps")

        // A task that has already finished is handled at once, because subscribing after
        // completion might never fire.
        val capsTask = YoModel.radar.load()
        if (capsTask.isFinished) {
            processCapabilitiesTask(capsTask)
            return
        }
        capsTask.onFinishSignal.subscribe { _: TaskEvent -> processCapabilitiesTask(capsTask) }
    }

    internal fun processCapabilitiesTask(task: CapabilitiesLoadTask) {
        this.tileLoadedSignal.dispatch()
        val radar = task.result
        val caps = radar?.capabilities
        val data = caps?.capabilitiesData
        // Stored even when null; `applyCapabilities` then reports the error.
        this.tileManager.capabilities = data
        applyCapabilities(tileManager.capabilities)
    }

    internal fun applyCapabilities(data: CapabilitiesData?) {
        // The moment list is rebuilt from scratch on each call, but the `overlays` map is left as
        // it is.
        timeMoments.clear()
        // Every false return from the setup steps ends with `status` set to error.
        if (!setupDefaultMoment(data)) {
            status.value = RadarStatus.error()
            return
        }
        // The loading overlay is hidden only when real moments were built.
        if (setupTimeMoments(data)) {
            highResOverlay?.setVisible(false)
            performAfterOverlaysAdded()
        }
    }

    private fun setupDefaultMoment(data: CapabilitiesData?): Boolean {
        if (data == null) {
            AppLog.error(TAG, "onCapabilitiesLoaded: caps null")
            status.value = RadarStatus.error()
            return false
        }
        val radarLayer = getRadarLayer()
        val imageData = data.getImageData(radarLayer.layerId)
        val time: TimesData? = imageData?.times
        if (imageData == null || time == null) {
            AppLog.error(TAG, "onCapabilitiesLoaded: no image data for layer " + radarLayer.layerId)
            status.value = RadarStatus.error()
            return false
        }
        if (time.getCurrent() == null) {
            AppLog.error(TAG, "onCapabilitiesLoaded: current time null")
            status.value = RadarStatus.error()
            return false
        }
        // The "now" moment is `available[current]`. With 5 available times, `current` 4 uses the
        // last entry, and `current` 5 fails.
        val availableTimes: List<String> = time.available ?: return false
        val currentTimeIndex: Int = time.current
        if (currentTimeIndex <= availableTimes.size - 1) {
            val currentTimeMillis = TimeUtils.parseTime(availableTimes[currentTimeIndex])
            val timeMoment = TimeMoment(currentTimeMillis, radarLayer)
            timeMoment.now = true
            this.defaultMoment = timeMoment
            setCurrentMoment(timeMoment)
        } else {
            AppLog.error(TAG, "onCapabilitiesLoaded: imageData date null for future positions")
            return false
        }
        return true
    }

    private fun setupTimeMoments(data: CapabilitiesData?): Boolean {
        if (data == null) {
            AppLog.error(TAG, "onCapabilitiesLoaded: caps null")
            status.value = RadarStatus.error()
            return false
        }
        val radarLayer = getRadarLayer()
        val imageData = data.getImageData(radarLayer.layerId)
        val extent = imageData?.extent
        val time = imageData?.times
        val availableTimes = time?.available
        if (imageData == null || extent == null || time == null || availableTimes == null) {
            AppLog.error(TAG, "onCapabilitiesLoaded: no image data")
            status.value = RadarStatus.error()
            return false
        }
        if (time.getCurrent() == null) {
            AppLog.error(TAG, "onCapabilitiesLoaded: current time null")
            status.value = RadarStatus.error()
            return false
        }
        // A null builder result is treated as no moments, which later sets the error status.
        val moments = TileTimeMomentsBuilder.getTimeMoments(radarLayer, data) ?: mutableListOf()
        val layerIds = moments.distinctBy { it.api }.map { it.api }

        // The value named `maxZoom` is the largest per-layer `minZoom`, with 0 for layers without
        // an extent, raised to at least 4. For example, layer minimums of 2 and 5 give 5; minimums
        // of 2 and 3 give 4.
        val maxZoom: Int = layerIds.mapNotNull {
            val data2 = data.getImageData(it.layerId)
            val zoom = data2?.extent
            if (data2 == null || zoom == null) 0 else zoom.minZoom
        }.maxOrNull() ?: 4

        val minZoom = maxZoom.coerceAtLeast(4)
        map.minZoom = minZoom
        tileManager.minZoom = minZoom
        // The map's maximum is the smallest per-layer `maxZoom`, with 6 for layers without an
        // extent; for example, 10 and 8 give 8, and no layers gives 6.
        val overlayMaxZoom: Int = layerIds.mapNotNull {
            val data2 = data.getImageData(it.layerId)
            val zoom = data2?.extent
            if (data2 == null || zoom == null) 6 else zoom.maxZoom
        }.minOrNull() ?: 6

        map.maxZoom = overlayMaxZoom

        AppLog.debug(TAG, "onCapabilitiesLoaded: timeMoments=" + timeMoments.size + ", time=" + availableTimes.size + ", current=" + time.current + ", layersIds=" + layerIds)

        var overlaysAdded = false
        // `addOverlay` always returns true here, so `overlaysAdded` ends false only when `moments`
        // is empty, which leads to the error status.
        for (moment in moments) {
            overlaysAdded = addOverlay(moment, false)
            if (!overlaysAdded) {
                break
            }
        }

        if (!overlaysAdded) {
            status.value = RadarStatus.error()
            return false
        }

        val currentMoment = checkNotNull(this.currentMoment)
        // If the current moment's key matches none of the new wrappers, `showOverlay` returns
        // silently.
        showOverlay(currentMoment)
        observeCamera()

        return moments.isNotEmpty()
    }

    private fun addOverlay(moment: TimeMoment, showOverlay: Boolean): Boolean {
        AppLog.debug(TAG, "addOverlayWrapper: time=" + moment.label + ", visible=" + showOverlay)
        // Re-sorted after each insertion, so `timeMoments` indexes stay chronological for the
        // frame signals and the preload range.
        timeMoments.add(moment)

        if (timeMoments.size > 1) {
            timeMoments.sortWith(TileComparator())
        }

        val isFullyLoaded = isMomentFullyLoaded(moment)
        // The wrapper starts loaded if every visible tile of this moment is already in the cache.
        val overlayWrapper = TileOverlayWrapper(moment.toString(), isFullyLoaded)
        if (showOverlay) {
            this.createTileOverlay(moment, overlayWrapper)
        }
        getOverlays().set(keyOf(moment), overlayWrapper)

        // Only the live moment's wrapper gets a loaded listener, and it only calls the empty
        // `onNoChange`.
        if (moment.now) {
            val loaded = overlayWrapper.getLoaded()
            loaded.add { isLoaded: Boolean ->
                if (isLoaded) {
                    onNoChange()
                }
            }
        }
        return true
    }

    internal fun requestInitialTiles() {
        AppLog.info(TAG, "loadInitialTiles")

        // preload
        var startMomentIndex = timeMoments.indexOf(currentMoment)
        var endMomentIndex = timeMoments.size - 1

        val preloadFrameCount = YoModel.remoteConfig.getLongParameter("radar_preload_frame_count")
        if (preloadFrameCount.toInt() != -1) {
            endMomentIndex = min(endMomentIndex, startMomentIndex + preloadFrameCount.toInt())
        }

        val visibleTiles = getVisibleTiles()
        while (startMomentIndex <= endMomentIndex) {
            val timeMoment = timeMoments[startMomentIndex]

            val tileOverlayWrapper = (getOverlays()[keyOf(timeMoment)]
                ?: throw IllegalStateException("Required value was null.".toString()))
            // Moments that are already loaded or have pending tiles are not requested again.
            if ((tileOverlayWrapper.getLoaded().value as Boolean) || tileOverlayWrapper.hasPendingTiles()) {
                if (currentMoment == timeMoment && tileOverlayWrapper.isShown()) {
                    AppLog.info(TAG, "loadInitialTiles: overlay loaded. Resetting overlay ...")
                }
            } else {
                requestTimeMomentTiles(timeMoment, visibleTiles)
            }

            if (startMomentIndex == endMomentIndex) break
            startMomentIndex ++
        }
    }

    private fun refreshStaleOverlays() {
        for (wrapper in getOverlays().values) {
            // Only hidden wrappers whose map overlay exists are flagged, so they reset the next
            // time they are shown for the new camera position.
            if (!wrapper.isVisible() && wrapper.getOverlay() != null) {
                wrapper.setNeedsReset(true)
            }
        }
    }

    /**
     * Marks camera moves, clamps the zoom where the map cannot enforce a minimum, and handles zoom
     * changes (listener, stopping playback, dropping the initial-tile callback). It then records
     * the interaction and, unless playing, makes sure the idle timer runs.
     */
    internal fun handleCameraChange(e_: FloatKeyframe) {
        if (this.lastCameraPosition != e_.target) {
            if (!this.cameraMoved) {
                AppLog.debug(TAG, "onCameraChange: pos=" + e_.target)
            }

            lastCameraPosition = e_.target
            cameraMoved = true
            refreshStaleOverlays()
        }
        val newZoom = TileCalculator.floatToInt(e_.value)

        // The listener is detached during the corrective move so that move does not re-enter this
        // method; the event it produces is seen after re-registration.
        if (!map.supportsSettingMinMaxZoom && newZoom < map.minZoom) {
            val currentCameraPosition = e_.target
            map.setOnCameraChangeListener(null)
            map.moveCamera(currentCameraPosition, map.minZoom)
            observeCamera()
            return
        }

        val zoomChanged = newZoom != currentZoom
        if (zoomChanged) {
            zoomListener?.invoke(newZoom)
            AppLog.debug(TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", currentZoom, newZoom, e_.value, zoomChanged)
            currentZoom = newZoom

            stopPlayback()

            // Zooming out past the starting zoom cancels the queued initial tile request.
            if (newZoom < initialZoom) {
                idleCallback = null
            }

            val index = timeMoments.indexOf(this.currentMoment)
            if (index == -1) {
                error("Current moment index -1, current=${this.currentMoment}, momentCount=${timeMoments.size}")
            }
        }

        lastInteractionTime = Clock.now()
        if (!playing) {
            ensureIdleTimer()
        }
    }

    /**
     * Only clears bookkeeping and returns `currentMoment` to the default moment; the map overlays
     * are removed by `removeOverlays`, which `dispose` calls first.
     */
    private fun removeOverlayData() {
        AppLog.info(TAG, "removeOverlayData")
        hideCurrentOverlay()
        setCurrentMoment(this.defaultMoment)
        getOverlays().clear()
        timeMoments.clear()
    }

    private fun removeOverlays() {
        AppLog.info(TAG, "removeOverlays")
        // Each wrapper's map overlay is removed together with its provider, which is looked up
        // under the same key.
        for (key in getOverlays().keys) {
            getOverlays()[key]?.remove()
            tileOverlayHandles[key]?.dispose()
        }
        getOverlays().clear()
        timeMoments.clear()
    }

    /**
     * All tiles must be non-empty in number and share the first tile's moment, since only that
     * wrapper is checked; it throws when that wrapper lacks or is already loading. Tiles are
     * marked loading before any request, so the wrapper counts them as pending before callbacks
     * arrive.
     */
    private fun requestHighResTiles(highResTiles: List<TileParams>) {
        AppLog.debug(TAG, "requestHighResTiles: " + highResTiles.size)
        val overlay: TileOverlayWrapper? = getOverlays()[keyOf(highResTiles[0].timeMoment)]
        if (overlay == null) {
            throw IllegalStateException("Required value was null.")
        }
        if (overlay.hasPendingTiles()) {
            throw IllegalStateException("Overlay is already loading")
        }
        for (tile in highResTiles) {
            markTileLoading(tile)
        }
        val listener = object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                if (disposed) {
                    return
                }
                doOnTileDataLoaded(tileData)
            }
            override fun onTileRemoved(params: TileParams) {
                if (disposed) {
                    return
                }
                // A removed tile goes back to loading in the registry and the wrapper.
                markTileLoading(params)
            }
        }
        for (i in highResTiles.indices) {
            tileManager.getTileAsync(highResTiles[i], listener)
        }
    }

    private fun ensureDebugOverlay() {
        if (!DebugFlags.isDebug) {
            return
        }
        // Created once and only in debug builds; `toggleDebugOverlay` flips its visibility later.
        if (this.debugTileProvider == null) {
            val tileProvider = CachedTileProvider()
            this.debugTileProvider = tileProvider
            val tileOptions = TileOverlayOptions2(tileProvider, 0.5f, true, "debug")
            this.debugOverlay = map.addTileOverlay(tileOptions)
        }
    }

    internal fun requestMissingOverlayTiles() {
        // Asks only for the single moment from `findDisplayableMoment`, so one moment is filled
        // per playback step.
        val missingOverlayMoment = findDisplayableMoment()
        if (missingOverlayMoment != null) {
            AppLog.debug(TAG, "requestMissingOverlayTiles: " + missingOverlayMoment)
            this.requestTimeMomentTiles(missingOverlayMoment, getVisibleTiles())
        }
    }

    private fun requestTimeMomentTiles(timeMoment: TimeMoment, pVisibleTiles: List<TileCoordinate>) {
        AppLog.debug(TAG, "requestTimeMomentTiles: $timeMoment")
        AppLog.info(TAG, "requestTimeMomentTiles: visibleTiles=" + pVisibleTiles.size)
        AppLog.info(TAG, "requestTimeMomentTiles: requesting tile load $timeMoment")
        // Throws if the moment has no wrapper, before any tile is marked.
        getOverlays()[keyOf(timeMoment)] ?: throw IllegalStateException("Required value was null.".toString())

        val tilesToLoad = ArrayList<TileParams>(pVisibleTiles.size)
        var i_ = 0
        val n_ = pVisibleTiles.size
        while (i_ < n_) {
            val tile = pVisibleTiles.get(i_)
            val tileParams = TileParams(tile, timeMoment, timeMoment.api)
            val cachedTileData = this.tileManager.getCachedTile(tileParams)
            // Loaded and errored tiles are both skipped; errored ones come back only after
            // `invalidateErrorTiles` discards them.
            if (cachedTileData != null && (cachedTileData.isLoaded() || cachedTileData.isError())) {
                AppLog.debug(TAG, "requestTimeMomentTiles: skipping $tileParams")
            } else {
                // At the repository's minimum zoom, requested tiles are flagged high-res, so
                // `isTileStale` never picks them later.
                if (getZoomLevel() == tileManager.minZoom) {
                    tileParams.isHighRes = true
                }
                tilesToLoad.add(tileParams)
                markTileLoading(tileParams)
            }
            i_++
        }

        val listener = object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                if (disposed) {
                    return
                }
                doOnTileDataLoaded(tileData)
            }
            override fun onTileRemoved(params: TileParams) {
                if (disposed) {
                    return
                }
                markTileLoading(params)
            }
        }
        AppLog.debug(TAG, "requestTimeMomentTiles: tiles to load " + tilesToLoad.size)
        for (i in tilesToLoad.indices) {
            tileManager.getTileAsync(tilesToLoad.get(i), listener)
        }
    }

    private fun getZoomLevel(): Int {
        val cameraPosition: FloatKeyframe = this.map.cameraPosition
        return TileCalculator.floatToInt(cameraPosition.value)
    }

    private fun sendAnalyticsEvent(str: String) {
        // The event name comes from the provider chosen by region and variant, with the action
        // under the key "action".
        var newEvent = getProvider().eventName
        val bundle = mapOf("action" to str)
        Analytics.instance.logEvent(newEvent, bundle)
    }

    fun showOverlays() {
        AppLog.debug(TAG, "showOverlays")
        status.value = RadarStatus.loading()
        // This callback runs later, when the loading provider reports a nonzero count. It loads
        // capabilities on the first run and reuses the stored ones after that.
        showLoadingOverlay {
            if (tileManager.capabilities == null) {
                startCapabilitiesLoad()
                return@showLoadingOverlay
            }
            val data = tileManager.capabilities
            applyCapabilities(data)
        }
    }

    fun onPause() {
        stopPlayback()
    }

    fun getEventDispatcher(): ObservableValue<RadarStatus> {
        return status
    }

    fun getProvider(): RadarProvider {
        // The United States region with variant 0 is the only case that does not return the
        // default provider.
        val provider = when (locationCategory) {
            RadarRegion.UNITED_STATES -> {
                if (variant == 0) {
                    RadarProvider.NWS_RADAR
                } else {
                    RadarProvider.FORECA
                }
            }
            else -> {
                RadarProvider.FORECA
            }
        }
        return provider
    }

    fun getTimeMoments(): List<TimeMoment> {
        return timeMoments
    }

    fun refreshCurrentOverlay() {
        // Does nothing when there is no current moment.
        if (this.currentMoment != null) {
            this.resetTileOverlay(this.currentMoment!!)
        }
    }

    fun switchTimeMoment(timeMoment: TimeMoment) {
        AppLog.debug(TAG, "switchTimeMomentAndOverlay: moment=$timeMoment, currentMoment=${this.currentMoment}")
        // Playback stops even when the requested moment is already current.
        stopPlayback()
        if (timeMoment == this.currentMoment) {
            return
        }
        hideOverlay(this.currentMoment)
        setCurrentMoment(timeMoment)
        showOverlay(timeMoment)
        lastInteractionTime = Clock.now()

        ensureIdleTimer()
    }

    /**
     * In debug builds the first call only creates the overlay, and later calls flip its
     * visibility; in other builds nothing happens.
     */
    fun toggleDebugOverlay() {
        val debugOverlay = this.debugOverlay
        if (debugOverlay == null) {
            ensureDebugOverlay()
            return
        }
        debugOverlay.setVisible(!debugOverlay.isVisible())
    }

    fun zoomIn() {
        // Capped at the map's maximum zoom.
        val zoom: Int = (getZoomLevel() + 1).coerceAtMost(map.maxZoom)
        AppLog.debug(TAG, "zoomIn: zoom to " + zoom)
        val cameraPosition = map.cameraPosition
        map.moveCamera(cameraPosition.target, zoom)
    }

    fun zoomOut() {
        // Floored at 1, not at the map minimum; on maps that cannot enforce a minimum,
        // `handleCameraChange` moves the camera back up.
        val zoom = (getZoomLevel() - 1).coerceAtLeast(1)
        AppLog.debug(TAG, "zoomOut: zoom to %d", zoom)
        val cameraPosition = map.cameraPosition
        map.moveCamera(cameraPosition.target, zoom)
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun dumpState() {
        // Throws when there is no current moment or it has no wrapper.
        val moment = checkNotNull(this.currentMoment)
        AppLog.info(TAG, "dumpState: currentMoment$moment")

        val overlay: TileOverlayWrapper? = this.getCurrentOverlay()
        checkNotNull(overlay)
        AppLog.info(TAG, "dumpState: current overlay $overlay")

        val visibleTiles = getVisibleTiles()
        AppLog.info(TAG, "dumpState: visible tiles ${visibleTiles.size}")
        for (i in visibleTiles) {
            val tileParams = TileParams(i, moment, moment.api)
            AppLog.info(TAG, "dumpState: tile $tileParams")
            AppLog.info(TAG, "dumpState: tile data ${tileManager.getCachedTile(tileParams)}")
            AppLog.info(TAG, "dumpState: registry data ${tileStateRegistry.getState(tileParams)}")
        }
    }

    fun onPauseClick() {
        AppLog.debug(TAG, "onPauseClick")
        stopPlayback()
        // The idle timer is restarted and the interaction time refreshed, so idle work resumes
        // 2000 ms after the pause.
        ensureIdleTimer()
        this.lastInteractionTime = Clock.now()
    }

    fun onPlayClick() {
        AppLog.debug(TAG, "onPlayClick")
        if (playing) {
            error("Already playing")
        }
        if (playing) {
            return
        }
        sendAnalyticsEvent("play")
        playing = true
        // The idle timer is stopped so idle reloads do not compete with playback;
        // `startPlaybackAnimation` requires no job to be running.
        cancelIdleTimer()
        this.playSignal.dispatch()
        startPlaybackAnimation()
    }

    fun onHidden() {
        this.hidden = true
    }

    fun onShown() {
        this.hidden = false
        // On being shown again, an idle check runs at once instead of waiting for the next tick.
        scope.launch { performWhenIdle() }
    }

    fun onTileTouched(touchedTileParams: StatefulTileParams) {
        invalidateErrorTiles(touchedTileParams)
    }

    fun dispose() {
        zoomListener = null
        // The scope is cancelled first so queued coroutines cannot touch state while the teardown
        // below runs.
        scope.cancel()
        cancelIdleTimer()
        playSignal.clear()
        stopSignal.clear()
        frameSignal.removeAll()
        stopPlayback()
        // The listener is detached before the repository is disposed, so late results cannot call
        // back here.
        tileManager.setListener(null)
        tileManager.dispose()
        // Overlays and providers are removed before `removeOverlayData` clears the wrapper map
        // they are looked up in.
        removeOverlays()
        removeOverlayData()
        tileCache.removeMatching(TileFilter())
        tileCache.clearWhenExpired()
        map.dispose()

        status.removeAll()

        tilesSignal.removeAll()
        tileLoadedSignal.clear()
        tileDataByKey.clear()

        debugTileProvider?.dispose()
        // Set last; the per-request listeners and `doOnTileDataLoaded` check it and ignore any
        // result that still arrives.
        disposed = true
    }

    companion object {
        private const val TAG = "YoRadar::TileOverlayController"

        /**
         * A null moment maps to the string "null", which no wrapper is stored under.
         */
        private fun keyOf(moment: TimeMoment?): String {
            return moment.toString()
        }
    }
}
