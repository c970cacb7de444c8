package rs.lib.mp.task

/**
 * A task that does nothing when started
 */
class NoOpTask(tag: TaskTag? = null) : Task2() {

	interface TaskTag {}

	/**
	 * Starting does nothing and never calls done(), so this task does not finish on its own.
	 */
	override fun doStart() {
	}

}
