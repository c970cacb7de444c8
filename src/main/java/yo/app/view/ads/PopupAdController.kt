package yo.app.view.ads

import app.quasarel.QuasaRelBase

/**
 * The main window's popup ads: [start] gets them ready once the window is shown, and
 * [showYoInterstitial] shows the full-screen one and calls back when it is closed. No ad network
 * is part of this build, so no ad is ever ready: showYoInterstitial calls back at once, as it
 * does after an ad is closed.
 */
class PopupAdController(private val window: QuasaRelBase) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun showYoInterstitial(onClosed: () -> Unit) {
        onClosed()
    }

    /** Asks for the popup after a landscape is selected; with no ad ever ready, nothing shows. */
    fun requestShow() {
        if (!isStarted) return
    }

    fun dispose() {
        isStarted = false
    }
}
