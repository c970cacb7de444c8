/*
 * Overlays landscape actions on a WeatherHomeView and redraws the screen whenever its visibility
 * actually flips.
 */
package app.landscape.ui2

import app.theme.App
import app.tablet.WeatherHomeView

class WinScreenOverlay(
    private val winScreen: WeatherHomeView
) : LandscapeActionsContainer(winScreen) {

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // The early return keeps invalidate from running when the value is unchanged, so the
            // reassignment in applyVisibility costs no redraw.
            if (super.isVisible == value) return
            super.isVisible = value
            screen.invalidate()
        }

    override fun applyVisibility() {
        super.applyVisibility()
        // The overlay stays visible only if the base class allows it, the view's time offset is
        // zero and the window height value is not 2.
        isVisible = isVisible && winScreen.timeOffset == 0 && screenState.windowHeight != 2
    }

    private val screenState: App
        get() = winScreen.view

    companion object Defaults {
    }
}
