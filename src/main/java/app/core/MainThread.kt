package app.core

import rs.lib.mp.thread.ThreadController

/**
 * The main thread's controller, the current thread's controller and id, and the time in ms.
 */
object MainThread {
    /** Fails unless called on the main thread. */
    @JvmStatic
    fun check() {
        Clock.mainThreadInstance().assertThread()
    }

    @JvmStatic
    fun controller(): ThreadController = Clock.mainThreadInstance()

    @JvmStatic
    fun getController(): ThreadController = Clock.mainThreadInstance()

    /** Null when the current thread has no controller. */
    @JvmStatic
    fun currentController(): ThreadController? = Clock.currentThreadController()

    @JvmStatic
    fun currentThreadController(): ThreadController? = Clock.currentThreadController()

    @JvmStatic
    fun currentThreadId(): Long = Clock.threadId()

    @JvmStatic
    fun currentTimeMillis(): Long = Clock.currentTimeMs()
}
