/*
 * Plays occasional bird calls for one Bird, with volume and pan set by the bird's place in its
 * nest. resetTimer starts a random countdown, update counts it down each frame, and playSound
 * fires when it reaches zero and then starts a new countdown. Nothing plays until resetTimer has
 * been called once.
 */
package app.bird

import app.random.RandomUtils
import app.random.WeightedSelector
import app.core.DebugFlags
import app.core.Size

class SeagullSound(bird: Bird) {
    private val bird: Bird = bird
    /**
     * NaN means no sound is scheduled, and update ignores frames until resetTimer sets a value.
     */
    private var timeLeft = Float.NaN
    private var interval: Size = longInterval

    private fun playSound() {
        val sound = if (bird.type == "seagull") sounds.pick() else "crow-01"
        val nest = bird.nest
        val pos = bird.position
        var body = bird.body

        val heightRange: Float = nest.heightRange
        // Volume grows with height: a z of 0 gives (0 + 0.2) * 0.3 = 0.06, and a z equal to
        // heightRange gives 0.3.
        val volume = ((pos.getZ() - 0f) * 0.8f / (heightRange - 0f) + 0.2f) * 0.3f
        val width = nest.getWidth()
        // Pan from -1 (left edge) to 1 (right edge)
        val pan = -1 +
                body.x / width * 2

        nest.soundPool?.startSound("core/" + sound, volume, pan, 0)
        scheduleNext()
    }

    fun stop() {
    }

    private fun scheduleNext() {
        // The random value is truncated to a whole number before it is stored.
        timeLeft = (RandomUtils.randomIn(interval)).toLong().toFloat()
    }

    fun resetTimer() {
        interval = longInterval
        if (bird.type == "seagull") {
            interval = shortInterval
        }
        scheduleNext()
    }

    fun update(dt: Long) {
        if (timeLeft.isNaN()) {
            return
        }
        timeLeft -= (dt / DebugFlags.timeScale)
        if (timeLeft <= 0) {
            playSound()
        }
    }

    companion object {
        private val sounds = WeightedSelector<String>(
            arrayOf(
                Pair(1f, "seagull1.ogg"),
                Pair(1f, "seagull2.ogg"),
                Pair(6f, "seagull3.ogg"),
                Pair(1f, "seagull4.ogg"),
                Pair(6f, "seagull5.ogg"),
                Pair(6f, "seagull6.ogg"),
                Pair(1f, "seagull7.ogg"),
                Pair(1f, "seagull8.ogg")
            )
        )

        private val longInterval = Size(0f, 120000f)
        private val shortInterval = Size(0f, 48000f)
    }
}
