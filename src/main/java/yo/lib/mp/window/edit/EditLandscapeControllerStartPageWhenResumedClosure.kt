/*
 * A no-argument callback that calls the controller's onResume when it is invoked.
 */
package yo.lib.mp.window.edit

internal class EditLandscapeControllerStartPageWhenResumedClosure(
    private val controller: EditLandscapeController
) : () -> Unit {
    override fun invoke() {
        controller.onResume()
    }
}
