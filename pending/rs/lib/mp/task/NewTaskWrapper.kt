package rs.lib.mp.task

/**
 * Event carrying a newly created task, always under the name "newTask".
 */
class NewTaskWrapper(override val task: Task2) : TaskEvent(TASK_NAME) {

	companion object {
		private val TASK_NAME = "newTask"
	}
}
