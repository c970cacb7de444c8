/*
 * Passes the received value unchanged to the controller's onAfterScreenLayout handler.
 */
package yo.lib.mp.window.edit

internal class EditLandscapeControllerStartClosure1x1(
    private val controller: EditLandscapeController
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        controller.onAfterScreenLayout(value)
    }
}
