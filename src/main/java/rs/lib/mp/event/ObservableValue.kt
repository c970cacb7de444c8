package rs.lib.mp.event

class ObservableValue<T>(value: T) : EventDispatcher() {
    var value = value
        set(value){
            // Assigning an equal value fires nothing; call fireValueChanged to force a
            // notification.
            if (field == value) return
            field = value
            fireValueChanged()
        }

    fun fireValueChanged() {
        fire(value)
    }

}
