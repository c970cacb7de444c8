/*
 * Batches deferred functions on one controller's thread and runs them together later. enqueue adds
 * an item and posts a single apply. apply drains the queue in steps, and work enqueued during a
 * step lands in a fresh queue for the next step. remove cancels a function whether it is still
 * queued or already taken for the running step.
 */
package rs.lib.mp.thread

import app.core.Log2
import app.telemetry.CrashReporting

class Deferrer(private var threadController: ThreadController) {
    private var queue: MutableList<DeferredItem> = mutableListOf()
    private var pendingQueue: MutableList<DeferredItem> = mutableListOf()

    /**
     * Swapping in a new list before running means functions enqueued by this step wait for the
     * next one; pendingQueue exposes the running list so remove can flag items in it.
     */
    private fun runQueueStep() {
        val oldQueue = queue
        queue = mutableListOf<DeferredItem>()
        pendingQueue = oldQueue
        oldQueue.forEach {
            if (it.isCancelled) return@forEach
            it.function()
        }
        pendingQueue = mutableListOf()
    }

    private fun apply() {
        isApplying = true
        // Counts steps. The loop stops after 121 steps even if work remains, then one more step is
        // forced and the overrun is reported.
        var pitch = 0
        while(queue.size != 0) {
            pitch++
            runQueueStep()
            if (pitch > 120) break
        }
        isApplying = false
        if (queue.size != 0) {
            CrashReporting.recordException(IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=${queue.size}"))
            runQueueStep()
            Log2.info("after fix, myQueue.length=" + queue.size)
        }
        if (pitch > 120) {
            CrashReporting.recordException(IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=$pitch"))
        }
        else if (pitch > 5) {
            CrashReporting.recordException(IllegalStateException("Deferrer.apply(), many steps, be careful, n=$pitch"))
        }
    }

    private val applyAction = {
        isScheduled = false;
        apply()
    }


    private var isApplying: Boolean = false
    private var isScheduled: Boolean = false

    /** True while an apply is posted or running. */
    val isBusy: Boolean
        get() = isScheduled || isApplying
    private var isDisposed: Boolean = false

    companion object {
    }

    fun enqueue(f: () -> Unit, name: String) {
        threadController.assertThread()
        val df = DeferredItem(f, name);
        queue.add(df)
        // While applying, the running loop picks up the new item, so no extra post is needed.
        if (!isScheduled && !isApplying) {
            isScheduled = true
            threadController.postLambda(applyAction)
        }
    }

    fun scheduleApply() {
        threadController.invokeOnThread(applyAction)
    }

    fun remove(f: () -> Unit) {
        threadController.assertThread()
        if (isDisposed) return
        for (item in pendingQueue) {
            // Matching is by reference, so only the same lambda instance is cancelled.
            if (f === item.function) {
                item.isCancelled = true
                break
            }
        }
        var index = -1
        val q = queue
        for (i in q.indices) {
            if (f === q[i].function) {
                index = i
                break
            }
        }
        if (index == -1) return
        q.removeAt(index)
    }
    fun clear() {
        isDisposed = true
        queue.clear()
    }

    /** Runs the queued deferred work now, on the calling thread. */
    fun flush() = apply()

    fun postToThread(lambda: () -> Unit) {
        threadController.postLambda (lambda)
    }
}
