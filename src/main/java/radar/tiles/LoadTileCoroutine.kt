/*
 * Suspend function object that, when run in a scope, marks its tile parameters as loading on the
 * controller.
 */
package radar.tiles

import kotlinx.coroutines.CoroutineScope

class LoadTileCoroutine(private val controller: TileOverlayController, private val tileParams: TileParams): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.markTileLoading(tileParams)
    }
}
