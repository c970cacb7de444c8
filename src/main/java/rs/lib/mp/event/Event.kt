package rs.lib.mp.event

open class Event(type: String? = null) {
    companion object {
        val ADDED = "added"
        val CHANGE = "change"
        val RENDER = "render"
        val RESIZE = "resize"
    }

    protected var myIsDispatched = false
    @JvmField
    var consumed = false

    /**
     * Called by SignalBase.dispatch after all listeners have run, when the dispatched data is an
     * Event.
     */
    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {
    }

    open var target: Any? = null
    var type: String? = type
        protected set
}
