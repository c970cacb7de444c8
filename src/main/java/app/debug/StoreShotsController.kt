package app.debug

import app.core.DebugFlags
import app.main.YoWindow

/**
 * The debug menu's "Store shots": turns on the store-shots flag, which the screens read to show
 * the window clean for store screenshots, and has the HUD laid out again.
 */
class StoreShotsController(private val win: YoWindow) {
    var isOpen = false
        private set

    fun open() {
        isOpen = true
        DebugFlags.storeShots = true
        win.hudChangeEvent.dispatch()
    }
}
