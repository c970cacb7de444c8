/*
 * Finish listener for a delete task: it logs the task name, clears the controller's current disk
 * task, then asks the controller to check the next disk operation.
 */
package yo.lib.mp.window.edit

import app.core.Log2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

internal class EditLandscapeControllerCheckNextDiskOperationClosure2(
    private val deleteTask: Task2,
    private val controller: EditLandscapeController
) : (TaskEvent) -> Unit {
    override fun invoke(event: TaskEvent) {
        Log2.debug("Disk", "deleteTask finished, task.name=${deleteTask.name}")
        controller.currentDiskTask = null
        controller.checkNextDiskOperation()
    }
}
