package app.startup

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

internal class RunnableTaskAction : (TaskEvent) -> Unit {
    private val task: Task2
    /**
     * Holds the task so it runs when the event fires; the event itself is not used.
     */
    constructor(task: Task2) {
        this.task = task
    }

    override fun invoke(it: TaskEvent) {
        task.run()
    }
}
