// Stand-in for the Google Maps SDK (not served here): a tile overlay on the map, only the members
// the app calls, and the tiles its provider gave the map.
package com.google.android.gms.maps.model

import java.util.concurrent.ConcurrentHashMap

class TileOverlay internal constructor(val options: TileOverlayOptions, private val load: (TileOverlay) -> Unit) {
    private val tiles = ConcurrentHashMap<String, Tile>()
    private val asked = HashSet<String>()
    @Volatile private var generation = 0

    var isVisible = options.isVisible
        set(value) {
            field = value
            load(this)
        }

    var isRemoved = false
        private set

    fun remove() {
        isRemoved = true
    }

    fun clearTileCache() {
        generation++
        asked.clear()
        tiles.clear()
        load(this)
    }

    /** The tile the provider gave for [x], [y] at [zoom], or null while the map has none. */
    fun getTile(x: Int, y: Int, zoom: Int): Tile? = tiles["$x/$y/$zoom"]

    /**
     * Null when the provider was asked for this tile since the cache was last cleared; else what
     * keeps its answer.
     */
    internal fun ask(x: Int, y: Int, zoom: Int): ((Tile?) -> Unit)? {
        val key = "$x/$y/$zoom"
        if (!asked.add(key)) return null
        val current = generation
        return { tile -> if (tile != null && current == generation) tiles[key] = tile }
    }
}
