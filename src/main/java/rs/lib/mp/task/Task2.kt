/*
 * Runs one unit of work through a start, progress and finish lifecycle, with subclasses supplying
 * doStart and the optional hooks. start() checks doNeed, calls doStart and dispatches a start
 * event; the subclass then reports progress() and ends with done() or errorFinish(). finish() is
 * the common exit: it runs doFinish, then the one-shot callbacks, then the finish signal, then
 * doAfterFinish. An error either finishes at once or is dispatched with a retry callback, so
 * listeners can retry or finish the task. start() and cancel() must run on the thread of the
 * task's threadController.
 */
package rs.lib.mp.task

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.core.Action
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.ThreadController
import app.telemetry.CrashReporting

/**
 * Encapsulates a unit of work.
 */
abstract class Task2  {

    var name: String? = null

    /**
     * Every assignment, even of the same value, dispatches a labelChange event with this task as
     * its target.
     */
    var label: String? = null
        set(value) {

            field = value

            val e = TaskEvent(TaskEvent.labelChangeType)
            e.target = this
            onLabelChangeSignal.dispatch(e)

        }

    // false if the task does not support cancel()
    var isCancellable: Boolean = true

    /**
     * addChild sets this; removeChild and releaseResources clear it.
     */
    var parent: Task2? = null

    var isLogEnabled: Boolean = false

    /**
     * This class only keeps the list: it never starts, cancels or disposes the children, and
     * releaseResources just clears it.
     */
    val children = mutableListOf<Task2>()

    var units = 0
        protected set

    var totalUnits = 0
        protected set

    /**
     * cancel() sets this even when the task is not running, and start() resets it; a cancelled
     * task is never isSuccess.
     */
    var isCancelled: Boolean = false
        protected set

    protected var isDisposed: Boolean = false
    /**
     * This is set when dispose() arrives while start() is still running, and start() then releases
     * resources on its way out.
     */
    private var isDisposePending = false

    var isFinished: Boolean = false
        protected set
    var isRunning: Boolean = false
        protected set
    /**
     * This is true while doStart and the start dispatch run, so finish() emits the start event
     * first and dispose() is deferred.
     */
    private var isInsideStart: Boolean = false

    var isRestartAllowed: Boolean = false

    // time when start() was called
    var startMs: Long = 0
        private set

    var error: RsError? = null
        protected set

    var errorEvent: TaskEvent? = null
        protected set

    /**
     * A snapshot of getNeed() taken in start(); when it is false, doStart and doFinish are skipped
     * and the task finishes at once.
     */
    protected var isNeed: Boolean = true

    /**
     * This is the current thread's controller at construction, or the default one; start and
     * cancel check against it.
     */
    var threadController: ThreadController = Clock.currentThreadController() ?: Clock.defaultThreadController()
        protected set

    /**
     * Subclasses may set it to false to mark the task as not progressable.
     */
    var progressable: Boolean = true

    /**
     * Runtime id, based on hashCode()
     */
    val uin: Int by lazy { hashCode() }

    @JvmField
    var onErrorSignal = EventDispatcher()

    @JvmField
    var onStartSignal = EventDispatcher()

    @JvmField
    var onProgressSignal = EventDispatcher()

    @JvmField
    var onLabelChangeSignal = EventDispatcher()

    @JvmField
    var onFinishSignal = EventDispatcher()

    /**
     * Stack captured when the task was constructed.
     */
    var constructionStack = Exception()

    /** Where the task that made this one was constructed, for error reports of a child task. */
    private var parentStack: Exception? = null

    fun getParentConstructionStack(): Exception? = parentStack

    fun setParentConstructionStack(stack: Exception) {
        parentStack = stack
    }

    @JvmField
    var onFinishCallback: OnFinishCallback? = null

    /**
     * A one-shot callback: finish() calls it once and then sets it to null.
     */
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null
        set(value) {
            field = value
            Log2.info("onFinishCallbackFun set")
        }

    /**
     * The JVM rename avoids a clash with the property setter, which has the same JVM signature.
     */
    @JvmName("applyOnFinishCallbackFun")
    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallbackFun = callback
    }


    /**
     * Set it to the task if user can retry loading it after it failed.
     */
    var userCanRetryAfterError = false

    /**
     * Set it to the task if user can cancel it during loading.
     */
    var userCanCancel = false

    /**
     * Retries the task or finishes it, depending on the listener's answer.
     */
    val errorRetryCallback: TaskEvent.RetryCallback = object : TaskEvent.RetryCallback {
        // A retry goes ahead only while an error is still set, because a cleared error means the
        // task already moved on; declining finishes the task unless it has already finished.
        override fun onRetry(isRetry: Boolean, isRestart: Boolean) {
            if (isRetry) {
                if (error == null) {
                    Log2.info("Task.retry() skipped, task=" + this@Task2)
                    return
                }
                retry(isRestart)
            } else {
                if (!isFinished) {
                    finish()
                }
            }
        }
    }

    protected open fun log(message: String) {
        if (isLogEnabled) {
            // super.toString() gives the identity string even when a name is set.
            Log2.info(super.toString() + "::" + message)
        }
    }

    protected fun doProgress(v: Float, n: Float) {
    }

    /**
     * Subclass should call this method on some progress made.
     */
    open fun progress(units: Int, totalUnits: Int) {
        // For example, progress(3, 10) stores units=3 and totalUnits=10, and the progress event
        // carries both.
        this.units = units
        this.totalUnits = totalUnits

        doProgress(units.toFloat(), totalUnits.toFloat())
        val e = TaskEvent(TaskEvent.progressType)
        e.target = this
        e.units = units
        e.totalUnits = totalUnits
        onProgressSignal.dispatch(e)
    }

    /**
     * may be overridden by subclasses
     */
    protected open fun doNeed(): Boolean = true


    /**
     * to be implemented by subclass
     */
    protected abstract fun doStart()


    /**
     * This clears any error so the task finishes as a success; a call after finishing is reported
     * to crash reporting rather than thrown.
     */
    open fun done() {
        error = null
        if (isFinished) {
            val cr = CrashReporting.Companion
            cr.setStringKey("Task.name", name)
            cr.setBoolKey("isCancelled", isCancelled)
            cr.setBoolKey("isError", error != null)
            cr.setStringKey("task", this.toString())
            cr.recordException(IllegalStateException("Task.done() skipped because of isFinished==true"))
            return
        }

        finish()
    }

    /**
     * The error is stored before handleError, so listeners and isSuccess() see it.
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: " + error)
        this.error = error
        handleError(error)
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    fun errorFinishThreadSafe(error: RsError) {
        // The error handling runs through the task's thread controller instead of directly on the
        // caller.
        threadController.runThreadSafe { errorFinish(error) }
    }


    /**
     * may be overridden by subclass
     */
    protected open fun doCancel() {
    }

    protected open fun doRetry(isRestart: Boolean) {
    }

    protected open fun doAfterFinish() {
    }

    protected open fun doDispose() {
    }


    /**
     * This is idempotent. A task that is not running is only flagged, and start() clears that
     * flag; a running one gets doCancel() before finish().
     */
    fun cancel() {
        threadController.checkThread()
        if (!isCancellable) throw IllegalStateException("This task does not support cancel()")
        if (isCancelled) {
            return
        }
        isCancelled = true
        if (!isRunning) {
            return
        }
        doCancel()
        finish()
    }

    fun dispose() {
        // A running task is cancelled before release, so doFinish and the finish callbacks run
        // before doDispose.
        if (isRunning && isCancellable) {
            cancel()
        }
        if (isInsideStart) {
            // wait until start() returns
            isDisposePending = true
            return
        }
        releaseResources()
    }

    private fun releaseResources() {
        // A second release throws only when DebugFlags.disposeCheck is on; otherwise doDispose
        // runs again.
        if (isDisposed && DebugFlags.disposeCheck) {
            throw RuntimeException("task is already disposed, this=" + this)
        }
        isDisposed = true
        doDispose()
        children.clear()
        parent = null
    }

    /**
     * Whether the task needs to run
     */
    fun getNeed(): Boolean {
        // While running, this returns the snapshot taken by start(); otherwise it asks doNeed()
        // again.
        if (isRunning) {
            return isNeed
        }
        return doNeed()
    }

    fun hasName(): Boolean {
        return name != null
    }

    fun start() {
        // Restarting a started task throws under DebugFlags.restartCheck; otherwise it is recorded
        // and the start goes ahead.
        if (isStarted() && !isRestartAllowed) {
            val crashReporting = CrashReporting.Companion
            crashReporting.setStringKey("Task.name", name)
            crashReporting.setBoolKey("isCancelled", isCancelled)
            crashReporting.setBoolKey("isError", error != null)
            crashReporting.setStringKey("task", this.toString())
            val e = IllegalStateException("Task has already been started")
            if (DebugFlags.restartCheck) {
                throw e
            } else {
                crashReporting.recordException(e)
            }
        }

        threadController.checkThread()
        if ( BENCH_ALL_TASKS_TIME ) Log2.info("Task.start(), " + this)

        startMs = Clock.currentTimeMs()

        // This resets the end state, so a permitted restart begins clean.
        error = null
        isCancelled = false
        if (isFinished) {
            isFinished = false
        }

        // getNeed() is called before isRunning becomes true, so it consults doNeed() rather than
        // the old snapshot.
        isNeed = getNeed()
        isRunning = true

        isInsideStart = true

        if (isNeed) {
            doStart()
        }

        // dispatch 'start' unless finish() already did it inside doStart()
        if (isRunning) {
            val e = TaskEvent(TaskEvent.startType)
            e.target = this
            onStartSignal.dispatch(e)
        }

        isInsideStart = false

        // By now isInsideStart is false, so finish() does not send a second start event.
        if (!isNeed) {
            finish()
        }

        // This completes a dispose() that was requested during doStart or the start dispatch.
        if (isDisposePending) {
            releaseResources()
        }
    }

    /**
     * Get stateAsString of this task
     */
    fun getStateAsString(): String = name +": started=" + isStarted() + ", cancelled=" + this.isCancelled + ", finished=" + this.isFinished + ", running=" + this.isRunning + ", error=" + this.error

    /**
     * This is also true after finishing, so a finished task counts as started.
     */
    fun isStarted(): Boolean = isRunning || isFinished

    @get:JvmName("isStartedValue")
    val isStarted: Boolean
        get() = isStarted()

    /**
     * @return true only if the task isFinished without error and was not cancelled
     */
    fun isSuccess(): Boolean = isFinished && error == null && !isCancelled

    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = isSuccess()

    @JvmName("isRunningNow")
    fun isRunning(): Boolean = isRunning

    @JvmName("isFinishedNow")
    fun isFinished(): Boolean = isFinished

    @JvmName("isCancelledNow")
    fun isCancelled(): Boolean = isCancelled

    @JvmName("errorValue")
    fun getError(): RsError? = error


    /**
     * Marks the task as finished and notifies callbacks and listeners.
     */
    protected fun finish() {

        // A repeated finish is recorded and returns without running any callback.
        if( isFinished ) {
            CrashReporting.Companion.recordException(IllegalStateException("Task.finish(), already finished, name=" + name  ));
            return
        }

        // When doStart finishes synchronously, listeners get start before finish; the later
        // isRunning check in start() then skips a second start event.
        if (isInsideStart) {
            // if finish() will be called inside start() we must dispatch start event before it
            val e = TaskEvent(TaskEvent.startType)
            e.target = this
            onStartSignal.dispatch(e)
        }


        isFinished = true
        // A cancelled task passes this check even when it is not running; any other non-running
        // task is recorded and gets no callbacks.
        if (!isRunning && !isCancelled) {
            CrashReporting.Companion.recordException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + name))
            return
        }
        isRunning = false

        val e = TaskEvent(TaskEvent.finishType)
        e.target = this
        // The finish event carries the retry callback, so finish listeners can also retry.
        e.retryCallback = errorRetryCallback

        // doFinish runs only for needed tasks. If it throws, the exception is recorded and
        // rethrown, and the callbacks and finish signal are skipped.
        if( isNeed ) {;
            try {
                doFinish(e)
            } catch( error: Exception ) {
                CrashReporting.Companion.recordException(error )
                throw  error
            }

        }

        if( BENCH_ALL_TASKS_TIME ) {
            val dt = Clock.currentTimeMs() - startMs
            Log2.info("Task.finish() " + this + ", time=" + dt)
        }

        // The order is the object callback, the function callback, the signal, then doAfterFinish;
        // both callbacks are cleared after use, so they fire only once.
        val cb = onFinishCallback
        if( cb != null ) {
            cb.onFinish(e)
        }
        onFinishCallback = null

        val fun_ = onFinishCallbackFun
        if( fun_ != null ) {
            fun_(e)
        }
        onFinishCallbackFun = null

        onFinishSignal.dispatch(e)

        doAfterFinish()

    }


    fun runWhenFinished(r: (Task2) -> Unit) {
        // An already finished task runs the block at once; otherwise it waits for the finish
        // signal.
        if( isFinished ) {
            r(this)
            return
        }
        onFinishSignal.listen { r(this) }
    }

    /**
     * Running state is restored without start(), so startMs is kept, no start event is sent, and
     * doRetry must resume the work.
     */
    fun retry(isRestart: Boolean) {
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false

        doRetry(isRestart)
    }

    private fun handleError(e: Exception) {
        // The task finishes at once unless retry is allowed and someone listens for errors. With
        // no listeners, finish() runs first, so the completion callback below sees isRunning false
        // and does nothing.
        if (!userCanRetryAfterError) { // if Task does not allows retry
            finish()
            return
        }
        if (!onErrorSignal.hasListeners) { // finish if no errorType listeners specified
            finish()
        }

        val event = TaskEvent(TaskEvent.errorType)
        // When dispatch completes with no pending responses, the task finishes unless a listener
        // called markDone() or the task is no longer running, as after a retry.
        event.completionCallback = object : Action {
            override fun run() {
                if (!event.isDone && isRunning) {
                    finish()
                }
            }
        }
        event.target = this
        event.retryCallback = errorRetryCallback
        errorEvent = event

        onErrorSignal.dispatch(event)
    }

    override fun toString(): String {
        val n = name
        if (null != n) return n
        return super.toString()
    }

    fun addChild(task: Task2) {
        children.add(task)
        task.parent = this
    }

    /**
     * A null child does nothing; a child that is not in the list is recorded, yet its parent is
     * still cleared.
     */
    fun removeChild(child: Task2?) {
        if (child == null) {
            return
        }
        if (!children.remove(child)) {
            CrashReporting.Companion.recordException(IllegalStateException("child not found, parent=" + this + ", child=" + child))
        }
        child.parent = null
    }

    /**
     * Forwards a child task's error event to the error listeners of this task.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        // The count holds the child's event open until this task's error event completes. For
        // example, it goes from 0 to 1, and completePendingResponse() brings it back to 0 and
        // completes the child event.
        childEvent.pendingAsyncResponseCount++
        val event = TaskEvent(TaskEvent.errorType)
        error = childEvent.getTask().error
        errorEvent = event
        event.target = this
        event.retryCallback = object : TaskEvent.RetryCallback {
            override fun onRetry(isRetry: Boolean, isRestart: Boolean) {
                // A retry is forwarded to the child's own callback when requested, and it throws
                // if the child event has none.
                val exitRetryCallback = childEvent.retryCallback ?: throw IllegalStateException("Required value was null.")
                exitRetryCallback.onRetry(isRetry, isRestart)
            }
        }
        event.completionCallback = object : Action {
            override fun run() {
                // A done mark from this task's listeners is copied to the child event before its
                // pending count drops.
                if (event.isDone) {
                    childEvent.markDone()
                }
                childEvent.completePendingResponse()
            }
        }
        onErrorSignal.dispatch(event)
    }

    fun interface OnFinishCallback {

        fun onFinish(event: TaskEvent)
    }


    companion object {

        const val PARALLEL = "parallel"

        const val SUCCESSIVE = "successive"

        /**
         * When true, start() is logged and finish() logs the time in ms elapsed since startMs.
         */
        @JvmField
        var BENCH_ALL_TASKS_TIME = false


        /**
         * A missing task counts as finished.
         */
        fun isNullOrFinished(task: Task2?): Boolean = task == null || task.isFinished

        fun whenFinished(task: Task2?, callback: (Boolean) -> Unit) {

            // A null task reports success (true) at once; otherwise the callback receives
            // isSuccess() when the task finishes.
            if (task == null) {
                callback(true)
                return
            }

            task.runWhenFinished {
                callback(it.isSuccess())
            }
        }

    }
}
