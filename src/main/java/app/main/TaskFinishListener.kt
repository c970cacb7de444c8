package app.main

import landscape2.OpenLandscapeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Disposes the open-landscape task and clears it from the window when it finishes.
 */
internal class TaskFinishListener(
    private val task: OpenLandscapeTask,
    private val window: YoWindow,
) : Task2.OnFinishCallback {
    override fun onFinish(event: TaskEvent) {
        // The task is disposed first, then the window's reference to it is set to null.
        task.dispose()
        window.openLandscapeTask = null
    }
}
