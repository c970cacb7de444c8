package app.debug

import app.core.DebugFlags
import app.main.YoWindow

/**
 * The debug menu's "Video capture": shows the window as for store shots while a screen recording
 * runs; the HUD is laid out again once the mode is set.
 */
class VideoCaptureController(private val win: YoWindow) {
    var isRunning = false
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        DebugFlags.storeShots = true
        win.hudChangeEvent.dispatch()
    }
}
