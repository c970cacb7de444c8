/*
 * Cache filter that matches only tile data not yet loaded.
 */
package radar.tiles

import app.tilecache.TileCache
import app.tilecache.TileData

class TileFilter: TileCache.TileFilter {
    override fun matches(tileData: TileData): Boolean = !tileData.isLoaded()
}
