package rs.lib.mp.task

/**
 * The two ends of a TaskExecution: run() does the work when the execution starts, onFinish()
 * reports it once the execution is executed on the task's thread.
 */
abstract class TaskCallbacks {
    abstract fun run()

    abstract fun onFinish()

    fun onStart() {
        run()
    }

    fun onExecute() {
        onFinish()
    }
}
