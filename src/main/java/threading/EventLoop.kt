package threading

import app.util2.AppInitializer

/**
 * The app's event loop runs on the main thread: the repositories state here which side of it a
 * step belongs to. A step on the wrong thread is logged with its stack, not thrown.
 */
object EventLoop {
    /** The caller must be on the event loop (main) thread. */
    @JvmStatic
    fun assertThread() = AppInitializer.assertMainThread()

    /** The caller must be off the event loop, on a worker thread. */
    @JvmStatic
    fun assertWorkerThread() = AppInitializer.assertWorkerThread()
}

/** The caller must be on the UI thread, where the event loop runs. */
fun checkUiThread() = EventLoop.assertThread()

/** The caller must be on the main thread, the first one the app starts on. */
fun requireAlpha() = EventLoop.assertThread()

/** The caller must be on a worker thread. */
fun requireWorkerThread() = EventLoop.assertWorkerThread()
