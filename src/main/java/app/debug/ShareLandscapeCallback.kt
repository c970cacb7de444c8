/*
 * Task-finish callback that always hides the share progress, then starts sharing with the
 * LandscapeShareTask's intent; it does nothing more when no intent was built.
 */
package app.debug

import rs.lib.mp.task.TaskEvent

internal class ShareLandscapeCallback(
    private val shareHelper: ShareHelper,
    private val landscapeTask: LandscapeShareTask
) : Function1<TaskEvent, Unit> {

    override fun invoke(it: TaskEvent) {
        shareHelper.hideProgress()
        val payload = landscapeTask.shareIntent
        if (payload == null) {
            return
        }
        shareHelper.startShare(payload)
    }
}
