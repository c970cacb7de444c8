/*
 * Keeps one full wake lock for the app, counted by reference: each requestWakeLock raises the
 * counter, and only the first call creates and acquires the lock. Each releaseWakeLock lowers it,
 * and only the call that reaches zero releases the lock. Calls must be paired and made on the main
 * thread.
 */
package wakelock

import android.content.Context
import android.os.PowerManager
import app.util2.AppInitializer
import v4.AppContext
import v4.Logger

/**
 * Singleton that holds a reference-counted full wake lock.
 */
object FullWakeLockHolder {
    private var lockCount = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private val appContext = AppContext.instance.context

    val isHeld: Boolean get() = wakeLock != null

    /**
     * Returns true only when this call actually released the lock; a release at count zero logs
     * and returns false without going below zero.
     */
    fun releaseWakeLock(): Boolean {
        AppInitializer.assertMainThread()
        if (lockCount == 0) {
            Logger.info("FullWakeLockHolder", "releaseWakeLock. NOT held")
            return false
        }
        lockCount--
        if (lockCount > 0) {
            Logger.info("FullWakeLockHolder", "releaseWakeLock: still held. Counter=$lockCount")
            return false
        }

        Logger.info("FullWakeLockHolder", "releaseWakeLock: releasing")
        val lock = checkNotNull(wakeLock)
        lock.release()
        wakeLock = null
        return true
    }

    /**
     * Returns true only for the call that created the lock; a second request makes the counter 2
     * and returns false.
     */
    fun requestWakeLock(): Boolean {
        AppInitializer.assertMainThread()
        lockCount++
        if (lockCount > 1) {
            Logger.info("FullWakeLockHolder", "requestWakeLock: already held. Counter=$lockCount")
            return false
        }
        Logger.info("FullWakeLockHolder", "requestWakeLock: creating lock")
        val ctx = appContext
        val wl = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            ctx.packageName + ":FullWakeLockHolder"
        )
        wl.acquire()

        wakeLock = wl
        return true
    }
}
