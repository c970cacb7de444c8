package yo.daydream

import android.service.dreams.DreamService
import android.widget.FrameLayout
import app.core.Action
import app.startup.Host
import daydream.DaydreamService
import rs.lib.mp.event.EventDispatcher2

/**
 * The daydream (the screen saver while the device docks or charges): a full-screen, non-interactive
 * window showing the live weather scene through [DaydreamService]. Each start of dreaming asks the
 * window to refresh, through [refreshSignal].
 */
class YoDreamService : DreamService() {
    val refreshSignal = EventDispatcher2()
    private var window: DaydreamService? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = false
        isFullscreen = true
        val view = FrameLayout(this)
        setContentView(view)
        val window = DaydreamService(this, view)
        this.window = window
        // As in the main activity, the window starts once the host has loaded: it shows its GL
        // surface in the view, and the preload builds it and the landscape.
        Host.startLoading(Action {
            if (this.window != window) return@Action
            window.container = view
            window.requestReload()
            checkNotNull(window.preloadTask).start()
        })
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        refreshSignal.dispatch()
    }

    override fun onDetachedFromWindow() {
        window?.dispose()
        window = null
        super.onDetachedFromWindow()
    }
}
