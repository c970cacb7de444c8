/*
 * A button callback that hands its UiButton argument to the controller's onNextButtonAction
 * handler.
 */
package yo.lib.mp.window.edit

import app.ui4.UiButton

internal class EditLandscapeControllerStartClosure1x2(
    private val controller: EditLandscapeController
) : (UiButton) -> Unit {
    override fun invoke(button: UiButton) {
        controller.onNextButtonAction(button)
    }
}
