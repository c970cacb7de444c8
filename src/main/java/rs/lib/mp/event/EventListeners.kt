package rs.lib.mp.event

/**
 * Converts a lambda function (T)->Unit to an Object Event Listener
 */
fun <T> toEventListener(lambda: (T)->Unit): ObjectEventListener{
    return object : ObjectEventListener {
        override fun onEvent(data: Any?) {
            // The cast is unchecked, so a wrong data type is not caught here.
            lambda(data as T)
        }
    }
}
