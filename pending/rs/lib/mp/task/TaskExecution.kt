package rs.lib.mp.task

import d4.h_2
import d4.k0_2
import d4.t1_2
import d4.z0_2
import app.core.Clock
import rs.lib.mp.thread.ThreadController

class TaskExecution(private val scope: k0_2, val runnable: TaskCallbacks) {
    private var cancelled = false
    lateinit var job: t1_2
    var isAutoFinish = false
    var threadController: ThreadController = Clock.threadController

    fun cancel() {
        cancelled = true
        threadController.clear()
        // The job exists only after start(), so cancelling earlier just sets the flag.
        if (::job.isInitialized) t1_2.a_2.a(job, null, 1, null)
    }
    /**
     * After cancel() this submits nothing, so onExecute never runs.
     */
    fun execute() {
        if (!cancelled) {
            threadController.submit {
                runnable.onExecute()
            }
        }
    }


    fun start() {
        // onStart runs inside the launched job; execute() then posts onExecute only when auto
        // finish is on.
        job = h_2.d(scope, z0_2.a()) {
            runnable.onStart()
            if (isAutoFinish) {
                execute()
            }
        }

    }
}
