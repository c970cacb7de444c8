package rs.lib.mp.event

/**
 * A state with a signal: [setState] stores a new state and, when it differs from the one held,
 * calls every listener with it; [get] reads the state at any time.
 */
class StateSignal(initialState: Any?) {
    private var state: Any? = initialState
    private val listeners = ArrayList<(Any?) -> Unit>()

    fun get(): Any? = state

    fun setState(value: Any?) {
        if (state == value) return
        state = value
        for (listener in ArrayList(listeners)) listener(value)
    }

    fun add(listener: (Any?) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (Any?) -> Unit) {
        listeners.remove(listener)
    }

    fun dispose() {
        listeners.clear()
    }
}
