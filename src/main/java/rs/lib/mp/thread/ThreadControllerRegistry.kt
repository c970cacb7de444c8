/*
 * Maps thread ids to their controllers under a single lock, so any thread can register, look up or
 * unregister one; a later registration for the same thread replaces the earlier one.
 */
package rs.lib.mp.thread

object ThreadControllerRegistry {
    private val controllers = hashMapOf<Long, ThreadController>()
    private val lock = Any()
    /**
     * Reading it before assignment throws.
     */
    lateinit var mainThreadController: ThreadController

    @JvmStatic
    fun getCurrentDeferrer(): Deferrer {
        // Throws IllegalStateException when the current thread has no registered controller.
        return checkNotNull(getCurrentController()).deferrer
    }

    @JvmStatic
    fun getCurrentController(): ThreadController? {
        val current = Thread.currentThread()
        return getControllerFor(current)
    }

    fun getControllerById(id: Long): ThreadController? {
        return synchronized(lock) { controllers[id] }
    }

    fun getControllerFor(thread: Thread): ThreadController? {
        return getControllerById(thread.id)
    }

    @JvmStatic
    fun registerController(controller: ThreadController, thread: Thread) {
        synchronized(lock) {
            controllers[thread.id] = controller
        }
    }

    fun requireCurrentController(): ThreadController {
        return checkNotNull(getCurrentController())
    }

    @JvmStatic
    fun unregisterController(thread: Thread) {
        synchronized(lock) {
            controllers.remove(thread.id)
        }
    }
}
