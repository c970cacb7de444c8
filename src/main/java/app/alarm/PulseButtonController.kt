/*
 * Makes a button pulse in size on the ticker. start() adds a tick listener and waits for the
 * button's next added-to-stage event to centre its pivot. Each tick then scales the button along a
 * 4-second cycle between 1.0 and 1.2, and stop() removes the listener.
 */
package app.alarm

import app.time.Ticker
import rs.lib.mp.event.ObjectEventListener
import app.ui4.UiButton
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.PI
import kotlin.math.cos

class PulseButtonController(private val ticker: Ticker, private val button: UiButton) {
    private var elapsed: Long = 0L
    private var bounds: Rectangle? = null

    private val tickListener: ObjectEventListener<Long> = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // Ticks are skipped while the button is off stage and until it has a non-zero width;
            // bounds are captured on the first tick that passes.
            if (button.stage == null) return
            var boundsLocal = bounds
            if (boundsLocal == null) {
                val w = button.getWidth()
                if (w == 0f) return
                boundsLocal = Rectangle()
                bounds = boundsLocal
                boundsLocal.x = button.x
                boundsLocal.y = button.y
                boundsLocal.width = button.getWidth()
                boundsLocal.height = button.getHeight()
            }
            // elapsed is never reset, so a restart resumes the cycle where it stopped.
            elapsed += ticker.deltaMs
            val periodMs = 4000f
            val relative = (elapsed % 4000L) / periodMs
            // Eases up to full size, holds briefly, then eases back down
            val shrinkPercentage = if (relative < 0.3f)
                (cos((relative / 0.3f + 1) * PI) / 2.0 + 0.5).toFloat()
            else if (relative < 0.35f)
                1f
            else
                1 - (cos(((relative - 0.35f) / 0.7f + 1) * PI) / 2.0 + 0.5).toFloat()
            // At relative 0.15 the rise gives 0.5, so scale 1.1; the down phase spans 0.35 to 1.05
            // of a cycle, so just before the wrap the scale is about 1.003.
            val maxScaling = 1.2f
            val scaling = 1 + shrinkPercentage * (maxScaling - 1)

            button.scaleX = scaling
            button.scaleY = scaling
        }
    }

    private fun onAddedToStage() {
        val icon = checkNotNull(button.icon) as TextureBitmap
        icon.frameMode = 4
        checkNotNull(button.getLabel()).setRenderMode(4)
        button.onAddedToStage.unlisten(this::onAddedToStage)
        button.validateLayout()
        // A centred pivot makes scaling grow from the middle; unlistening first keeps this to one
        // run per start().
        button.pivotX = button.getWidth() / 2
        button.pivotY = button.getHeight() / 2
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
