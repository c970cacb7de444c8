/*
 * Plays randomly chosen duck calls as a chain of delayed events on the shared sound queue, where
 * each event schedules the next one. update() turns the mute state, rain intensity and temperature
 * into a delay factor. Whenever that factor changes, it removes any pending event and, if the
 * factor is a number, schedules a fresh one. Each event that fires without being cancelled plays a
 * sound and then schedules the next, so this controller tracks only one pending event at a time.
 */
package yo.lib.sound

import random.RandomSource
import app.random.RandomUtils
import app.time.DelayedSoundEvent
import text.CharClass
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.BaseSoundController

class DuckMultiSoundController(c: SoundContext) : BaseSoundController(c) {
    /**
     * Scales the random wait in seconds, and NaN means silent. It starts as NaN, so the first
     * update() that produces a real factor starts the chain.
     */
    private var delayFactor = Float.NaN
    private var pendingEvent: DelayedSoundEvent? = null
    var seasonId: String? = null
    var isSunRising: Boolean = false
    var sunElevation:Float = 0f
    var rainIntensity: String? = null
    var tem:Float = 0f
    var windSpeed:Float = 0f

    private fun scheduleSound() {
        val random = RandomSource.instance
        // Occasionally wait four times longer
        val delay = if (random.next() < 0.01) 4 * delayFactor * 1000 * random.next().toFloat() else delayFactor * 1000 * random.next().toFloat()
        val pendingEvent = object : DelayedSoundEvent(delay.toLong()) {
            override fun run(isCancel: Boolean) {
                // Cleared before the cancel check, so an event that has run or been cancelled is
                // never left recorded as pending.
                this@DuckMultiSoundController.pendingEvent = null
                if (isCancel) return
                val index = RandomUtils.randomInt(1, 8)
                startSound(index)
                scheduleSound()
            }
        }
        val queue = soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")
        queue.addEvent(pendingEvent)
        this.pendingEvent = pendingEvent
    }

    private fun startSound(index: Int) {
        val id = "duck-${CharClass.twoDigits(index)}"
        val name = "core/$id"
        // Only indices 4 through 7 get a random repeat count, shifted down by one so it can be
        // zero. Every other index plays once.
        val repeatCount = if (index >= 4 && index < 8) RandomUtils.randomInt(1, 5) - 1 else 0
        val p = RandomUtils.randomFloat(-1.0f, 1.0f)
        // 0.2 plus 0.8 times a random draw, so a draw of 0.5 gives 0.6.
        val k = RandomSource.instance.next().toFloat() * 0.8f + 0.2f
        pool.startSound(name, k, p, repeatCount)
    }

    /**
     * Adjust delay according to rain intensity and temperature
     */
    fun update() {
        var f = Float.NaN
        if (!soundContext.isMuted) {
            val n = rainIntensity
            if (n != null) {
                // Light rain doubles the no-rain factor from 10 to 20. Any other non-null
                // intensity makes the factor NaN, which silences the ducks.
                f = if (n == "light") 20.0f else Float.NaN
            } else {
                f = 10.0f
            }
        }
        // A temperature below zero overrides the mute and rain rules and silences the chain.
        if (tem < 0.0f) {
            f = Float.NaN
        }
        // Two NaN floats never compare equal, so a silent state still gets past this check. It
        // then only removes the pending event and schedules nothing.
        if (this.delayFactor == f) return
        this.delayFactor = f
        val pendingEvent = this.pendingEvent
        if (pendingEvent != null) {
            val c = soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")
            c.removeEvent(pendingEvent)
        }
        if (!f.isNaN()) {
            scheduleSound()
        }
    }
}
