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
    override fun createWrapper(f: Any): Any = f as? ObjectEventListener<*> ?: toEventListener(f as (Any?)->Unit)

    override fun callListener(listener: Any, data: Any?) {
        (listener as ObjectEventListener<Any?>).onEvent(data)
    }

    /**
     * Keep the same lambda instance, because unlisten finds the wrapper by that exact instance.
     */
    fun listen(f: (Any?)->Unit): ListenerHandle = subscribe(f)
    fun addListener(listener: ObjectEventListener<*>) {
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

    fun addOnceListener(listener: ObjectEventListener<*>) {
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
    fun containsListener(listener: ObjectEventListener<*>): Boolean {
        return listeners.contains(listener)
    }

    fun unlisten(f: (Any?)->Unit) {
        unsubscribe(f)
    }

    fun removeListener(listener: ObjectEventListener<*>) {
        remove(listener)
    }

    // The names callers use for the members above. A lambda's data is cast unchecked to its
    // parameter type.

    fun add(listener: ObjectEventListener<*>) = addListener(listener)

    fun <T> add(f: (T) -> Unit) {
        subscribe(f)
    }

    fun <T> addOnce(f: (T) -> Unit) {
        subscribeOnce(f)
    }

    fun <T> once(f: (T) -> Unit) = addOnce(f)

    fun addEventListener(listener: ObjectEventListener<*>) = addListener(listener)

    fun <T> addEventListener(f: (T) -> Unit) {
        subscribe(f)
    }

    fun on(listener: ObjectEventListener<*>) = addListener(listener)

    fun <T> on(f: (T) -> Unit) {
        subscribe(f)
    }

    operator fun plusAssign(listener: ObjectEventListener<*>) = addListener(listener)

    fun removeEventListener(listener: Any) = remove(listener)

    fun off(listener: Any) = remove(listener)

    operator fun minusAssign(listener: Any) = remove(listener)

    /** True when [listener], or the lambda it was subscribed as, is among the listeners. */
    fun has(listener: Any): Boolean = listenerMap[listener] != null || listeners.contains(listener)

    fun removeAll() = clear()

    fun dispatchEvent(data: Any?) = dispatch(data)
}
