/*
 * Serves radar map tiles from a cache, filling gaps by resampling from a loaded lower-zoom
 * ancestor, by stitching subtiles when the requested zoom is below the layer's extent minimum, or
 * by starting downloads through the forecast loader. getTile decides which path applies and may
 * call downloadTile, which records each request in pendingDownloads. When a download finishes, the
 * loader's callback runs three steps on the main dispatcher: it caches the downloaded tile, serves
 * the higher-zoom tiles waiting on it through childIndex, and merges a lower-zoom tile once all of
 * its subtiles in parentIndex are done. The registered TileListener receives every finished tile
 * through onTileLoaded and is told through onTileRemoved before a tile is re-fetched.
 */
package app.tilecache

import app.state2.TileLoadResult
import app.weather.ForecastLoader
import app.weather.ForecastRequestFactory
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log3.AppLog
import radar.tiles.TileParams
import app.util2.AppInitializer
import tiles2.TileImageProcessor
import yo.lib.mp.model.radar.CapabilitiesData

/**
 * The init block replaces the forecast loader's listener, so only the last repository built on a
 * given loader receives its results.
 */
class TileRepository(
    private val forecastLoader: ForecastLoader,
    private val requestFactory: ForecastRequestFactory
) {
    /**
     * Receives onTileLoaded for each finished, resampled or merged tile. dispose sets it back to
     * null.
     */
    private var listener: TileListener? = null

    fun setListener(listener: TileListener?) {
        this.listener = listener
    }

    /**
     * While this is null, isZoomSupported treats every zoom as supported, so the subtile paths
     * that need capabilities are not taken from downloadTile or getTile.
     */
    var capabilities: CapabilitiesData? = null

    private var disposed = false
    /**
     * Loader results are moved onto the main dispatcher, so the indexes and pendingDownloads are
     * updated there.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    init {
        forecastLoader.setListener(object : ForecastLoader.Listener {
            override fun onRequestReady(request: TileLoadResult) {
                // The steps run in this order for these reasons. processDownloadedTile caches the
                // parent before notifyWaitingChildren reads it back from tileCache. The pending
                // key is removed last, so downloadTile keeps skipping this tile while
                // notifyWaitingChildren is suspended on Default.
                scope.launch {
                    AppLog.debug("YoRadar::TileRepository", "onDownloadFinished: %s", request.tileParams)
                    processDownloadedTile(request)
                    notifyWaitingChildren(request)
                    updateWaitingSmallerZoomRequests(request)

                    // cleanup
                    pendingDownloads.remove(
                        formatKey(request.tileParams)
                    )
                }
            }
        })
    }

    /**
     * Lowest supported zoom level.
     * */
    var minZoom: Int = 4
        set(value) {
            // The value is not validated. It changes only later getTile and downloadTile calls;
            // children already waiting in childIndex keep their old parent.
            field = value
            Log2.info("YoRadar::TileRepository", "minZoom -> $value")
         }

    private val tileResampler: TileMapper = TileResampler()
    /**
     * The store is referenced as a single instance rather than constructed, so every repository
     * shares the same cached tiles.
     */
    private val tileCache: TileStore = TileCache

    // lower zoom requested, higher zoom child waiting for that
    private val childIndex = TileHierarchyCache()

    // higher zoom requested, lower zoom parent waiting for that
    private val parentIndex = TileHierarchyCache()

    /**
     * Holds the bytes of the STATE_LOADING placeholders that getOrRequestTile creates.
     */
    var blankTileData: ByteArray = ByteArray(0)
    /**
     * Holds the bytes of every error tile made by buildTile and resampleFromParent.
     */
    private var errorTileData: ByteArray = ByteArray(0)

    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    private fun putTile(tileData: TileData) {
        tileCache.putTile(tileData)
    }

    /**
     * A failed download never replaces a tile that is already loaded; that tile only gets a new
     * accessTime. In every other case buildTile caches a fresh loaded or error tile.
     */
    private fun processDownloadedTile(tile: TileLoadResult) {
        val isSuccess = tile.isReady()
        val value = tile.value as ByteArray?
        val originalTileParams = tile.tileParams
        // The request's params are marked high-res before lookup and caching, so the stored tile
        // passes isTileReady for high-res requests too.
        originalTileParams.isHighRes = true
        val existingTile = getCachedTile(tile.tileParams)
        val newTileData: TileData

        if (!isSuccess && existingTile != null && existingTile.isLoaded()) {
            newTileData = existingTile
            newTileData.accessTime = Clock.now()
        } else {
            newTileData = buildTile(isSuccess, value, originalTileParams)
        }

        listener?.onTileLoaded(newTileData)
    }

    /**
     * When a lower zoom tile has been downloaded, the higher zoom children waiting for it
     * receive a tile resampled from it, or an error tile if the download failed.
     * The children are then removed from the index.
     * */
    private suspend fun notifyWaitingChildren(tile: TileLoadResult) {
        val success = tile.isReady()
        val value = tile.value as ByteArray?
        val originalTileParams = tile.tileParams

        // Children are registered by downloadTile when it redirects a low-res request to its
        // parent at minZoom.
        val children = childIndex.getChildren(originalTileParams)
        if (children.isNullOrEmpty()) return

        withContext(Dispatchers.Default){
            var resampled = false
            for (childParams in children) {
                // start with an error tile, replaced by a resampled one when the parent has data
                var tileToSend = buildTile(false, null, childParams)
                // For example, a parent at zoom 4 (x=3, y=5) and a child at zoom 6 (x=13, y=22)
                // give a scale of 4, a 64-pixel crop and quadrant offsets 1 and 2.
                if (success && value != null && value.isNotEmpty()) {
                    resampled = true
                    // processDownloadedTile has just cached this parent, so the lookup is expected
                    // to succeed.
                    val parentTileData = tileCache.getTile(originalTileParams) ?: error("Required value was null.")
                    tileToSend = tileResampler.applyTile(childParams, parentTileData) ?: error("Required value was null.")
                    // The discard removes the loading placeholder or the error tile built just
                    // above before the resampled tile is stored.
                    discardTile(childParams)
                    putTile(tileToSend)
                }

                // When the parent failed, the child receives the error tile that buildTile has
                // already cached.
                listener?.onTileLoaded(tileToSend)
            }
        }

        // Waiters are cleared even after a failed download, so a child is only retried when
        // downloadTile registers it again.
        childIndex.removeChildren(originalTileParams)
    }

    /**
     * The finished tile may be one of the subtiles that downloadTile registered for a tile whose
     * zoom is below the extent minimum.
     */
    private fun updateWaitingSmallerZoomRequests(tile: TileLoadResult) {
        val originalTileParams = tile.tileParams

        // look if the loaded tile is part of a upper zoom quadrant request
        val key = parentIndex.findParent(originalTileParams)
            ?: return // no parent found, nothing to do here

        val childrenTileParams =
            parentIndex.getChildren(key) ?: return // somethings wrong here, all children expected to be present

        // check whether all subtiles of the request are done
        var hasErrors = false
        var allChildrenDone = true
        val children = ArrayList<TileData>()
        // The loop stops at the first subtile that is missing or still loading. Subtiles that
        // ended in error are still counted as done.
        for (childParams in childrenTileParams) {
            val childData = getCachedTile(childParams)
            if (childData == null || childData.isLoading()) {
                allChildrenDone = false
                break
            } else if (childData.isError()) {
                hasErrors = true
            }
            children.add(childData)
        }

        // if any are still pending, do nothing
        if (!allChildrenDone) {
            return
        }

        AppLog.info(
            "YoRadar::TileRepository",
            "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s",
            key
        )

        // if we're here, then all children are done
        var bytes: ByteArray? = null
        // The merge reads every subtile from getChildrenAtMinZoom, not only the registered ones.
        // parentIndex holds only subtiles that were not already loaded or pending, while the cache
        // must contain all of them. A key at zoom 2 with an extent minimum of 4 merges 16
        // subtiles.
        if (!hasErrors) {
            AppLog.debug(
                "YoRadar::TileRepository",
                "updateWaitingSmallerZoomRequestsTileData: creating tile %s",
                key
            )
            // combine quadrants into single merged tile
            val subTiles = getChildrenAtMinZoom(key)
            val subTilesData = subTiles.map { tileCache.getTile(it) ?: error("Required value was null.") }
            bytes = TileImageProcessor.mergeTiles(subTilesData)

        }

        // build the merged tile, or an error tile if any subtile failed
        val newTileData = buildTile(!hasErrors, bytes, key)

        key.isHighRes = true// mark as hi res
        listener?.onTileLoaded(newTileData)

        // cleanup
        parentIndex.removeChildren(key)
    }

    /**
     * A loaded tile counts as ready when it is high-res, or when the request and the stored tile
     * are both low-res. A high-res request against a stored low-res tile returns false, so getTile
     * goes on to download.
     */
    private fun isTileReady(params: TileParams): Boolean {
        val existingTile = tileCache.getTile(params) ?: return false
        return existingTile.isLoaded()
                && (existingTile.params.isHighRes || params.isHighRes == existingTile.params.isHighRes)
    }

    /**
     * Only the lower bound of the extent is checked; no upper zoom limit is applied here.
     */
    private fun isZoomSupported(params: TileParams): Boolean {
        val capabilities = capabilities ?: return true
        val imageData = capabilities.getImageData(params.api.layerId) ?: return true
        val extent = imageData.extent ?: return true
        // With no capabilities or no extent for this api, every zoom at or above minZoom counts
        // as supported, so the tile is downloaded as requested.
        return extent.minZoom <= params.zoom
    }

    /**
     * This throws unless capabilities, image data and extent are all present. downloadTile and
     * getTile call it only after isZoomSupported returned false, which requires all three. For
     * zoom 2 (x=1, y=0) and an extent minimum of 4, it returns x 4..7 by y 0..3.
     */
    private fun getChildrenAtMinZoom(tileData: TileParams): List<TileParams> {
        val imageData = (capabilities ?: error("Required value was null."))
            .getImageData(tileData.api.layerId)
            ?: error("Required value was null.")
        val extent = imageData.extent ?: error("Required value was null.")
        return TileResampler.getSubtiles(tileData, extent.minZoom)
    }

    /**
     * The caller passes an ancestor that findLowerZoomReadyTile found loaded in the cache. The
     * error tile in the else branch is not cached here.
     */
    private fun resampleFromParent(forParams: TileParams, parentParams: TileParams): TileData {
        val parentCachedTile = tileCache.getTile(parentParams) ?: error("Required value was null.")
        return if (parentCachedTile .isLoaded()) {
            AppLog.debug(
                "YoRadar::TileRepository",
                "getTile: generating tile for: %s",
                forParams
            )
            tileResampler.applyTile(forParams, parentCachedTile ) ?: error("Required value was null.")
        } else {
            TileData(forParams, TileState.STATE_ERROR, errorTileData)
        }
    }

    /**
     * For example, zoom 6 (x=13, y=22) with minZoom 4 gives x=3, y=5. The result is marked
     * high-res so the downloaded parent passes isTileReady.
     */
    private fun getParentAtMinZoom(params: TileParams): TileParams {
        return tileResampler.scaleKey(params, minZoom)
            .also { it.isHighRes = true }
    }

    /**
     * If ready is true and the bytes are null, this throws. Every built tile is cached, and error
     * tiles get no createTime.
     */
    private fun buildTile(ready: Boolean, bs: ByteArray?, params: TileParams): TileData {
        val data = if (ready) bs ?: error("Required value was null.") else errorTileData
        return TileData(params, data).also {
            if (ready) {
                it.createTime = Clock.now()
                it.state = TileState.STATE_LOADED
            } else {
                it.state = TileState.STATE_ERROR
            }
        }.also { putTile(it) }
    }

    /**
     * This returns null if any subtile is missing, not loaded or in error. The merged tile is not
     * cached here; getTile stores it.
     */
    private fun buildFromSubtiles(params: TileParams): TileData? {
        val subTiles = getChildrenAtMinZoom(params)
        val subTilesData = subTiles.map { tileCache.getTile(it) }
        var renderError = false
        for (tileData in subTilesData) {
            if (tileData == null || !tileData.isLoaded() || tileData.isError()) {
                renderError = true
                break
            }
        }

        if (renderError) {
            return null
        } else {
            val stitched = TileImageProcessor.mergeTiles(subTilesData.filterNotNull())
            AppLog.info("YoRadar::TileRepository", "getHigherResTileData: creating tile %s", params)
            return TileData(params, stitched)
        }
    }

    /**
     * The key comes from formatKey and leaves out api and isHighRes. Requests that differ only in
     * those fields share one slot.
     */
    private val pendingDownloads = hashMapOf<String, TileLoadResult>()

    private fun downloadTile(params: TileParams) {
        var cacheParams = params
        // A low-res request above minZoom downloads its ancestor at minZoom instead. The child is
        // registered before the pending check, so it is still served when that ancestor is already
        // in flight.
        if (!params.isHighRes && params.zoom > minZoom) {
            // request the parent at min zoom instead, the original is resampled from it
            listener?.onTileRemoved(params)
            cacheParams = getParentAtMinZoom(params)
            // register the original as waiting for the lower zoom parent
            childIndex.addChild(cacheParams, params)
        }

        if (pendingDownloads.containsKey(formatKey(cacheParams))) {
            return
        }

        // Plan downloads
        val downloads = mutableListOf(cacheParams)
        // Zoom support is judged from the original params, not from the redirected parent.
        val isZoomSupported = isZoomSupported(params)
        if (!isZoomSupported) {
            downloads.clear()
            listener?.onTileRemoved(params)
            val subTiles = getChildrenAtMinZoom(params)
            for (i in subTiles.indices) {
                val childParams = subTiles[i]
                // Subtiles are marked high-res so the downloaded results pass isTileReady.
                childParams.isHighRes = true

                val exists = tileCache.getTile(childParams)
                    ?.isLoaded()
                    ?: false

                // Subtiles that are already loaded or in flight are neither downloaded nor
                // registered in parentIndex.
                if (!exists && !pendingDownloads.containsKey(
                        formatKey(childParams)
                    )) {
                    downloads.add(childParams)
                    parentIndex.addChild(params, childParams)
                }
            }
        }

        // Execute downloads
        for (tile in downloads) {
            AppLog.debug("YoRadar::TileRepository", "downloadTile: %s", tile)
            listener?.onTileRemoved(tile)
            val request = requestFactory.createRequest(tile)
            // The key is recorded before execute, so repeat requests are skipped until the
            // completion callback removes it.
            pendingDownloads[formatKey(tile)] = request
            forecastLoader.execute(request)
        }
    }

    /**
     * downloadTile runs on every call and returns early for pending keys. A missing or error tile
     * is replaced by a cached loading placeholder under the requested params, even when the
     * download went to a parent.
     */
    private fun getOrRequestTile(params: TileParams): TileData {
        downloadTile(params)
        val tileData = tileCache.getTile(params)
        if (tileData == null || tileData.isError()) {
            val newTileData = TileData(params, TileState.STATE_LOADING, blankTileData)
            putTile(newTileData)
            return newTileData
        }

        return tileData
    }

    /**
     * The search runs from zoom - 1 down to minZoom - 1 inclusive; zoom 6 with minZoom 4 checks 5,
     * 4 and 3. It returns null at or below minZoom and ignores the high-res flag.
     */
    private fun findLowerZoomReadyTile(params: TileParams?): TileParams? {
        if (params == null) {
            return null
        }

        var readyParent: TileParams? = null
        if (params.zoom > minZoom) {
            for (zoom in params.zoom - 1 downTo minZoom - 1) {
                val lowerZoomCoord = tileResampler.scaleKey(params, zoom)
                val data = tileCache.getTile(lowerZoomCoord)
                if (data != null && data.isLoaded()) {
                    readyParent = lowerZoomCoord
                    break
                }
            }
        }

        return readyParent
    }

    /**
     * The listener passed here is called only when a matching loaded tile is already available.
     * Later results arrive through the listener set with setListener.
     */
    fun getTileAsync(params: TileParams, listener: TileListener) {
        val tile = getTile(params)
        if (tile != null && tile.isLoaded() && params.isHighRes == tile.params.isHighRes) {
            listener.onTileLoaded(tile)
        }
    }

    fun discardTile(tileParams: TileParams) {
        tileCache.removeTile(tileParams)
    }

    /**
     * After the loader listener is detached, new results are no longer handled. Clearing pending
     * keys lets a later request for the same tile download again.
     */
    fun dispose() {
        disposed = true
        pendingDownloads.clear()
        listener = null
        forecastLoader.setListener(null)
    }

    fun getCachedTile(params: TileParams): TileData? {
        return tileCache.getTile(params)
    }

    /**
     * The checks run in order: unsupported zoom, ready cache hit, a final error tile, then
     * building, resampling or downloading.
     */
    fun getTile(params: TileParams): TileData? {
        AppInitializer.ensureInitialized()
        val devFeatures = DebugFlags

        if (params.zoom < minZoom) {
            Log2.info("YoRadar::TileRepository", "getTile: WARNING, unsupported zoom level requested ${params.zoom}")
            return null
        }

        if (isTileReady(params)) {
           return tileCache.getTile(params)
        }

        // Prepare
        val lowerZoomSource = findLowerZoomReadyTile(params)
        var targetTile: TileData? = tileCache.getTile(params)
        // An error tile is returned without a retry only when no loaded lower-zoom ancestor could
        // replace it.
        if (targetTile?.isError() == true && lowerZoomSource == null) {
            // all options were ruled out, return the error tile
            return targetTile
        }

        // Process or Plan
        var needsFallback = false
        if (isZoomSupported(params)) {
            // A low-res request with a loaded ancestor gets a resampled tile and no download.
            // Every other request at a supported zoom goes through getOrRequestTile.
            needsFallback = !(lowerZoomSource != null && !params.isHighRes)
        } else {
            targetTile = buildFromSubtiles(params)
            if (targetTile == null) {
                needsFallback = true
            } else { // cache the merged tile
                // Marking params high-res here also skips the resampling block below, so the
                // stitched tile is returned.
                params.isHighRes = true
                putTile(targetTile)
            }
        }

        // select best placeholder
        if (lowerZoomSource != null && !params.isHighRes) {
            targetTile = resampleFromParent(params, lowerZoomSource)
            if (targetTile.isLoaded()) {
                putTile(targetTile)
            }
        }

        // With a fallback, any resampled placeholder is replaced by the cached tile or a loading
        // placeholder from getOrRequestTile.
        return if (needsFallback) getOrRequestTile(params) else targetTile
    }

    companion object {
        /**
         * For example, x=3, y=5 and zoom=4 give "3_5_4_" followed by timeMoment.toString().
         */
        private fun formatKey(params: TileParams): String {
            val time = params.timeMoment.toString()
            return "${params.x}_${params.y}_${params.zoom}_$time"
        }
    }
}
