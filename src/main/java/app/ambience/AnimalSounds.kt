/*
 * Plays random farm animal calls at random pans as a chain of delayed events on the context's
 * sound queue: each event, when it fires, plays its sound and schedules the next. update sets a
 * cutoff from the sun (200 below the horizon, 20 otherwise) and restarts the chain only when the
 * cutoff changes. The cutoff bounds the random delay before the next call. After a hen call, a
 * second hen may follow within a much shorter delay.
 */
package app.ambience

import app.time.DelayedSoundEvent
import text.CharClass
import app.random.RandomUtils
import app.random.WeightedCode
import kotlin.random.Random
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class AnimalSounds(soundContext: SoundContext) : BaseSoundController(soundContext) {

    private var henCalled = false
    private var pendingSound: DelayedSoundEvent? = null
    /**
     * NaN never equals any number, so the first update always sees a change and starts the chain.
     */
    private var cutoff = Float.NaN;

    private fun scheduleSound() {
        // The volume falls between 0.4 and 1.0.
        val volume = (Random.nextFloat() * 0.6f + 0.4f) * 1f
        val sunAltitude = this.soundContext.sunAltitude
        // The rooster is weighted 2.0 only while the sun is rising with an altitude between 0 and
        // 5. It is silent at or below 0 and weighted 0.2 otherwise.
        val roosterWeight = when {
            this.soundContext.sunRising && sunAltitude > 0 && sunAltitude < 5 -> 2.0f
            sunAltitude <= 0 -> 0.0f
            else -> 0.2f
        }
        var usedHen = false
        val henSound = {
            usedHen = true
            "hen-" + CharClass.padTwoDigits(RandomUtils.randomIntInRange(1, 4))
        }
        // A pending hen follow-up skips the weighted draw and forces another hen.
        val item = if (this.henCalled) {
            henSound()
        } else {
            RandomUtils.randomCode(listOf(
                WeightedCode(if (sunAltitude > 0) 0.5f else 0f, henSound),
                WeightedCode(0.2f) {
                    "moo_far-" + CharClass.padTwoDigits(RandomUtils.randomIntInRange(1, 3))
                },
                WeightedCode(roosterWeight) {
                    "rooster_far-" + CharClass.padTwoDigits(RandomUtils.randomIntInRange(1, 3))
                },
                WeightedCode(if (sunAltitude > 0) 0.1f else 0f) {
                    "goat_far"
                }
            ))
        }
        // After a hen, there is a 50% chance the next call is also a hen with a delay below 1000;
        // otherwise the delay uses the cutoff. For example, a cutoff of 20 and a draw of 0.5 give
        // 10000.
        this.henCalled = usedHen && Random.nextFloat() < 0.5f

        val delay =
            (((if (this.henCalled) 1f else cutoff) * 1000) * Random.nextFloat())
            .toLong()

        val event = object : DelayedSoundEvent(delay) {
            override fun run(cancelled: Boolean) {
                // The reference is cleared before the cancelled check, so neither path leaves a
                // stale pending event.
                this@AnimalSounds.pendingSound = null
                if (cancelled) {
                    return
                }
                val pan = RandomUtils.randomFloat(-1f, 1f)
                this@AnimalSounds.pool.startSound("core/" + item, volume, pan, 0)
                this@AnimalSounds.scheduleSound()
            }
        }
        this.soundContext.requireSoundQueue().addEvent(event)
        this.pendingSound = event
    }

    fun update() {
        val distance = if (soundContext.sunAltitude < 0) 200f else 20f
        if (this.cutoff == distance) {
            return
        }

        this.cutoff = distance
        // The pending call is dropped before rescheduling, so only one chain runs.
        val event = this.pendingSound
        if (event != null) {
            this.soundContext.requireSoundQueue().removeEvent(event)
        }
        if (!distance.isNaN()) {
            this.scheduleSound()
        }
    }
}
