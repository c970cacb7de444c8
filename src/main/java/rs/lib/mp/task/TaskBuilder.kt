package rs.lib.mp.task

/**
 * Builds a task when it is needed, on the thread that will run it.
 */
fun interface TaskBuilder {
    fun build(): Task2
}
