package app.core

/**
 * A piece of work with no arguments and no result, posted to a thread or run as a callback.
 */
fun interface Action {
    fun run()
}
