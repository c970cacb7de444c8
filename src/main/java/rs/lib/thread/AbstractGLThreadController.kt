package rs.lib.thread

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.AbstractAndroidThreadController
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllerRegistry

/**
 * Thread controller of a GL renderer's thread. It is made on that thread (the renderer builds it
 * in onSurfaceCreated), so the thread it checks against is the GL thread, and it stays registered
 * as that thread's controller until disposed. Work is handed to the thread through [queue]; a
 * delayed post waits on the main looper and is then queued, and lambdas still waiting there can be
 * removed until they are queued.
 */
abstract class AbstractGLThreadController : AbstractAndroidThreadController() {
    override val deferrer: Deferrer = Deferrer(this)

    private val delayHandler = Handler(Looper.getMainLooper())

    /** Delayed lambdas not queued yet, by identity, so posting one again replaces its wait. */
    private val pendingDelayed = HashMap<() -> Unit, Runnable>()

    init {
        // Display objects made on the GL thread find their thread controller through the registry.
        ThreadControllerRegistry.registerController(this, getThread())
    }

    /** Hands [runnable] to the GL thread; it runs there at the next chance. */
    protected abstract fun queue(runnable: Runnable)

    override fun getEventDispatcher(): EventDispatcher? = null

    override fun flush() {
    }

    override fun invokeOnThread(lambda: () -> Unit) {
        // The GL thread itself, not isThread(): once disposed, that counts every thread as the owner.
        if (getThread() === Thread.currentThread()) lambda() else postLambda(lambda)
    }

    override fun postLambda(lambda: () -> Unit) {
        // After disposal the GL thread is gone, so nothing more is handed to it.
        if (isDisposed()) return
        queue(Runnable { if (!isDisposed()) lambda() })
    }

    @Synchronized
    override fun postDelayedLambda(lambda: () -> Unit, delay: Long) {
        pendingDelayed.remove(lambda)?.let { delayHandler.removeCallbacks(it) }
        val r = Runnable {
            synchronized(this) { pendingDelayed.remove(lambda) }
            postLambda(lambda)
        }
        pendingDelayed[lambda] = r
        delayHandler.postDelayed(r, delay)
    }

    @Synchronized
    override fun removeLambda(lambda: () -> Unit) {
        pendingDelayed.remove(lambda)?.let { delayHandler.removeCallbacks(it) }
    }

    /** Drops every delayed lambda that has not been queued yet. */
    @Synchronized
    fun cancelAll() {
        for (r in pendingDelayed.values) delayHandler.removeCallbacks(r)
        pendingDelayed.clear()
    }

    override fun dispose() {
        dispose(false)
    }

    /**
     * Marks the controller disposed and drops the delayed work. With [immediately] false, work
     * already queued on the GL thread still sees the flag and is skipped there.
     */
    fun dispose(immediately: Boolean) {
        setDisposed(true)
        cancelAll()
        if (ThreadControllerRegistry.getControllerFor(getThread()) === this) {
            ThreadControllerRegistry.unregisterController(getThread())
        }
        if (immediately) deferrer.clear()
    }
}
