/*
 * When the task finishes, passes it to Host.onHostModelLoaded.
 */
package app.startup

import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent

class TaskFinishListener internal constructor() : Task.OnFinishCallback {
    override fun onFinish(event: TaskEvent) {
        Host.onHostModelLoaded(event.task)
    }
}
