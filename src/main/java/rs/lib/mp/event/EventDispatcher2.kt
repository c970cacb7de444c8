/*
 * Notifies listeners that take no data. createWrapper wraps each lambda as an EventListener, and
 * fire runs the base dispatch with Unit, which callListener ignores. Lambdas given to listen are
 * recorded in the base listenerMap, so unlisten can find their wrappers. Lambdas given to
 * listenOnce are not recorded there, so they leave only after they have run once.
 */
package rs.lib.mp.event

/**
 * Class for events with no data (pure notification)
 */
open class EventDispatcher2 constructor() : SignalBase() {

    /**
     * Each call builds a new wrapper object, so subscribing the same lambda twice adds two
     * separate listeners.
     */
    override fun createWrapper(f: Any): Any = object : EventListener{
        override fun onEvent() {
            (f as ()->Unit)()
        }
    }

    override fun callListener(listener: Any, data: Any?) {
        (listener as EventListener).onEvent()
    }

    fun listen(f: ()->Unit): ListenerHandle {
        return subscribe(f)
    }

    fun addListener(listener: EventListener) {
        checkThread()
        addListenerInternal(listener, false)
    }

    fun listenOnce(f: ()->Unit) {
        subscribeOnce(f)
    }

    fun addOnceListener(listener: EventListener) {
        checkThread()
        addListenerInternal(listener, true)
    }

    fun fire() {
        dispatch(Unit)
    }

    fun dispatch() = fire()

    fun hasListenerFor(f: ()->Unit): Boolean {
        if (listenerMap[f] == null) return false
        return true
    }

    fun unlisten(f: ()->Unit) {
        unsubscribe(f)
    }

    fun removeListener(listener: EventListener) {
        remove(listener)
    }

    fun removeAll() = clear()

    fun add(f: ()->Unit): ListenerHandle = listen(f)

}
