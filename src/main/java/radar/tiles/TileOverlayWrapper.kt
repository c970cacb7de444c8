/*
 * Tracks the loading state of one map tile overlay: which tiles are still pending, grouped by zoom
 * level, and whether all of them have finished. onTileLoading records a tile and clears the
 * observable loaded flag. onTileLoaded removes the tile, sets loaded back to true once nothing is
 * pending, and marks a reset if the overlay was shown while tiles were loading. show makes the
 * overlay visible and, when a reset is pending, clears its tile cache; setOverlay and remove
 * attach and detach the Overlay. hide, show and reset raise an error when no overlay is attached.
 */
package radar.tiles

import app.log3.AppLog
import rs.lib.mp.event.ObservableValue
import tileoverlay.Overlay

class TileOverlayWrapper(private val id: String, initiallyLoaded: Boolean) {

    private var shown: Boolean = false

    private var overlayMissing: Boolean = false

    private var overlay: Overlay? = null

    private var needsReset: Boolean = false

    private var ready: Boolean = true

    private val loaded = ObservableValue(true)

    /**
     * Pending tiles are keyed first by zoom level as a string, then by TileKeys.keyOf, so a tile
     * reported twice while loading is stored once.
     */
    private val loadingTiles: MutableMap<String, MutableMap<String, TileParams>> = mutableMapOf()

    init {
        loaded.value = initiallyLoaded
    }

    private fun tilesOf(params: TileParams): MutableMap<String, TileParams> {
        return tilesForKey(params.zoom.toString())
    }

    /**
     * Creates and stores an empty inner map on first use, so even a read such as isColumnEmpty
     * adds an entry for that zoom.
     */
    private fun tilesForKey(key: String): MutableMap<String, TileParams> {
        var map = loadingTiles.get(key)
        if (map == null) {
            map = mutableMapOf()
            loadingTiles.set(key, map)
        }
        return map
    }

    private fun setOverlayVisible(visible: Boolean) {
        val current = overlay ?: error("Required value was null.")
        current.setVisible(visible)
    }

    /**
     * Throws IllegalStateException when loaded disagrees with the pending set: not loaded with
     * nothing pending, or loaded while tiles remain; called after every loading change.
     */
    private fun validateState() {
        val hasPendingTiles = this.hasPendingTiles()
        if (!loaded.value && !hasPendingTiles) {
            error("Validation failed for $id")
        }
        if (loaded.value && hasPendingTiles) {
            error("Validation failed for $id")
        }
    }

    fun getOverlay(): Overlay? = overlay

    fun getNeedsReset(): Boolean = needsReset

    fun hasPendingTiles(): Boolean {
        return loadingTiles.values.any { it.isNotEmpty() }
    }

    fun getLoaded(): ObservableValue<Boolean> = loaded

    fun hide() {
        AppLog.log("YoRadar::TileOverlayWrapper", "hide: $id")
        setOverlayVisible(false)
    }

    fun isColumnEmpty(z: Int): Boolean {
        return tilesForKey(z.toString()).isEmpty()
    }

    fun isOverlayMissing(): Boolean = overlayMissing

    fun isShown(): Boolean = shown

    fun isVisible(): Boolean {
        return overlay?.isVisible() == true
    }

    /**
     * wasLoading is read before the removal. Example: the overlay is shown and one tile is
     * pending; removing it empties the set, so loaded becomes true and needsReset is set. Removing
     * a tile that was never recorded changes nothing except ready.
     */
    fun onTileLoaded(params: TileParams) {
        ready = false
        val wasLoading = hasPendingTiles()
        tilesOf(params).remove(TileKeys.keyOf(params))
        val needsOverlay = shown && wasLoading
        if (!hasPendingTiles() && !loaded.value) {
            loaded.value = true
            AppLog.log(
                "YoRadar::TileOverlayWrapper",
                "setTileLoaded: $params. All tiles loaded, needsReset=$needsOverlay"
            )
        }
        if (needsOverlay) {
            needsReset = true
        }
        validateState()
    }

    /**
     * The tile is stored before loaded is cleared, so validateState sees a pending tile; the log
     * line appears only on the change from loaded to loading.
     */
    fun onTileLoading(params: TileParams) {
        ready = false
        val wasLoaded = loaded.value
        tilesOf(params)[TileKeys.keyOf(params)] = params
        if (wasLoaded) {
            AppLog.log("YoRadar::TileOverlayWrapper", "setTileLoading: %s. Overlay loading ...", params)
        }
        loaded.value = false
        validateState()
    }

    fun reset() {
        AppLog.log("YoRadar::TileOverlayWrapper", "reset: $id")
        val current = overlay ?: error("Required value was null.")
        current.clearTileCache()
        needsReset = false
    }

    fun setNeedsReset(value: Boolean) {
        needsReset = value
    }

    /**
     * Attaching marks the overlay shown and drops any pending reset; passing null sets
     * overlayMissing.
     */
    fun setOverlay(overlay: Overlay?) {
        needsReset = false
        shown = true
        this.overlay = overlay
        overlayMissing = overlay == null
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    /**
     * needsReset is read first so the logged value matches the action taken; reset then clears the
     * tile cache and the flag.
     */
    fun show() {
        val needReset = needsReset
        val visible = isVisible()
        AppLog.log("YoRadar::TileOverlayWrapper", "show: $id visible=$visible, needsReset=$needReset")
        if (!visible) {
            setOverlayVisible(true)
            shown = true
        }
        if (needReset) {
            reset()
        }
    }

    /**
     * setOverlay(null) runs after shown is cleared and sets it back to true, so after remove shown
     * is true, overlayMissing is true, needsReset is false and no overlay is held.
     */
    fun remove() {
        shown = false
        overlayMissing = true
        overlay?.remove()
        setOverlay(null)
        ready = true
    }

    companion object TileKeys {
        /**
         * The key holds only x, y and zoom, so the same tile at different time moments or layers
         * shares one entry; x=3, y=5, zoom=7 gives 3_5_7.
         */
        fun keyOf(tileParams: TileParams): String {
            return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}"
        }
    }

    override fun toString(): String {
        return "loaded=${loaded.value},shown=$shown,visible=${isVisible()},loadingTileMap=$loadingTiles"
    }
}
