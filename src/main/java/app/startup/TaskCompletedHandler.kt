/*
 * On a task event, asks Host to refresh the landscape repository.
 */
package app.startup

import rs.lib.mp.task.TaskEvent

internal object TaskCompletedHandler : (TaskEvent) -> Unit {
    override fun invoke(it: TaskEvent) {
        Host.updateLandscapeRepository()
    }
}
