/*
 * Base for scripts ticked by their own Timer instead of the shared ticker. While the script runs,
 * the timer runs only when it is enabled, and each timer event is passed to onTimer. finish()
 * stops and detaches the timer before the base notifications.
 */
package app.script

import app.core.DebugFlags
import app.core.Log2
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener

/**
 *
 * Base class for scripts that use the timer mechanism for ticks.
 */
abstract class TimerScript(time: Long = 33) : MotionTween() {

    @JvmField
    var timer: Timer
    @JvmField
    protected var interval = 0L

    init {
        // The interval is scaled by DebugFlags.scale, so 33 with a scale of 2 gives a 66 timer.
        timer = Timer((time * DebugFlags.scale).toLong())
    }

    override var enabled: Boolean
        get() = super.enabled
        set(value) {
            if (super.enabled == value) return
            super.enabled = value
            syncTimer()
        }

    private val tickListener4 = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            onTimer(value)
        }
    }

    private fun syncTimer() {
        if (enabled && running) {
            timer.start()
        } else {
            timer.stop()
        }
    }

    override fun finish() {
        if (!running) {
            Log2.e("TimerScript.finish(), unexpected call, the script is not running")
            return
        }
        timer.stop()
        timer.dispatcher.removeListener(tickListener4)
        super.finish()
    }

    override fun start() {
        super.start()
        // super.start() has set running, so syncTimer starts the timer unless the script is
        // disabled or already ended.
        syncTimer()
        timer.dispatcher.addListener(tickListener4)
    }

    protected open fun onTimer(e: Timer) {}
}
