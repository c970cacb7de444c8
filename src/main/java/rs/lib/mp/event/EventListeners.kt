package rs.lib.mp.event

/**
 * Converts a lambda function (T)->Unit to an Object Event Listener
 */
fun <T> toEventListener(lambda: (T)->Unit): ObjectEventListener<T>{
    return object : ObjectEventListener<T> {
        override fun onEvent(data: T) {
            // The cast is unchecked, so a wrong data type is not caught here.
            lambda(data)
        }
    }
}

/** The lambda as a listener: the other name callers use for [toEventListener]. */
fun <T> createListener(lambda: (T) -> Unit): ObjectEventListener<T> = toEventListener(lambda)

/** A listener that runs the lambda on each event without reading it, for `createListener { ... }`. */
fun createListener(lambda: () -> Unit): ObjectEventListener<Any?> = toEventListener<Any?> { lambda() }

/** The lambda as a listener, for callers that write `{ e: Event -> ... }.toEventListener()`. */
@JvmName("asEventListener")
fun <T> ((T) -> Unit).toEventListener(): ObjectEventListener<T> = toEventListener(this)

/** The forms in which callers make a listener of a lambda. */
object EventListeners {
    @JvmStatic
    fun <T> create(lambda: (T) -> Unit): ObjectEventListener<T> = toEventListener(lambda)

    @JvmStatic
    fun <T> of(lambda: (T) -> Unit): ObjectEventListener<T> = toEventListener(lambda)
}

object EventListenerFactory {
    @JvmStatic
    fun <T> create(listener: (T) -> Unit): ObjectEventListener<T> = toEventListener(listener)
}

object EventFactory {
    @JvmStatic
    fun <T> create(listener: (T) -> Unit): ObjectEventListener<T> = toEventListener(listener)
}
