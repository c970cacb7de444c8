package yo.daydream

import android.service.dreams.DreamService
import android.widget.FrameLayout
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
        window = DaydreamService(this, view)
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
