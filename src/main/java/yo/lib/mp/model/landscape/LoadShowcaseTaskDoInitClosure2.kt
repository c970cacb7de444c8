/*
 * Finish callback that re-runs the given LoadShowcaseTask's read step when the observed task ends.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent

class LoadShowcaseTaskDoInitClosure2 internal constructor(
    private val showcaseTask: LoadShowcaseTask,
) : Task.OnFinishCallback {
    override fun onFinish(event: TaskEvent) {
        showcaseTask.read()
    }
}
