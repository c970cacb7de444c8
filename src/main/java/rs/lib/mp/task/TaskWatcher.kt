package rs.lib.mp.task

import rs.lib.mp.event.ObjectEventListener

/**
 * Follows another task and finishes when that task finishes, whatever its outcome (callers read
 * the watched task's error or result themselves). A task that is null or already finished lets
 * the watcher finish at once. Unless [watcher] is set, a watched task that is not running yet is
 * started here; with [watcher] set it is only waited for, someone else runs it.
 */
open class TaskWatcher(val task: Task2?) : Task2() {
    var watcher = false

    private val onTaskFinish = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.invokeOnThread { taskDone() }
        }
    }

    init {
        name = "TaskWatcher"
    }

    override fun doStart() {
        val task = task
        if (task == null || task.isFinished) {
            done()
            return
        }
        task.onFinishSignal.addListener(onTaskFinish)
        if (!watcher && !task.isRunning) task.start()
    }

    private fun taskDone() {
        task?.onFinishSignal?.removeListener(onTaskFinish)
        if (isFinished || isCancelled) return
        done()
    }

    override fun doCancel() {
        task?.onFinishSignal?.removeListener(onTaskFinish)
    }
}
