package yo.host.map

import com.google.android.gms.maps.model.Tile

import kotlinx.coroutines.CoroutineScope

import tileoverlay.YoTileOverlayOptions as TileOverlayOptions2

// Builds a 256x256 tile from the overlay's provider inside the coroutine it runs in
internal class YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(
    private val tileOverlayOptions: TileOverlayOptions2,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {

    override suspend fun invoke(scope: CoroutineScope): Tile {
        return Tile(256, 256, tileOverlayOptions.provider.getTile(x, y, z))
    }
}
