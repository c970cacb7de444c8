/*
 * Proxy task that runs work on another ThreadController and mirrors the outcome on its own
 * threadController. The work is a given target Task2, a target built by a TaskBuilder at start, or
 * a Runnable. doStart hops to the target controller and subscribes four listeners on the target.
 * Their events are re-executed on this task's controller to start it, report progress, raise
 * errors and finish it. doFinish posts their removal back to the target controller.
 */
package rs.lib.mp.task

import app.core.Action
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadController
import app.telemetry.CrashReporting
import java.lang.Runnable

class DeferredTask : Task2 {
    var target: Task2? = null
        private set
    private var targetThreadController: ThreadController? = null
    private var runnable: Runnable? = null
    private var taskBuilder: TaskBuilder? = null
    var autoStart: Boolean = true

    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) {
        this.targetThreadController = targetThreadController
        taskBuilder = targetTaskBuilder
    }

    constructor(targetThreadController: ThreadController, runnable: Runnable) {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    constructor(target: Task2) {
        this.target = target
        targetThreadController = target.threadController
        if (targetThreadController == null) {
            throw IllegalStateException("targetThreadController is null")
        }
    }

    override fun doCancel() {
        val target = target ?: return
        // Cancellation is forwarded on the target's controller, and only while the target is
        // running; when no target exists, as with a Runnable or before a TaskBuilder has built
        // one, nothing is forwarded.
        checkNotNull(targetThreadController).execute {
            if (target.isRunning) {
                target.cancel()
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Removal is posted to the target's controller, the thread on which doStart added the
        // listeners.
        checkNotNull(targetThreadController).post {
            target?.let {
                it.onStartSignal.remove(this.startListener)
                it.onProgressSignal.removeListener(this.progressListener)
                it.onErrorSignal.remove(this.errorListener)
                it.onFinishSignal.remove(this.finishListener)
            }
        }
    }

    override fun doStart() {
        if (isFinished) throw IllegalStateException("Already finished")
        val targetThreadController = targetThreadController
        if (targetThreadController == null) {
            CrashReporting.setBoolKey("running", isRunning)
            CrashReporting.setBoolKey("finished", isFinished)
            CrashReporting.setStringKey("name", name)
            throw IllegalStateException("targetThreadController is null")
        }
        targetThreadController.execute {
            // The work runs on the target's controller; if this task's own controller was disposed
            // in the meantime, the task cancels instead of starting anything.
            if (threadController.isDisposed()) {
                cancel()
                return@execute
            }
            if (isCancelled) return@execute
            val runnable = runnable
            if (runnable != null) {
                runnable.run()
                // The runnable runs synchronously here and completion is posted back to this
                // task's controller; the isRunning check skips done() if the task was cancelled in
                // between.
                threadController.post {
                    if (isRunning) {
                        done()
                    }
                }
                return@execute
            }
            val taskBuilder = taskBuilder
            if (taskBuilder != null) {
                // The builder path requires that no target exists yet, so each instance builds its
                // target at most once.
                if (target != null) throw IllegalStateException("target is not null")
                target = taskBuilder.build()
            }
            val target = target ?: throw NullPointerException("target is null")
            // A target that finished before subscription gets its outcome copied directly:
            // cancelled leads to cancel(), an error leads to errorFinish(error), otherwise done().
            if (target.isFinished) {
                threadController.post {
                    if (isRunning) {
                        if (target.isCancelled) {
                            cancel()
                        } else {
                            val error = target.error
                            if (error != null) {
                                errorFinish(error)
                            } else {
                                done()
                            }
                        }
                    }
                }
                return@execute
            }
            target.onStartSignal.add(this.startListener)
            target.onProgressSignal.addListener(this.progressListener)
            target.onErrorSignal.add(this.errorListener)
            target.onFinishSignal.add(this.finishListener)
            if (target.isRunning) return@execute
            target.start()
        }
    }

    private val startListener: (TaskEvent) -> Unit = { _ ->
        if (!threadController.isDisposed()) {
            threadController.execute {
                if (!isFinished) {
                    if (!isRunning) {
                        start()
                    }
                }
            }
        }
    }

    private val progressListener = object : ObjectEventListener<Event> {
        // Each progress event is cast to TaskEvent, so the target's onProgressSignal must dispatch
        // TaskEvent instances.
        override fun onEvent(value: Event) { onProgressSignal(value as TaskEvent) }
    }

    // Re-dispatches the target's error as this task's error and passes the handling result back to the target's event
    private val errorListener: (TaskEvent) -> Unit = { e ->
        if (!threadController.isDisposed()) {
            // The increment on the target's event is paired with the completePendingResponse call
            // in completionCallback, which marks one reply as outstanding across the thread hop.
            e.pendingAsyncResponseCount = e.pendingAsyncResponseCount + 1
            threadController.execute {
                val event = TaskEvent(TaskEvent.errorType)
                event.target = this
                val target = checkNotNull(target)
                error = target.error
                errorEvent = event
                event.completionCallback = object : Action {
                    override fun run() {
                        // isDone is read on this task's side; then, on the target's controller, a
                        // consumed error marks the target's event done before the pending response
                        // is completed.
                        val isConsumed = event.isDone
                        target.threadController.execute {
                            if (isConsumed) {
                                e.markDone()
                            }
                            e.completePendingResponse()
                        }
                    }
                }
                event.retryCallback = object : TaskEvent.RetryCallback {
                    override fun onRetry(retry: Boolean, silent: Boolean) {
                        if (retry) {
                            // Retrying clears this task's error. The decision is then forwarded to
                            // the target event's retryCallback, which must be set, or checkNotNull
                            // throws.
                            this@DeferredTask.error = null
                        }
                        target.threadController.execute {
                            checkNotNull(e.retryCallback).onRetry(retry, silent)
                        }
                    }
                }
                onErrorSignal.dispatch(event)
            }
        }
    }

    private val finishListener: (TaskEvent) -> Unit = { _ ->
        if (!threadController.isDisposed()) {
            threadController.execute {
                // Only a task that is still running mirrors the finish: a cancelled target leads
                // to cancel(), a target error to errorFinish(error), otherwise done().
                if (isRunning) {
                    val target = checkNotNull(target)
                    if (target.isCancelled) {
                        cancel()
                    } else {
                        val error = target.error
                        if (error != null) {
                            errorFinish(error)
                        } else {
                            done()
                        }
                    }
                }
            }
        }
    }

    private fun onProgressSignal(event: TaskEvent) {
        if (threadController.isDisposed()) return
        threadController.execute {
            if (isRunning) {
                progress(event.units, event.totalUnits)
            }
        }
    }
}
