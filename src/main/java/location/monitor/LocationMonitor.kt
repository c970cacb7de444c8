/*
 * Base for location sources: subclasses supply tasks and react to activation, accuracy changes and
 * start or stop, while this class keeps state and publishes fixes. Fixes reach fixEvents through
 * updateFix, called by subclasses or by the finish callback of tasks from createTask. High
 * accuracy is reference-counted, so subclasses hear only when the count moves between zero and
 * nonzero. startMonitoring and stopMonitoring must alternate; repeating either throws
 * IllegalStateException.
 */
package location.monitor

import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

abstract class LocationMonitor {
    /**
     * Outstanding requestHighAccuracy calls not yet released; never negative, since release throws
     * at zero.
     */
    private var highAccuracyCount = 0
    private var isActivated = false
    val fixEvents = EventDispatcher()
    val errorEvents = EventDispatcher()
    val permissionEvents = EventDispatcher2()
    var lastFix: LocationFix? = null
        private set
    var isEnabled = false
    var isMonitoring = false
        private set

    /**
     * The subclass hook runs first; if monitoring was on, it is then stopped, so monitoring is off
     * when this returns.
     */
    fun activate() {
        isActivated = true
        onActivate()
        if (isMonitoring) {
            stopMonitoring()
        }
    }

    protected fun hasHighAccuracyRequests(): Boolean = highAccuracyCount > 0

    fun createTask(): LocationTask {
        val result = newTask()
        // Replaces any finish callback newTask set; a task finishing without a fix leaves lastFix
        // unchanged.
        result.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                result.fix?.let { fix -> updateFix(fix) }
            }
        }
        return result
    }

    /**
     * Example: count 0 to 1 notifies, 1 to 2 does not; releasing 2 to 1 does not, 1 to 0 notifies.
     */
    fun requestHighAccuracy() {
        highAccuracyCount++
        if (highAccuracyCount == 1)
            onHighAccuracyChanged()
    }

    fun releaseHighAccuracy() {
        if (highAccuracyCount == 0)
            throw IllegalStateException("highAccuracyRequestCount is 0")
        highAccuracyCount--
        if (highAccuracyCount == 0)
            onHighAccuracyChanged()
    }

    fun startMonitoring() {
        if (isMonitoring)
            throw IllegalStateException("already monitoring")
        isMonitoring = true
        onStartMonitoring()
    }

    fun stopMonitoring() {
        if (!isMonitoring)
            throw IllegalStateException("monitoring is already stopped")
        isMonitoring = false
        onStopMonitoring()
    }

    protected fun updateFix(fix: LocationFix) {
        lastFix = fix
        fixEvents.dispatch(fix)
    }

    protected fun dispatchError(error: RsError) {
        errorEvents.dispatch(error)
    }

    protected abstract fun newTask(): LocationTask

    protected abstract fun onActivate()

    protected abstract fun onHighAccuracyChanged()

    protected abstract fun onStartMonitoring()

    protected abstract fun onStopMonitoring()

    companion object {
        @JvmField
        var debugLogging = false
        @JvmField
        var verboseLogging = false
    }
}
