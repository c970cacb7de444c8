/*
 * Event named "newTask" that carries the given Task2 through getTask().
 */
package rs.lib.mp.task

class NewTaskWrapper(private val newTask: Task2) : TaskEvent(TASK_NAME) {
	override fun getTask(): Task2 = newTask

	companion object {
		private val TASK_NAME = "newTask"
	}
}
