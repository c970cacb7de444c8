/*
 * Launches onStart on Dispatchers.Default in the given scope, then with auto-finish posts
 * onExecute to the thread controller unless cancel() ran.
 */
package rs.lib.mp.task

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import app.core.Clock
import rs.lib.mp.thread.ThreadController

class TaskExecution(private val scope: CoroutineScope, val runnable: TaskCallbacks) {
    private var cancelled = false
    lateinit var job: Job
    /**
     * Off by default; CoroutineTask copies its own setting here before start().
     */
    var isAutoFinish = false
    var threadController: ThreadController = Clock.threadController

    fun cancel() {
        cancelled = true
        threadController.clear()
        // The job exists only after start(), so cancelling earlier just sets the flag.
        if (::job.isInitialized) job.cancel()
    }
    fun execute() {
        if (!cancelled) {
            threadController.submit {
                runnable.onExecute()
            }
        }
    }


    fun start() {
        job = scope.launch(Dispatchers.Default) {
            runnable.onStart()
            if (isAutoFinish) {
                execute()
            }
        }

    }
}
