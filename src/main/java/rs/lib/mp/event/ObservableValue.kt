package rs.lib.mp.event

class ObservableValue<T>(value: T) : EventDispatcher() {
    var value: T = value
        set(value){
            // Assigning an equal value fires nothing; call fireValueChanged to force a
            // notification.
            if (field == value) return
            field = value
            fireValueChanged()
        }

    fun update(value: T) {
        this.value = value
    }

    /** Listens to the value: [f] gets each new value. */
    fun observe(f: (T) -> Unit) {
        add(f)
    }
    fun set(value: T) = update(value)

    /** Stops [f], given to [observe] before, from hearing the value; whether it does, [hasObserver]. */
    fun removeObserver(f: (T) -> Unit) = remove(f)
    fun hasObserver(f: (T) -> Unit): Boolean = has(f)

    fun fireValueChanged() {
        fire(value)
    }

    /** Drops every listener; the value stays readable. */
    fun dispose() {
        clear()
    }

}
