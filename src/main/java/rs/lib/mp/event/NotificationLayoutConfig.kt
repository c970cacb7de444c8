package rs.lib.mp.event

/**
 * A value that tells its listeners when it changes. A value changed in place (a list that gets
 * new items) is announced with [notifyChanged].
 */
class NotificationLayoutConfig<T>(initialValue: T) {
    private val listeners = ArrayList<(T) -> Unit>()

    var value: T = initialValue
        set(v) {
            if (field == v) return
            field = v
            notifyChanged()
        }

    fun apply(v: T) {
        value = v
    }

    fun addListener(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun notifyChanged() {
        val v = value
        for (l in listeners.toList()) l(v)
    }
}
