package app.script

import app.time.Ticker
import rs.lib.mp.event.ObjectEventListener

/**
 *
 * Dumb script just waiting for a timeout to finish.
 *
 */
class TimeoutScript(private var timeout: Long = 1000) : MotionTween() {

    private var elapsed = 0L

    private val tickListener3 = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val dx = checkNotNull(ticker).time
            tick(dx)
        }
    }

    override fun onStart() {
        // Resetting elapsed means a restart waits the full timeout again.
        elapsed = 0
        // A ticker must be set before start.
        val t = ticker ?: throw IllegalStateException("ticker is null")
        if (enabled) {
            t.dispatcher.addListener(tickListener3)
        }
    }

    /** Starts the wait on [ticker]. */
    fun start(ticker: Ticker?) {
        this.ticker = ticker
        start()
    }

    override fun onFinish() {
        val ticker = ticker
        ticker?.dispatcher?.removeListener(tickListener3)
    }

    override fun onTick(elapsedMs: Long) {
        elapsed += elapsedMs
        // Example: timeout 1000 with 16 ms ticks finishes on the 63rd tick, when 1008 ≥ 1000.
        if (elapsed >= timeout) {
            finish()
        }
    }

    override var ticker: Ticker?
        get() = super.ticker
        set(value) {
            super.ticker = value
            if (enabled && running) {
                value?.dispatcher?.addListener(tickListener3)
            }
        }

    override var enabled: Boolean
        get() = super.enabled
        set(value) {
            // The listener is attached only while enabled and running, and is removed as soon as
            // the script is disabled.
            if (super.enabled == value) return
            super.enabled = value
            if (value) {
                if (running) {
                    ticker?.dispatcher?.addListener(tickListener3)
                }
            } else {
                ticker?.dispatcher?.removeListener(tickListener3)
            }
        }

    /**
     * elapsed is kept, so the new timeout applies from the next tick.
     */
    fun setTimeout(t: Long) {
        timeout = t
    }

    fun setDelay(t: Long) {
        timeout = t
    }

    fun setDuration(t: Long) {
        timeout = t
    }

}
