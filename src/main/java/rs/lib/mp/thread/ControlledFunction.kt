package rs.lib.mp.thread

import app.core.Clock

/**
 * Calling the function on thread respecting dependency system.
 * The function that wants to be called as part of dependency system usually has fliips like validate/invalidate, createStyle/invalidateStyle.
 * This class takes responsitility of dependency system when called outside of dependency system loop.
 */
class ControlledFunction(private var function: () -> Unit, private val name: String, controller: ThreadController?) {
    /**
     * Falls back to the current thread's controller, then the main one, when none is given.
     */
    private var controller: ThreadController = controller ?: Clock.currentThreadController() ?: Clock.mainThreadController()
    private var valid: Boolean = true
    private var deferrer: Deferrer = this.controller.deferrer

    /**
     * Marks valid before calling, so an invalidate raised inside function() queues a fresh run.
     */
    private val wrapper = {
        valid = true
        isRunning = true
        try {
            function()
        } finally {
            isRunning = false
        }
    }
    private var isRunning = false

    constructor(validate: () -> Unit, name: String) : this(validate, name, null)

    fun isValid() = valid

    fun callAsync() {
        controller.invokeOnThread {
            // Nothing to do when already valid; otherwise the queued deferred call is cancelled
            // and the function runs now.
            if (isValid()) return@invokeOnThread
            schedule()
            wrapper()
        }
    }

    fun schedule() {
        controller.invokeOnThread {
            if (isValid()) return@invokeOnThread
            valid = true
            // Drops the queued wrapper so the deferrer does not call it a second time.
            deferrer.remove(wrapper)
        }
    }

    /**
     * Runs the function now, on the calling thread, valid or not (the function checks what it has
     * pending); a queued deferred run is dropped.
     */
    fun call() {
        deferrer.remove(wrapper)
        wrapper()
    }

    /**
     * Fails when called from inside the function's own run.
     */
    fun assertIdle() {
        check(!isRunning) { "$name is running" }
    }

    fun dispose() {
    }

    fun invalidate() {
        controller.invokeOnThread {
            if (!isValid()) return@invokeOnThread
            valid = false
            // After disposal the state still turns invalid, but nothing is queued.
            if (controller.isDisposed()) {
                return@invokeOnThread
            }
            deferrer.enqueue(wrapper, name)
        }
    }
}
