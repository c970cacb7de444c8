/*
 * Runs and schedules work on the thread of an Android Handler. Immediate posts go straight to the
 * handler. Delayed posts are tracked in a map from lambda to Runnable, so posting the same lambda
 * again replaces its pending run and removeLambda can cancel it. invokeOnThread runs the lambda
 * inline when the caller is already on this controller's thread.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import java.util.HashMap

/**
 * Android implementation of the [ThreadController] backed by an Android [Handler].
 */
class AndroidThreadController(private val handler: Handler) : AbstractAndroidThreadController() {
    override val deferrer: Deferrer = Deferrer(this)
    /**
     * Keyed by the lambda instance; an entry lives from scheduling until its Runnable runs, is
     * replaced or is removed.
     */
    private val pendingRunnables = HashMap<() -> Unit, Runnable>()

    override fun getEventDispatcher(): EventDispatcher? = null

    override fun dispose() {
        // Unregisters the thread of the looper this controller's handler is bound to.
        val thread = handler.looper.thread
        ThreadControllerRegistry.unregisterController(thread)
    }

    override fun flush() {
        // no-op on Android
    }

    override fun invokeOnThread(lambda: () -> Unit) {
        if (isThread()) {
            lambda()
        } else {
            handler.post { lambda() }
        }
    }

    override fun removeLambda(lambda: () -> Unit) {
        Clock.mainThreadController().assertThread()
        val runnable = pendingRunnables.remove(lambda) ?: return
        handler.removeCallbacks(runnable)
    }

    override fun postLambda(lambda: () -> Unit) {
        handler.post { lambda() }
    }

    fun postRunnable(runnable: Runnable) {
        handler.post { runnable.run() }
    }

    override fun postDelayedLambda(lambda: () -> Unit, delay: Long) {
        val stackTrace = Log2.stackTrace()
        // Runs either on the main controller's thread or posted to the handler. For example,
        // posting the same f twice with 100 ms drops the first Runnable, so f runs once, 100 ms
        // after the second scheduling.
        val scheduleAction: () -> Boolean = {
            val current = pendingRunnables.remove(lambda)
            if (current != null) {
                Log2.info("same lambda, removed current runnable\nstack trace...\n" + stackTrace)
                handler.removeCallbacks(current)
            }
            val next: Runnable = Runnable {
                pendingRunnables.remove(lambda)
                lambda()
            }
            pendingRunnables[lambda] = next
            handler.postDelayed(next, delay)
        }
        if (Clock.mainThreadController().isThread()) {
            scheduleAction()
        } else {
            Log2.info("postDelayed(), lambda=" + lambda.hashCode())
            handler.post { scheduleAction() }
        }
    }
}
