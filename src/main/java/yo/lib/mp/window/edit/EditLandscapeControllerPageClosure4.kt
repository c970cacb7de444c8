/*
 * Forwards the received RsError, or null, to the controller's onPageFinish handler.
 */
package yo.lib.mp.window.edit

import rs.lib.mp.RsError

internal class EditLandscapeControllerPageClosure4(
    private val controller: EditLandscapeController
) : (RsError?) -> Unit {
    override fun invoke(error: RsError?) {
        controller.onPageFinish(error)
    }
}
