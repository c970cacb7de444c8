/*
 * Runs one replaceable purge task, holding it back while any watched task is still running.
 * Watched tasks join a single watcher composite. replacePurgeTask cancels the previous purge and
 * either starts the new one at once or waits for the watcher to finish. doPurge starts it and
 * clears the stored task when it finishes. createTimeout wraps the current purge in a delayed task
 * whose completion is reported as a timeout.
 */
package rs.lib.mp.file

import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2
import app.telemetry.CrashReporting

object FilePurgeManager {
    private var purgeTask: Task2? = null
    /**
     * The watcher composite gathers running tasks through addWatchedTask; while it runs, a new
     * purge is deferred.
     */
    val watchTask = CompositeTask().also { it.isWatcher = true }

    private fun doPurge() {
        Log2.info("FilePurgeManager.purge()")
        // Requires a stored purge that was never started; a running or finished task throws
        // IllegalStateException.
        val purgeTask = checkNotNull(this.purgeTask)
        if (purgeTask.isRunning()) throw IllegalStateException("purge task running")
        if (purgeTask.isFinished()) throw IllegalStateException("purge task finished")
        purgeTask.onFinishSignal.listen { e ->
            Log2.info("FilePurgeManager, purge finished")
            this.purgeTask = null
        }
        purgeTask.start()
    }

    fun createTimeout(): DelayedTask? {
        // With no pending purge, no timeout task is created.
        val purgeTask = this.purgeTask ?: return null
        val timeoutTask = DelayedTask(5000L, purgeTask)
        timeoutTask.allowSkip = true
        // Completion of the delayed task counts as a purge timeout: debug builds throw it, others
        // log it to crash reporting.
        timeoutTask.completeSignal.add(object : ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                val e = kotlin.IllegalStateException("File purge timeout")
                if (DebugFlags.debug) {
                    throw e
                } else {
                    CrashReporting.instance.log(e)
                }
            }
        })
        return timeoutTask
    }

    fun addWatchedTask(task: Task2) {
        if (!task.isRunning()) {
            // The task description is recorded with crash reporting before the exception so the
            // report shows which task was not running.
            CrashReporting.instance.setStringKey("task", task.toString())
            throw IllegalStateException("Task is not running")
        }
        watchTask.add(task)
    }

    fun replacePurgeTask(purgeTask: Task2) {
        // Only one purge is kept; the previous one is cancelled before it is replaced.
        this.purgeTask?.cancel()
        this.purgeTask = purgeTask
        if (watchTask.isRunning()) {
            // The listener stays subscribed and hears every later finish of the watcher too, when
            // this purge may be replaced, running or done.
            watchTask.onFinishSignal.listen { e ->
                if (this.purgeTask !== purgeTask) purgeTask.cancel() else if (!purgeTask.isStarted()) doPurge()
            }
        } else {
            doPurge()
        }
    }
}
