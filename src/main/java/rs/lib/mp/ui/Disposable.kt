package rs.lib.mp.ui

/**
 * Something that holds listeners or work to let go of: dispose() runs onDispose once, later
 * calls do nothing.
 */
abstract class Disposable {
    var isDisposed = false
        private set

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    protected open fun onDispose() {
    }
}
