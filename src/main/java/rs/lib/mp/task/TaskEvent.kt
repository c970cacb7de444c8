package rs.lib.mp.task

import app.core.Action
import rs.lib.mp.event.Event
import app.telemetry.CrashReporting

open class TaskEvent(type: String) : Event(type) {
    var units: Int = 0
    var totalUnits: Int = 0

    // number of child responses still awaited
    var pendingAsyncResponseCount: Int = 0

    var completionCallback: Action? = null
    var retryCallback: RetryCallback? = null

    /**
     * Falls back to the base Event target when none was set here.
     */
    override var target: Any? = null
        get() = field ?: super.target

    var isDone = false
        private set

    interface RetryCallback {
        /**
         * @param isRetry If false, the task is finished instead of retried
         * @param isRestart passed on to the retried task
         */
        fun onRetry(isRetry: Boolean, isRestart: Boolean)
    }

    /**
     * Throws if the target is not a Task2.
     */
    open fun getTask(): Task2 {
        return target as Task2
    }

    val task: Task2
        @JvmName("taskValue") get() = getTask()

    /**
     * Called when dispatch ends; with child responses still pending, the callback is left for
     * completePendingResponse().
     */
    override fun doDispatchComplete() {
        val callback = completionCallback
        if (callback == null) {
            return
        }
        if (pendingAsyncResponseCount != 0) {
            // we still waiting for response from one or more pending Tasks(children)
            return
        }
        // complete
        callback!!.run()
    }

    /**
     * Called when a pending child response arrives; completes the event once none are left.
     */
    fun completePendingResponse() {
        // Each call must match one earlier increment; going below zero is reported, not thrown.
        pendingAsyncResponseCount--
        if (pendingAsyncResponseCount < 0) {
            CrashReporting.Companion.recordException(IllegalStateException("this.pendingAsyncResponseCount=$pendingAsyncResponseCount"))
        }
        // A response arriving before dispatch ends leaves completion to doDispatchComplete().
        if (!myIsDispatched) {
            // wait doDispatch() to be called
            return
        }
        // Only the last pending response runs the callback, e.g. count 2 needs two calls.
        if (pendingAsyncResponseCount == 0) {
            // complete
            val callback = completionCallback
            callback?.run()
        }
    }

    fun markDone() {
        isDone = true
    }

    companion object {

        private val START_TYPE = "start"
        @JvmStatic
        val startType get() = START_TYPE

        private val PROGRESS_TYPE = "progress"
        @JvmStatic
        val progressType get() = PROGRESS_TYPE

        private val ERROR_TYPE = "error"
        @JvmStatic
        val errorType get() = ERROR_TYPE

        private val FINISH_TYPE = "finish"
        @JvmStatic
        val finishType get() = FINISH_TYPE

        private val LABEL_CHANGE_TYPE = "labelChange"
        @JvmStatic
        val labelChangeType get() = LABEL_CHANGE_TYPE

    }
}
