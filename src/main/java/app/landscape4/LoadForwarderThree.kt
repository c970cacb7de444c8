/*
 * Passes the loaded obj of a SpineLoadTask, null or not, to the callback on a task event; a
 * cancelled or unsuccessful task is ignored.
 */
package app.landscape4

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TaskEvent

internal class LoadForwarderThree(
    private val task: SpineLoadTask,
    private val callback: (SpineObject?) -> Unit
) : (TaskEvent) -> Unit {
    override fun invoke(it: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) {
            return
        }
        callback(task.obj)
    }
}
