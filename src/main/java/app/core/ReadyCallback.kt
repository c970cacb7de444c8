package app.core

/**
 * Called once something that was being waited for is ready.
 */
fun interface ReadyCallback {
    fun run()
}
