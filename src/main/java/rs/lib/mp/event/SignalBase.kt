/*
 * Keeps an ordered listener list for signal subclasses, which supply createWrapper to turn a
 * lambda into a listener object and callListener to invoke a listener with the dispatched data.
 * subscribe records each lambda's wrapper in listenerMap, so unsubscribe and remove can find the
 * wrapper from the lambda. While dispatch runs, removals are queued in pendingRemovals and applied
 * after the loop, and a once-listener is queued there after its first call.
 */
package rs.lib.mp.event

import app.core.Clock
import app.core.Log2

/**
 * Base class for signals. Listeners removed while a dispatch is running are only taken out
 * once the dispatch has finished.
 *
 * @param threadSafe set to true to check every access with the main thread's checker
 */
abstract class SignalBase(private val threadSafe: Boolean = false) {
    protected val listeners by lazy { ArrayList<Any>() }
    protected val listenerMap by lazy { mutableMapOf<Any, Any>() }
    private var onceListeners: MutableSet<Any>? = null
    private var pendingRemovals: MutableSet<Any>? = null
    private var dispatching = false
    private var observer: EventDispatcher2? = null
    val hasListeners: Boolean
        get() = (onceListeners != null && onceListeners?.isNotEmpty() == true) || !listeners.isEmpty()

    fun subscribe(f: Any): ListenerHandle {
        checkThread()
        val wrapper = createWrapper(f)
        listenerMap[f] = wrapper
        addListenerInternal(wrapper, false)
        return ListenerHandle(this, wrapper)
    }

    protected fun subscribeOnce(f: Any) {
        checkThread()
        val wrapper = createWrapper(f)
        addListenerInternal(wrapper, true)
    }

    fun unsubscribe(f: Any) {
        checkThread()
        val wrapper = listenerMap.remove(f)
        if (wrapper != null) {
            remove(wrapper)
        }
    }

    abstract fun createWrapper(f: Any): Any

    abstract fun callListener(listener: Any, data: Any?)

    /**
     * Does nothing unless threadSafe is set; otherwise Clock.mainThread() must be non-null, or
     * checkNotNull throws IllegalStateException.
     */
    protected fun checkThread() {
        if (!threadSafe) return
        checkNotNull(Clock.mainThread()).assertThread()
    }

    fun dispatch(data: Any?) {
        checkThread()
        dispatching = true
        // The size is read once, so listeners appended during this dispatch first run on the next
        // one; because removals are deferred, the indexes stay valid.
        val length = listeners.size
        for (i in 0..<length) {
            val listener = listeners[i]
            if (pendingRemovals?.contains(listener) == true) continue
            callListener(listener, data)
            // Example: with listeners [A, B] and B added as a once-listener, both run, B moves
            // from onceListeners to pendingRemovals, and the list is [A] after the loop.
            if (onceListeners != null) {
                if (onceListeners!!.remove(listener)) {
                    if (pendingRemovals == null) {
                        pendingRemovals = HashSet()
                    }
                    pendingRemovals!!.add(listener)
                }
                observer?.fire()
            }
        }
        // The event is told that dispatch has finished only after every listener has run, and
        // before the pending removals are applied.
        if (data is Event) {
            data.dispatchComplete()
        }
        dispatching = false
        if (pendingRemovals != null && pendingRemovals!!.size != 0) {
            var j = 0
            val n = pendingRemovals!!.size
            while (j < n) {
                val listener = pendingRemovals!!.elementAt(j)
                listeners.remove(listener)
                j++
            }
            pendingRemovals!!.clear()
        }
        observer?.fire()
    }

    protected fun addListenerInternal(listener: Any, once: Boolean) {
        if (once) {
            if (onceListeners == null) {
                onceListeners = HashSet()
            }
            onceListeners!!.add(listener)
            observer?.fire()
        }
        // Re-adding a listener that is still in the list only cancels its pending removal; any
        // other duplicate is logged and not added a second time.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            observer?.fire()
        } else {
            if (pendingRemovals != null && pendingRemovals!!.contains(listener)) {
                pendingRemovals!!.remove(listener)
            } else {
                Log2.logSevere("MpSignal.add(), listener is already added")
            }
        }
    }

    fun remove(f: Any) {
        checkThread()
        // A lambda given to subscribe is found by its wrapper.
        val listener = listenerMap.remove(f) ?: f
        // During a dispatch the listener stays in the list, and the loop skips it from that point
        // on.
        if (dispatching) {
            if (pendingRemovals == null) {
                pendingRemovals = HashSet()
            }
            pendingRemovals!!.add(listener)
        } else {
            listeners.remove(listener)
            observer?.fire()
        }
    }

    fun clear() {
        checkThread()
        listeners.clear()
        onceListeners?.clear()
        observer?.fire()
    }
}
