package app.script

import app.time.Ticker

/**
 *
 * Dumb script just waiting for a timeout to finish.
 *
 */
class TimeoutScript(private var timeout: Long = 1000) : MotionTween() {

    private var elapsed = 0L

    override fun onStart() {
        // Resetting elapsed means a restart waits the full timeout again.
        elapsed = 0
        // A ticker must be set before start; the base ticks the script on it.
        ticker ?: throw IllegalStateException("ticker is null")
    }

    /** Starts the wait on [ticker]. */
    fun start(ticker: Ticker?) {
        this.ticker = ticker
        start()
    }

    override fun onTick(elapsedMs: Long) {
        elapsed += elapsedMs
        // Example: timeout 1000 with 16 ms ticks finishes on the 63rd tick, when 1008 ≥ 1000.
        if (elapsed >= timeout) {
            finish()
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
