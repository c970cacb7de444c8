/*
 * Gives Android thread controllers a bound thread and its checks: the controller belongs to
 * whichever thread constructs it, isThread compares the calling thread with it, and assertThread
 * turns a mismatch into a logged, crash-reported IllegalThreadStateException. The dispatchers are
 * created from Clock on first access.
 */
package rs.lib.mp.thread

import app.core.Clock
import app.core.Log2
import app.telemetry.CrashReporting
import kotlinx.coroutines.CoroutineScope

/**
 * Common Android thread controller implementation.
 */
abstract class AbstractAndroidThreadController : ThreadController {
    private val thread = Thread.currentThread()
    private var disposed: Boolean = false
    override val mainDispatcher: CoroutineScope by lazy { Clock.mainDispatcher() }
    override val backgroundDispatcher: CoroutineScope by lazy { Clock.backgroundDispatcher() }

    override fun assertThread() {
        if (!isThread()) {
            Log2.error("Unexpected thread")
            val cr = CrashReporting
            cr.setStringKey("thread", thread.toString())
            cr.setStringKey("currentThread", Thread.currentThread().toString())
            // Reads the main controller's thread by casting that controller to this class.
            val mainThread = (Clock.mainThreadController() as AbstractAndroidThreadController).thread
            cr.setStringKey("mainThread", mainThread.toString())
            throw IllegalThreadStateException("Unexpected thread")
        }
    }

    @Synchronized
    override fun setDisposed(v: Boolean) {
        disposed = true
    }

    /**
     * Once disposed, every thread counts as this controller's thread, so assertThread stops
     * throwing.
     */
    override fun isThread(): Boolean = disposed || thread == Thread.currentThread()

    @Synchronized
    override fun isDisposed(): Boolean = disposed

    fun getThread(): Thread = thread

    override fun toString(): String = "thread=$thread, this=${super.toString()}"
}
