/*
 * Plays a faint far goat sound at random intervals of up to two minutes, but only while the sun is
 * at or above the horizon. update() switches the chain on or off when daytime changes, removing
 * any pending event first. Each fired event plays one sound at the configured pan and schedules
 * the next event.
 */
package yo.lib.sound

import random.RandomSource
import app.time.DelayedSoundEvent
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.BaseSoundController

class SheepFlockSoundController(c: SoundContext) : BaseSoundController(c) {
    private var pendingEvent: DelayedSoundEvent? = null
    private var isRunning = false
    private var volumeFactor = 1.0f
    var pan = 0.0f

    private fun scheduleSound() {
        val random = RandomSource.instance
        val name = "goat_far"
        // 120000 ms times a random draw, so a draw of 0.25 waits 30 seconds.
        val delay = ((120 * 1000).toLong() * random.next()).toLong()
        val pendingEvent = object : DelayedSoundEvent(delay) {
            override fun run(isCancel: Boolean) {
                // Cleared first so that a cancelled event never stays recorded as pending.
                this@SheepFlockSoundController.pendingEvent = null
                if (isCancel) return
                startSound(name)
                scheduleSound()
            }
        }
        this.pendingEvent = pendingEvent
        (soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")).addEvent(pendingEvent)
    }

    private fun startSound(name:String) {
        // Kept quiet, from 0.01 to 0.11 times volumeFactor. For example, a draw of 0.5 gives 0.06.
        val k = (0.01f + 0.1f * RandomSource.instance.next().toFloat()) * this.volumeFactor
        pool.startSound("core/$name", k, pan, 0)
    }

    fun update() {
        val soundContext = this.soundContext
        // A NaN altitude fails this comparison, so an unknown sun position counts as night.
        val isDay = soundContext.sunAltitude >= 0.0
        // Nothing is rescheduled unless the day or night state flips, which keeps the existing
        // chain running undisturbed.
        if (this.isRunning == isDay) return
        val pendingEvent = this.pendingEvent
        if (pendingEvent != null) {
            val c = soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")
            c.removeEvent(pendingEvent)
        }
        this.isRunning = isDay
        if (!this.isRunning) return
        scheduleSound()
    }
}
