package rs.lib.mp.event

/**
 * Holds one value of a screen's state and tells its observers each time a value is set, equal or
 * not. An observer added later hears only the values set after it.
 */
class StateHolder<T>(initial: T) {
    private val observers = ArrayList<(T) -> Unit>()

    var value: T = initial
        set(value) {
            field = value
            // A copy, so an observer may remove itself while being told.
            for (observer in ArrayList(observers)) observer(value)
        }

    fun observe(observer: (T) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }

    /** Drops every observer; the value stays. */
    fun release() {
        observers.clear()
    }
}
