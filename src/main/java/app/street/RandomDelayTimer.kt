/*
 * Spaces out a series of timed events: each delay lasts a random share of a base time, averaged
 * over the target count, and finishedEvent fires only when a delay runs to its end. Callers feed
 * it the current and target counts, and the gap between them decides whether a delay runs at all.
 * Changes to either count reschedule at once, while a new base delay waits for the next schedule.
 * The listener never restarts the script, so tick() must keep being called to start the next delay
 * after one finishes.
 */
package app.street

import app.random.RandomUtils
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.script.TimeoutScript as DelayScript
import app.script.MotionTween
import app.time.Ticker

class RandomDelayTimer(private val ticker: Ticker) {

    @JvmField
    var finishedEvent = EventDispatcher()
    @JvmField
    var fixedDelay = -1L
    private var targetCount = 0
    private var currentCount = 0
    private var delayScript: DelayScript? = null
    /**
     * Set by a change and cleared once the next schedule has applied it.
     */
    private var dirty = false
    /**
     * Reacts to the finish of the shared delay script; cancelled delays are filtered out below.
     */
    private val delayListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(objectEvent: Any?) {
            val e = objectEvent as MotionTween.FinishEvent
            val script = e.script as DelayScript
            // The event is raised only when the delay ran to its end, not when it was cancelled.
            if (!script.isFinished) {
                return
            }
            finishedEvent.dispatch(null)
        }
    }
    private var baseDelay = 1000f

    /**
     * A running delay is left alone unless a change made it stale; otherwise any running delay is
     * cancelled and replaced. The script is created lazily once and reused until cancelDelay()
     * drops it.
     */
    private fun scheduleDelay() {
        if (!this.dirty) {
            val s = (this.delayScript != null && this.delayScript!!.isActive)
            if (s) {
                return
            }
        }
        this.dirty = false
        var delayScript: DelayScript? = this.delayScript
        if (delayScript == null) {
            delayScript = DelayScript(1000L)
            delayScript.setTicker(this.ticker)
            delayScript.finished.add(this.delayListener)
            this.delayScript = delayScript
        }
        if (delayScript.isActive) {
            delayScript.cancel()
        }
        // A delay runs only while the current count is below the target; otherwise the script is
        // disabled and nothing fires. This also keeps targetCount above currentCount for the
        // division below.
        val signal = this.currentCount < this.targetCount
        delayScript.enabled = signal
        if (!signal) {
            return
        }
        // Example: base 1000 and target 4 give an average of 250, so the duration falls between
        // 125 and 375.
        val averageDelay = this.baseDelay / this.targetCount
        val randomDuration = RandomUtils.randomFloat(averageDelay * (1 - 0.5f), averageDelay * (1 + 0.5f)).toLong()
        delayScript.setDuration((if (fixedDelay != -1L) fixedDelay else randomDuration))
        delayScript.start()
    }

    /**
     * Drops the script entirely, so the next schedule builds a new one and subscribes the listener
     * again.
     */
    fun cancelDelay() {
        val delayScript = this.delayScript
        if (delayScript != null) {
            if (delayScript.isActive) {
                delayScript.cancel()
            }
            this.delayScript = null
        }
    }

    /**
     * Only marks the timer dirty; the new value takes effect on the next setter call or tick().
     */
    fun setBaseDelay(delay: Float) {
        if (this.baseDelay == delay) {
            return
        }
        this.baseDelay = delay
        this.dirty = true
    }

    fun setTargetCount(count: Int) {
        if (this.targetCount == count) {
            return
        }
        this.targetCount = count
        this.dirty = true
        scheduleDelay()
    }

    fun setCurrentCount(count: Int) {
        if (this.currentCount == count) {
            return
        }
        this.currentCount = count
        this.dirty = true
        scheduleDelay()
    }

    fun tick() {
        scheduleDelay()
    }
}
