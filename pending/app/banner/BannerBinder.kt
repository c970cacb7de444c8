package app.banner

import app.main.YoWindow
import yo.lib.mp.model.ad.BannerController

class BannerBinder(val window: YoWindow) {
    private val banner: BannerController = window.bannerController
    private val adClickHandler = { window.adClickedSignal.dispatch() }
    private val windowStopHandler = { banner.setWindowStopped(true) }
    private val windowResumeHandler = { banner.setWindowStopped(false) }
    /**
     * The paused and resumed signals share one recompute so both paths yield the same result from
     * the current native windows.
     */
    private val pausedSignalHandler = { updateWindowPaused() }
    private val resumedSignalHandler = { updateWindowPaused() }
    /**
     * This passes the landscape check into the portrait setter, in the same form as the call in
     * start.
     */
    private val orientationHandler = { banner.setPortraitOrientation(window.isLandscapeLoaded()) }
    private var extraHidden = false
    private var disposed = false
    private var started = false

    private fun updateWindowPaused() {
        banner.setWindowPaused(window.hasNativeWindows())
    }

    fun dispose() {
        disposed = true
        // Disposing before start only sets the flag, because no listener was added and the banner
        // controller was never started, so there is nothing to remove or dispose.
        if (!started) return
        started = false
        banner.onAdClicked.remove(adClickHandler)
        banner.dispose()
        window.windowResumeSignal.remove(windowResumeHandler)
        window.windowStopSignal.remove(windowStopHandler)
        window.pausedSignal.remove(pausedSignalHandler)
        window.resumedSignal.remove(resumedSignalHandler)
        window.orientationSignal.remove(orientationHandler)

        disposed = true
    }

    fun setExtraHidden(value: Boolean) {
        extraHidden = value
    }

    fun start() {
        started = true
        banner.setPortraitOrientation(window.isLandscapeLoaded())
        banner.onAdClicked.add(adClickHandler)
        banner.setWindowStopped(window.isStopped())
        // The banner may open a window only while the app state is not 2.
        banner.setCanOpenWindow(window.appState != 2)
        banner.setVisibleExtra(!extraHidden)
        banner.start()
        window.windowResumeSignal.add(windowResumeHandler)
        window.windowStopSignal.add(windowStopHandler)
        window.pausedSignal.add(pausedSignalHandler)
        window.resumedSignal.add(resumedSignalHandler)
        window.orientationSignal.add(orientationHandler)

        // Run last, after the listeners are attached, so the banner's paused flag reflects whether
        // native windows are open at start.
        updateWindowPaused()
    }
}
