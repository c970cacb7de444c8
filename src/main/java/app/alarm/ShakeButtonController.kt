/*
 * Makes a button rotate on the ticker in a 3-second cycle. start() adds a tick listener and
 * centres the pivot on the button's next added-to-stage event, and stop() removes the listener and
 * resets rotation to 0.
 */
package app.alarm

import app.time.Ticker
import rs.lib.mp.event.ObjectEventListener
import app.ui4.UiButton
import kotlin.math.PI
import kotlin.math.sin

class ShakeButtonController(private val ticker: Ticker, private val button: UiButton) {
    private var elapsed: Long = 0L

    private fun onAddedToStage() {
        button.onAddedToStage.unlisten(this::onAddedToStage)
        button.validateLayout()
        button.pivotX = button.getWidth() / 2
        button.pivotY = button.getHeight() / 2
    }

    private val tickListener: ObjectEventListener<Long> = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            if (button.stage == null) return
            elapsed += ticker.deltaMs
            val periodMs = 3000f
            val relative = (elapsed % 3000L) / periodMs
            // ringDelta counts whole periods, so periods 9, 19, 29 and so on take the spin branch.
            val ringDelta = (elapsed / periodMs).toLong()
            val maxPauseFraction = 0.2f
            // Wiggles at the start of each period; every tenth period spins a full turn instead
            if (relative <= maxPauseFraction) {
                val ringPeriods = 1
                // Only the first 20% (600 ms) moves: at relative 0.1 the wiggle is sin(10) times
                // 15, about -8.2 degrees, while the spin reaches 180 degrees; degrees are
                // converted to radians.
                val angle = if (ringDelta % 10 == 9L)
                    (relative / maxPauseFraction * ringPeriods * 360).toDouble()
                else
                    sin((relative / maxPauseFraction * 20).toDouble()) * 15
                button.rotation = (angle * PI / 180f).toFloat()
            } else {
                button.rotation = 0f
            }
        }
    }

    fun start() {
        button.onAddedToStage.listen(this::onAddedToStage)
        ticker.onTick.add(this.tickListener)
    }

    fun stop() {
        ticker.onTick.remove(tickListener)
        button.rotation = 0f
    }

    companion object
}
