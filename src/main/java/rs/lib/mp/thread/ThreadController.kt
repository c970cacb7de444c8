package rs.lib.mp.thread

import app.core.Action
import app.time.Calendar
import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.event.EventDispatcher

/**
 * One thread's access point: runs code on that thread (now, later or after a delay), checks that
 * the caller is on it, and holds the [Deferrer] that runs the thread's deferred invalidations.
 * Registered per thread in [ThreadControllerRegistry].
 */
interface ThreadController {
    val deferrer: Deferrer

    /** Scope whose coroutines run on the main thread. */
    val mainDispatcher: CoroutineScope

    /** Scope whose coroutines run off the main thread. */
    val backgroundDispatcher: CoroutineScope

    /** Throws when the calling thread is not this controller's thread. */
    fun assertThread()

    fun isThread(): Boolean

    fun setDisposed(v: Boolean)

    fun isDisposed(): Boolean

    /** Fired by controllers that run their own loop, on each pass; null where the platform loops. */
    fun getEventDispatcher(): EventDispatcher?

    fun dispose()

    /** Runs what is due now, for controllers that queue their work. */
    fun flush()

    /** Runs [lambda] at once when called on this thread, else posts it there. */
    fun invokeOnThread(lambda: () -> Unit)

    /** Cancels a delayed run of [lambda] that has not happened yet. */
    fun removeLambda(lambda: () -> Unit)

    /** Runs [lambda] later on this thread. */
    fun postLambda(lambda: () -> Unit)

    /** Runs [lambda] on this thread after [delay] ms. */
    fun postDelayedLambda(lambda: () -> Unit, delay: Long)

    /** The calendar bound to this thread, if it keeps one. */
    fun getCalendar(): Calendar? = null

    // The forms below are the other names callers use for the members above.

    fun post(action: () -> Unit) = postLambda(action)

    fun addTask(task: () -> Unit) = postLambda(task)

    fun postDelayed(lambda: () -> Unit, delay: Long) = postDelayedLambda(lambda, delay)

    fun checkThread() = assertThread()

    /** Runs [lambda] once this thread is up: at once when called on it, else posted there. */
    fun onReady(lambda: () -> Unit) = invokeOnThread(lambda)

    fun check() = assertThread()

    fun removeCallback(lambda: () -> Unit) = removeLambda(lambda)

    fun isCurrentThread(): Boolean = isThread()

    fun submit(lambda: () -> Unit) = postLambda(lambda)

    fun runThreadSafe(lambda: () -> Unit) = invokeOnThread(lambda)

    fun execute(lambda: () -> Unit) = invokeOnThread(lambda)

    fun runLater(lambda: () -> Unit) = postLambda(lambda)

    fun postCall(lambda: () -> Unit) = postLambda(lambda)

    fun invokeLater(lambda: () -> Unit) = postLambda(lambda)

    fun postAction(action: Action) = postLambda { action.run() }

    fun enqueue(lambda: () -> Unit) = postLambda(lambda)

    fun enqueue(action: Action) = postLambda { action.run() }

    fun schedule(lambda: () -> Unit) = postLambda(lambda)

    fun postToThread(lambda: () -> Unit) = postLambda(lambda)

    /** Runs [lambda] on this thread in the deferrer's next pass, after the work already posted. */
    fun postDeferred(lambda: () -> Unit) = postLambda { deferrer.enqueue(lambda, "postDeferred") }

    /** True while deferred work waits or runs on this thread. */
    fun isBusy(): Boolean = deferrer.isBusy

    /**
     * Checks that the caller runs on this thread: its callers (a task's start and cancel, a moment
     * model's invalidation, a landscape's pause) go on to touch this thread's state. It drops no
     * deferred call, since the deferred work of the whole thread is not theirs to drop.
     */
    fun clear() = assertThread()
}
