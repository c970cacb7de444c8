package rs.lib.mp.event

open class Event(type: String? = null) {
    companion object {
        val ADDED = "added"
        val CHANGE = "change"
        val RENDER = "render"
        val RESIZE = "resize"

        /** The type of an event that tells of a change. */
        @JvmStatic
        fun changeType(): String = CHANGE

        /** The type of an event that its dispatcher sends for one purpose only: a change. */
        @JvmStatic
        fun defaultType(): String = CHANGE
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
