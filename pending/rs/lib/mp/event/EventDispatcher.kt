package rs.lib.mp.event

/**
 * Signal whose listeners receive a data argument.
 * @param threadSafe set to true to check every access with the main thread's checker
 */
open class EventDispatcher constructor(threadSafe: Boolean = false) : SignalBase(threadSafe){

    /**
     * Wraps a lambda into an [ObjectEventListener].
     * @param f lambda that takes the data passed to [fire]
     */
    override fun createWrapper(f: Any): Any = toEventListener(f as (Any?)->Unit)

    override fun callListener(listener: Any, data: Any?) {
        (listener as ObjectEventListener).onEvent(data)
    }

    /**
     * Keep the same lambda instance, because unlisten finds the wrapper by that exact instance.
     */
    fun listen(f: (Any?)->Unit): ListenerHandle = subscribe(f)
    fun addListener(listener: ObjectEventListener) {
        checkThread()
        addListenerInternal(listener, false)
    }

    /**
     * Once-lambdas get no map entry, so hasListenerFor returns false for them and unlisten does
     * nothing.
     */
    fun listenOnce(f: (Any?)->Unit) {
        subscribeOnce(f)
    }

    fun addOnceListener(listener: ObjectEventListener) {
        checkThread()
        addListenerInternal(listener, true)
    }

    fun fire(data: Any?) {
        dispatch(data)
    }

    fun hasListenerFor(f: (Any?)->Unit): Boolean {
        if (listenerMap[f] == null) return false
        return true
    }

    /**
     * Lambdas passed to listen are stored as wrappers, so they are not found here.
     */
    fun containsListener(listener: ObjectEventListener): Boolean {
        return listeners.contains(listener)
    }

    fun unlisten(f: (Any?)->Unit) {
        unsubscribe(f)
    }

    fun removeListener(listener: ObjectEventListener) {
        remove(listener)
    }

}
