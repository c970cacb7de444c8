/*
 * Moves the host's flag image y from host.scaledWidth toward host.scaledOffsetY, one step per
 * ticker tick, at 50 px per second times host.scaleFactor. start() sets the starting y and
 * registers the tick listener. The listener removes itself once the target is reached, or when
 * stopIfRunning() is called.
 */
package app.flag

import rs.lib.mp.event.ObjectEventListener

class FlagAnimator(
    private val host: FlagView,
) {
    private var running = false
    private var currentY = 0f

    private val stepListener =
        ObjectEventListener<Any?> { _ ->
            val deltaMs = host.context2.renderer.ticker.deltaMs
            val image = checkNotNull(host.flagImage)
            val speedPxPerSec = 50f
            // With deltaMs 16 and scaleFactor 2, each tick moves 0.016 * 50 * 2 = 1.6 px.
            val decrement = (deltaMs / 1000f) * speedPxPerSec * host.scaleFactor
            currentY -= decrement

            var done = false
            // Clamps at the target so the last step never overshoots, and then ends the animation.
            if (currentY < host.scaledOffsetY.toFloat()) {
                currentY = host.scaledOffsetY.toFloat()
                done = true
            }

            image.y = currentY

            if (done) {
                stop()
            }
        }

    fun stopIfRunning() {
        if (running) stop()
    }

    private fun stop() {
        running = false
        host.context2.renderer.ticker.onTick.removeListener(stepListener)
    }

    fun start() {
        running = true
        currentY = host.scaledWidth.toFloat()
        checkNotNull(host.flagImage).y = host.scaledWidth.toFloat()
        host.context2.renderer.ticker.onTick.addListener(stepListener)
    }
}
