/*
 * Runs a task's work through a TaskExecution on a coroutine and routes completion back through the
 * thread controller. An error raised while running is held until the execution reports finish,
 * then surfaces unless the task was cancelled; otherwise, with auto-finish on, done() runs once.
 */
package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

abstract class CoroutineTask(val scope: CoroutineScope) : Task2() {
    private var pendingError: RsError? = null
    private var wasDoneCalled = false
    var isAutoFinish = true
    lateinit var execution: TaskExecution

    open fun doRun() {
    }

    private fun runTask() {
        doRun()
    }

    override fun doCancel() {
        threadController.clear()
        execution.cancel()
    }

    override fun doStart() {
        threadController.clear()
        execution = TaskExecution(scope, object : TaskCallbacks() {
            override fun onFinish() {
                if (isCancelled()) return
                pendingError?.let { error ->
                    super@CoroutineTask.errorFinish(error)
                    return
                }
                if (!isAutoFinish) return
                threadController.submit {
                    // Guards against finishing twice when done() was already called explicitly.
                    if (!wasDoneCalled) {
                        wasDoneCalled = true
                        done()
                    }
                }
            }

            override fun run() {
                runTask()
            }
        })
        // Copied before start() because the launched coroutine reads these settings.
        execution.isAutoFinish = isAutoFinish
        execution.threadController = threadController
        execution.start()
    }

    override fun done() {
        threadController.submit {
            wasDoneCalled = true
            super.done()
        }
    }

    // The error is only reported once the execution has finished
    override fun errorFinish(error: RsError) {
        // Reported from onFinish; a cancelled task drops it.
        pendingError = error
    }

}
