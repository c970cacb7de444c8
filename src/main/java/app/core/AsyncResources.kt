package app.core

/**
 * Something that becomes ready later (the host's start-up, a loading task): callers ask whether it
 * is ready and, if not, wait for it with a callback.
 */
abstract class AsyncResources {
    abstract fun isReady(): Boolean

    /**
     * Calls onReady once ready: at once when it already is, else later.
     */
    abstract fun whenReady(onReady: ReadyCallback)

    /**
     * Calls onReady once ready, from any thread: the wait starts on the main thread (where the
     * host's load must start), and onReady runs there.
     */
    fun runWhenReady(onReady: ReadyCallback) {
        Clock.mainThreadInstance().invokeOnThread { whenReady(onReady) }
    }
}
