package app.util2

import android.os.Looper
import android.util.Log
import java.util.UUID

/**
 * The app's one-time initialisation, and the thread checks and log flushing that its callers do
 * around it. A failed thread check is logged with the caller's stack, not thrown.
 */
object AppInitializer {
    private const val TAG = "AppInitializer"

    @Volatile
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize() {
        initialized = true
    }

    @JvmStatic
    fun ensureInitialized() {
        if (!initialized) initialize()
    }

    @JvmStatic
    fun ensureLoaded() = ensureInitialized()

    @JvmStatic
    fun requireInitialized() {
        if (!initialized) {
            Log.w(TAG, "not initialized yet, initializing now")
            initialize()
        }
    }

    /** Pushes buffered log output out. */
    @JvmStatic
    fun flushLogs() {
        System.out.flush()
        System.err.flush()
    }

    private val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun assertMainThread() {
        if (!isMainThread) Log.e(TAG, "not on the main thread", IllegalStateException(Thread.currentThread().name))
    }

    @JvmStatic
    fun checkThread() = assertMainThread()

    @JvmStatic
    fun assertWorkerThread() {
        if (isMainThread) Log.e(TAG, "on the main thread", IllegalStateException(Thread.currentThread().name))
    }

    /** A value that differs on every call. */
    @JvmStatic
    fun createUniqueId(): String = UUID.randomUUID().toString()
}
