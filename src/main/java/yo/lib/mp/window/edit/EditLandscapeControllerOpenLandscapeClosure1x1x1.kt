/*
 * Handles the finish of an open-landscape task and reports the result to a callback through
 * openLandscapeOnLandscapeReady. Nothing is reported if the controller is closed or the task was
 * cancelled. A task error, an unexpected landscape or view type, or the lack of a photo load task
 * is reported at once. Otherwise the report waits until the view's photo load finishes and carries
 * that load's error, or null.
 */
package yo.lib.mp.window.edit

import landscape2.OpenLandscapeTask
import app.landscape.nightview.LandscapeView
import app.landscape.nightview.PhotoLandscape
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent

internal class EditLandscapeControllerOpenLandscapeClosure1x1x1(
    private val controller: EditLandscapeController,
    private val openTask: OpenLandscapeTask,
    private val callback: (RsError?) -> Unit
) : (TaskEvent) -> Unit {
    override fun invoke(taskEvent: TaskEvent) {
        if (!controller.isOpen) return
        if (openTask.isCancelled) return
        if (openTask.error != null) {
            EditLandscapeController.openLandscapeOnLandscapeReady(controller, callback, openTask.error)
            return
        }
        val landscape = controller.screen.landscape
        val viewsLandscape = landscape as? PhotoLandscape
        if (viewsLandscape == null) {
            EditLandscapeController.openLandscapeOnLandscapeReady(controller, callback, RsError("Unexpected landscape type: $landscape"))
            return
        }
        // A missing default view throws an IllegalStateException instead of being reported through
        // the callback.
        val view = viewsLandscape.viewSwitcher.defaultView
            ?: error("landscape.viewsController.defaultView is null, landscape.isDisposed=${landscape.isDisposed}, landscape.hasManifest=${landscape.info?.hasManifest}")
        val landscapeView = view as? LandscapeView
        if (landscapeView == null) {
            EditLandscapeController.openLandscapeOnLandscapeReady(controller, callback, RsError("Unexpected landscape view type: $view"))
            return
        }
        // With no photo load task there is nothing to wait for, so success is reported now with a
        // null error.
        val photoLoadTask = landscapeView.photoLoadTask
        if (photoLoadTask == null) {
            EditLandscapeController.openLandscapeOnLandscapeReady(controller, callback, null)
            return
        }
        check(photoLoadTask.isRunning) { "photoLoadTask is not running, but not null" }
        // The landscape is reported ready only once its photo has loaded
        photoLoadTask.onFinishSignal.add<Any?> {
            // The controller may have closed while the photo was loading; in that case nothing is
            // reported.
            if (!controller.isOpen) return@add
            EditLandscapeController.openLandscapeOnLandscapeReady(controller, callback, photoLoadTask.error)
        }
    }
}
