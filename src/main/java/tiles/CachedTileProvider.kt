/*
 * Serves tile images, building each tile on first request with TileImageProcessor and keeping its
 * bytes in a concurrent cache until dispose clears it.
 */
package tiles

import app.cache.ConcurrentCache
import tileoverlay.TileProvider2
import tiles2.TileImageProcessor

class CachedTileProvider : TileProvider2 {
    private val cache = ConcurrentCache<String, ByteArray>()

    override fun dispose() {
        cache.clear()
    }

    override fun getTile(tileX: Int, tileY: Int, zoom: Int): ByteArray {
        // Joins x, y and zoom with commas, so tile 3, 5 at zoom 2 becomes the key "3, 5, 2".
        val key = buildKey(tileX, tileY, zoom)
        var tile = cache.get(key) as ByteArray?
        if (tile == null) {
            tile = TileImageProcessor.createLabeledTile(tileX, tileY, zoom)
            cache.put(key, tile)
        }
        return tile
    }

    companion object {
        private fun buildKey(tileX: Int, tileY: Int, zoom: Int): String {
            return tileX.toString() + ", " + tileY + ", " + zoom
        }
    }
}
