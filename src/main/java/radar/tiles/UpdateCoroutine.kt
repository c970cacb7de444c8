/*
 * When run, calls the controller's performWhenIdle.
 */
package radar.tiles

import kotlinx.coroutines.CoroutineScope

class UpdateCoroutine(private val controller: TileOverlayController): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.performWhenIdle()
    }
}
