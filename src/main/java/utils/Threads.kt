package utils

import app.core.Clock
import kotlinx.coroutines.CoroutineScope

/**
 * Thread checks and the scope that background work runs in.
 */
object Threads {
    /** The scope that tasks run their background coroutines in. */
    @JvmStatic
    val background: CoroutineScope
        get() = Clock.getDispatcher()

    /** Fails unless called on the main thread. */
    @JvmStatic
    fun checkMainThread() {
        Clock.mainThreadInstance().assertThread()
    }
}
