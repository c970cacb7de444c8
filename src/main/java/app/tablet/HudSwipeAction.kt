/*
 * Sets the HUD to a target visibility when invoked for a swipe and records in general options
 * which swipe direction happened.
 */
package app.tablet

import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

internal class HudSwipeAction(
    private val controller: HudController,
    private val targetVisible: Boolean
) : () -> Unit {
    override fun invoke() {
        if (controller.isDisposed) return
        val hud = UiOptions.hud
        val hudVisible = hud.isVisible
        // Already in the target state: nothing changes and no flag is set.
        if (hudVisible == targetVisible) return
        hud.isVisible = targetVisible
        val options = GeneralOptions
        if (targetVisible) {
            options.wasHudSwipedDown = true
        } else {
            options.wasHudSwipedUp = true
            // A hide swipe with windowHeight 1 shows the tutorial panel until the swipe-down
            // tutorial is complete.
            if (controller.homeView.view.windowHeight == 1 && !options.isTutorialSwipeDownComplete) {
                val tp: TutorialPanelView = controller.homeView.view.screen.getTutorialPanel()
                tp.show()
            }
        }
    }
}
