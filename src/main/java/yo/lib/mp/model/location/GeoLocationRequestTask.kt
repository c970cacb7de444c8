/*
 * Waits for GeoLocationMonitor to deliver a location and finishes with locationInfo or an error.
 * With fastDetection and cached host info, it finishes at once without registering with the host.
 * Otherwise it starts a one-shot timeout timer and registers, and the host later calls
 * onLocationDetectionFinish. doFinish stops the timer and unregisters, except after a fast finish,
 * when there is nothing to undo.
 */
package yo.lib.mp.model.location

import app.core.Clock
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.time.Timer

class GeoLocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
    @JvmField
    var fastDetection: Boolean = false
    /**
     * The task has finished fast because there is locationInfo already
     */
    private var isFastFinish = false
    @JvmField
    var locationInfo: LocationInfo? = null
    @JvmField
    var timeoutMs: Long = 5000

    private var timeoutTimer: Timer? = null
    private val timeoutTimerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (GeoLocationMonitor.TRACE) {
                Log2.info("GeoLocationMonitor.onTimeOut()")
            }
            val e = RsError("Error", "timeout")
            errorFinish(e)
        }
    }

    init {
        name = "GeoLocationRequestTask()"
    }

    private fun performAfterStart() {
        if (fastDetection && this.host.locationInfo != null) {
            this.locationInfo = this.host.locationInfo
            isFastFinish = true
            done()
            return
        }
        val timeoutTimer = Timer(mspf = timeoutMs, repeatCount = 1)
        timeoutTimer.onTick.addListener(this.timeoutTimerListener)
        timeoutTimer.start()
        this.timeoutTimer = timeoutTimer
        this.host.onLocationRequestTaskStart(this)
    }

    /**
     * The listener is removed before the timer stops, so a late tick cannot fail a task that has
     * already finished.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isFastFinish) {
            return
        }
        val timeoutTimer = this.timeoutTimer
        if (timeoutTimer != null) {
            timeoutTimer.onTick.removeListener(this.timeoutTimerListener)
            timeoutTimer.stop()
            this.timeoutTimer = null
        }
        this.host.onLocationRequestTaskFinish(this)
    }

    override fun doStart() {
        // The task must start on the clock's thread.
        Clock.threadGuard().assertThread()
        if (GeoLocationMonitor.TRACE) {
            Log2.info("LocationRequestTask.doStart()")
        }
        performAfterStart()
    }

    /**
     * An error takes precedence; on success, locationInfo can still be null if the host has none.
     */
    fun onLocationDetectionFinish(locationInfo: LocationInfo?, e: RsError?) {
        if (e != null) {
            errorFinish(e)
            return
        }
        this.locationInfo = locationInfo
        done()
    }
}
