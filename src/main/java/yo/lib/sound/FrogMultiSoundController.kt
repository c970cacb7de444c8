/*
 * Plays frog calls as a chain of self-rescheduling delayed events, driven by values read from the
 * shared SoundContext. update() combines mute state, sun altitude, polar day, precipitation and
 * temperature into a delay factor. A change in that factor removes any pending event and restarts
 * the chain unless the factor is NaN. Unlike the duck controller, the frog sound is chosen when an
 * event is scheduled, not when it fires.
 */
package yo.lib.sound

import random.RandomSource
import app.random.RandomUtils
import app.time.DelayedSoundEvent
import text.CharClass
import math.MathUtil
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.BaseSoundController

class FrogMultiSoundController(c: SoundContext) : BaseSoundController(c) {
    private var delayFactor = Float.NaN
    private var pendingEvent: DelayedSoundEvent? = null

    private fun scheduleSound() {
        val random = RandomSource.instance
        // Occasionally wait four times longer
        val delay = if (random.next() < 0.03) (delayFactor * 4.0f * 1000.0f * random.next().toFloat()).toLong() else (delayFactor * 1000.0f * random.next().toFloat()).toLong()
        val index = RandomUtils.randomInt(1, 12)
        val twoDigits = CharClass.twoDigits(index)
        // Captured by the event below, so the name is fixed at scheduling time.
        val frogSoundName = "frog-$twoDigits"
        val pendingEvent = object : DelayedSoundEvent(delay) {
            override fun run(isCancel: Boolean) {
                // Cleared first so that a cancelled event never stays recorded as pending.
                this@FrogMultiSoundController.pendingEvent = null
                if (isCancel) return
                startSound(frogSoundName)
                scheduleSound()
            }
        }
        (soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")).addEvent(pendingEvent)
        this.pendingEvent = pendingEvent
    }

    private fun startSound(name: String) {
        val k = 0.2f + 0.8f * RandomSource.instance.next().toFloat()
        val p = RandomUtils.randomFloat(-1.0f, 1.0f)
        pool.startSound("core/$name", k, p, 0)
    }

    fun update() {
        var newDelayFactor = Float.NaN
        if (!soundContext.isMuted) {
            var wait = 10.0f
            // Altitude scaling is skipped when the altitude is unknown or during polar day,
            // leaving the base wait of 10.
            if (!soundContext.sunAltitude.isNaN() && !soundContext.isPolarDay) {
                val authHeight = soundContext.sunAltitude
                if (authHeight < 0.0) {
                    // Below the horizon, the wait factor is MathUtil.mapRange of the altitude from
                    // the range -1..0 onto 1..0.1. Altitudes of 1 and above leave the wait
                    // unscaled.
                    wait *= MathUtil.mapRange(authHeight.toFloat(), -1.0f, 0.0f, 1.0f, 0.1f)
                } else if (authHeight < 1.0f) {
                    wait *= MathUtil.mapRange(authHeight.toFloat(), 0.0f, 1.0f, 0.1f, 1.0f)
                }
            }
            val n = soundContext.precipitationIntensity
            if (n != null) {
                // Light precipitation doubles the wait. Any other non-null kind makes it NaN,
                // which silences the frogs.
                wait = if (n == "light") (2 * wait).toFloat() else Float.NaN
            }
            newDelayFactor = if (soundContext.temperature < 0.0f) Float.NaN else wait
        }
        // NaN never equals NaN, so a silent state passes this check. It only removes the pending
        // event and schedules nothing.
        if (delayFactor == newDelayFactor) return
        delayFactor = newDelayFactor
        pendingEvent?.let { (soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")).removeEvent(it) }
        if (!java.lang.Float.isNaN(newDelayFactor)) {
            scheduleSound()
        }
    }
}
