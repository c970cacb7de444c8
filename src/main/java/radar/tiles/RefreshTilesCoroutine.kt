/*
 * When run with a nonzero count while the controller's overlay is active, clears overlayActive and
 * launches the callback in the controller's scope. Because the flag is cleared first, later runs
 * launch nothing until it is set again.
 */
package radar.tiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log3.AppLog

class RefreshTilesCoroutine(
    private val count: Int,
    private val controller: TileOverlayController,
    private val callback: () -> Unit
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (count != 0 && controller.overlayActive) {
            AppLog.debug("YoRadar::TileOverlayController", "loading tiles started")
            controller.overlayActive = false

            controller.scope.launch { callback() }
        }
    }
}
