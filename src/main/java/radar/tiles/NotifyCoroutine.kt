/*
 * When run, calls the controller's idle callback if one is set; otherwise does nothing.
 */
package radar.tiles

import kotlinx.coroutines.CoroutineScope

class NotifyCoroutine(private val controller: TileOverlayController): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.idleCallback?.invoke()
    }
}
