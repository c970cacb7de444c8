/*
 * Connects a window to its banner controller. start copies the window's orientation, stop, pause
 * and app state into the banner, then subscribes handlers that keep those flags current. dispose
 * removes every subscription and disposes the banner. dispose does its cleanup only after start
 * has set started.
 */
package app.banner

import app.main.YoWindow
import yo.lib.mp.model.ad.BannerController

class BannerBinder(val window: YoWindow) {
    /**
     * checkNotNull throws IllegalStateException at construction if the window supplies no banner
     * controller.
     */
    private val banner: BannerController = checkNotNull(window.createBannerController())
    private val adClickHandler = { window.bannerEvent.dispatch() }
    private val windowStopHandler = { banner.isWindowStopped = true }
    private val windowResumeHandler = { banner.isWindowStopped = false }
    private val pausedSignalHandler = { updateWindowPaused() }
    private val resumedSignalHandler = { updateWindowPaused() }
    private val orientationHandler = { banner.isPortraitOrientation = window.isLandscapeLoaded() }
    private var extraHidden = false
    private var disposed = false
    private var started = false

    private fun updateWindowPaused() {
        banner.isWindowPaused = window.isNativeWindowOpen()
    }

    fun dispose() {
        disposed = true
        if (!started) return
        started = false
        banner.onAdClicked.remove(adClickHandler)
        banner.dispose()
        window.startEvent.remove(windowResumeHandler)
        window.stopEvent.remove(windowStopHandler)
        window.pauseEvent.remove(pausedSignalHandler)
        window.resumeEvent.remove(resumedSignalHandler)
        window.surfaceChangeEvent.remove(orientationHandler)

        disposed = true
    }

    /**
     * Read only inside start, so a change made after start does not reach the banner.
     */
    fun setExtraHidden(value: Boolean) {
        extraHidden = value
    }

    fun start() {
        started = true
        banner.isPortraitOrientation = window.isLandscapeLoaded()
        banner.onAdClicked.add(adClickHandler)
        banner.isWindowStopped = window.isStopped
        // Opening a window is allowed unless the app state equals 2.
        banner.canOpenWindow = window.appState != 2
        banner.isVisibleExtra = !extraHidden
        banner.start()
        window.startEvent.add(windowResumeHandler)
        window.stopEvent.add(windowStopHandler)
        window.pauseEvent.add(pausedSignalHandler)
        window.resumeEvent.add(resumedSignalHandler)
        window.surfaceChangeEvent.add(orientationHandler)

        // Sets the pause flag once after subscribing, because the pause and resume handlers only
        // fire on later changes.
        updateWindowPaused()
    }
}
