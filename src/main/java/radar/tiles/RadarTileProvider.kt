/*
 * Serves radar tile bytes for one time moment and layer from a TileRepository, returning an empty
 * array whenever a tile must not or cannot be served. Each served tile's load state is mirrored
 * into the shared TileStateMap. registerTiles seeds expected tile keys; getTile removes keys as
 * their tiles finish or fail, and removing the last fires the all-loaded callback. The overlay
 * wrapper, if set, gates loading by presence and visibility and is marked not ready on each real
 * request.
 */
package radar.tiles

import app.core.DebugFlags
import app.core.Log2
import app.log3.AppLog
import app.tilecache.TileRepository
import tileoverlay.TileProvider2

class RadarTileProvider(
    private val myTileRepository: TileRepository,
    private val myTimeMoment: TimeMoment,
    private val myApi: RadarLayer,
    private val tileStateRegistry: TileStateMap,
    private var overlay: TileOverlayWrapper? = null
) : TileProvider2 {

    private var tileListener: ((Throwable) -> Unit)? = null
    private var allLoadedCallback: (() -> Unit)? = null
    private var disposed: Boolean = false
    private var loadAllowedWhenHidden: Boolean = true
    /**
     * Keys still awaiting a finished or failed state; while empty, the tracking steps in getTile
     * are skipped.
     */
    private val pendingTileStates = mutableMapOf<String, TileLoadState>()
    /**
     * One shared zero-length array returned for every skipped request.
     */
    private val emptyTile: ByteArray = ByteArray(0)

    fun setTileListener(listener: ((Throwable) -> Unit)?) {
        tileListener = listener
    }

    fun registerTiles(items: List<TileCoordinate>) {
        items.forEach { item ->
            val params = TileParams(item, myTimeMoment, myApi)
            pendingTileStates[TileOverlayWrapper.keyOf(params)] = TileLoadState.DEFAULT
        }
    }

    fun setLoadAllowedWhenHidden(allowed: Boolean) {
        loadAllowedWhenHidden = allowed
    }

    fun setAllLoadedCallback(callback: (() -> Unit)?) {
        allLoadedCallback = callback
    }

    override fun dispose() {
        disposed = true
    }

    fun setOverlay(overlay: TileOverlayWrapper?) {
        this.overlay = overlay
    }

    override fun getTile(x: Int, z: Int, zoom: Int): ByteArray {
        if (disposed) {
            return emptyTile
        }
        val tileParams = TileParams(x, z, zoom, myTimeMoment, myApi)
        if (overlay?.isOverlayMissing() == true) {
            Log2.d(TAG, "getTile: $tileParams, skipping... Overlay removed!!!")
            return emptyTile
        }
        // While hidden with hidden loading off, the overlay is flagged for reset instead of
        // loading; the log is written only on the first skip, before the flag is set.
        if (overlay?.isVisible() == false && !loadAllowedWhenHidden) {
            if (overlay?.getNeedsReset() != true) {
                Log2.d(TAG, "getTile: $tileParams, skipping tile load. Overlay is invisible")
            }
            overlay?.setNeedsReset(true)
            return emptyTile
        }
        overlay?.setReady(false)
        // Example with minZoom 3: zoom 3 is loaded as high-res, zoom 2 is refused with an empty
        // tile, zoom 4 loads normally.
        if (zoom == myTileRepository.minZoom) {
            tileParams.isHighRes = true
        } else if (zoom < myTileRepository.minZoom) {
            Log2.d(TAG, "getTile: WARNING, unsupported zoom level requested $zoom")
            return emptyTile
        }
        val tileData = myTileRepository.getTile(tileParams)
        // With tileChecks on, a missing tile throws IllegalStateException instead of being logged
        // and skipped.
        if (DebugFlags.tileChecks && tileData == null) {
            error("getTile: tile data empty for $tileParams")
        }
        if (tileData == null) {
            AppLog.warn(TAG, "getTile: tile data empty")
            return emptyTile
        }
        val tileState = tileData.stateOf()
        if (tileStateRegistry.getState(tileParams) != tileState) {
            tileStateRegistry.setState(tileParams, tileState)
        }
        // A loading tile is stored under its key even if never registered, which adds it to the
        // tracked set until it finishes.
        if (pendingTileStates.isNotEmpty() && tileState == TileLoadState.LOADING) {
            pendingTileStates[TileOverlayWrapper.keyOf(tileParams)] = tileState
        }
        if (pendingTileStates.isNotEmpty() && (tileState.isError or tileState.isComplete)) {
            // The callback fires only when this removal empties the map: with two pending keys,
            // the first completion leaves one and the second fires it. A finished tile whose key
            // was not pending changes nothing.
            if (pendingTileStates.remove(TileOverlayWrapper.keyOf(tileParams)) != null && pendingTileStates.isEmpty()) {
                allLoadedCallback?.invoke()
            }
        }
        AppLog.debug(TAG, "getTile: $tileParams state=${tileData.state}, tileStateMapSize=${pendingTileStates.size}")
        return tileData.data
    }

    companion object {
        private const val TAG: String = "RadarTileProvider"    }
}
