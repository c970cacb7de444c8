/*
 * Suspend function object that, when invoked, hands one TileData to the controller's
 * doOnTileDataLoaded.
 */
package radar.tiles

import kotlinx.coroutines.CoroutineScope
import app.tilecache.TileData

class LoadTilesCoroutine(private val controller: TileOverlayController, private val tileData: TileData): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        controller.doOnTileDataLoaded(tileData)
    }
}
