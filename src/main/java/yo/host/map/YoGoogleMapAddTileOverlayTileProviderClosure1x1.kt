/*
 * Wraps one tile request at x, y and z as a suspend function of a coroutine scope. When invoked,
 * it starts the tile-building closure on the owner's main-thread scope instead of the caller's
 * scope and suspends until that tile is ready.
 */
package yo.host.map

import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tileoverlay.YoTileOverlayOptions as TileOverlayOptions2

internal class YoGoogleMapAddTileOverlayTileProviderClosure1x1(
    private val owner: YoGoogleMap,
    private val tileOverlayOptions: TileOverlayOptions2,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {

    // The tile is produced on the main thread scope and awaited here
    override suspend fun invoke(scope: CoroutineScope): Tile {
        val deferredTile = owner.mainThreadScope.async(
            block = YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(tileOverlayOptions, x, y, z)
        )
        // If the deferred block throws or the main-thread scope is cancelled, await rethrows that
        // failure here, so the tile provider's caller sees it.
        return deferredTile.await()
    }
}
