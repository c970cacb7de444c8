/*
 * Adapts a Runnable into a TaskEvent listener. Each invocation runs it and ignores the event.
 */
package app.startup

import rs.lib.mp.task.TaskEvent

internal class RunnableTaskAction : (TaskEvent) -> Unit {
    private val task: Runnable
    constructor(task: Runnable) {
        this.task = task
    }

    override fun invoke(it: TaskEvent) {
        task.run()
    }
}
