/*
 * Plays random dog barks through the sound context's shared event queue, with at most one event
 * pending at a time. When an event fires, it plays its bark at the stored pan and schedules the
 * next one. Some dog indexes bark in short bursts of repeats. update() only starts the chain when
 * nothing is pending. The queue must be set in the context, or scheduling throws.
 */
package yo.lib.mp.gl.sound

import app.core.Log2
import random.RandomSource
import app.random.RandomUtils
import app.time.DelayedSoundEvent
import text.CharClass

public class DogBarkController(
    soundContext: SoundContext
) : BaseSoundController(
    soundContext
) {
    private var currentSound: DelayedSoundEvent? = null
    private var dogIndex: Int = 0
    private var pan: Float = 0f
    private var repeatsLeft: Int = 0
    private var repeatDelay: Long = 0L
    private var barkIndex: Int = 1
    /**
     * Barks are numbered from 1 to this value.
     */
    private val maxIndex: Int = 11

    /**
     * Dog indexes that bark in bursts, mapped to the upper bound of the burst length. Indexes not
     * listed bark once.
     */
    private val countsByIndex = mapOf(
        3 to 4,
        4 to 4,
        5 to 2,
        10 to 4
    )

    private fun queueSound(index: Int, delay: Long) {
        // Any pending event is removed first, so only one bark stays queued.
        currentSound?.let { soundContext.requireSoundQueue().removeEvent(it) }
        val soundEvent = DogBarkTask(delay, this, index)
        soundContext.requireSoundQueue().addEvent(soundEvent)
        currentSound = soundEvent
    }

    private fun playDogSound(index: Int, soundPan: Float) {
        val key = "core/${getSoundName(index)}"
        // The volume falls between 0.25 and 0.5.
        val volume = (0.5f + RandomSource.nextFloat() * 0.5f) * 0.5f
        Log2.logInfo("startSound(), $key, volume=${volume}, pan=$soundPan")
        pool.startSound(key, volume, soundPan, 0)
    }

    public fun nextBark() {
        barkIndex++
        if (barkIndex > maxIndex) {
            barkIndex = 1
        }
        // nextBark plays straight away at center pan and leaves the queue alone.
        playDogSound(barkIndex, 0f)
    }

    public fun getSoundName(index: Int): String {
        return "dog-${CharClass.padTwoDigits(index)}"
    }

    public fun scheduleSound() {
        // While a burst runs, the same dog repeats after the short delay and keeps its pan.
        if (repeatsLeft != 0) {
            repeatsLeft--
            queueSound(dogIndex, repeatDelay)
            return
        }
        // A new dog waits a random 0 to 60 seconds.
        val delay = (60000f * RandomSource.nextFloat()).toLong()
        dogIndex = RandomUtils.randomInt(1, maxIndex)
        pan = RandomUtils.randomFloat(-1f, 1f)
        repeatsLeft = 0
        repeatDelay = 0L
        val count = countsByIndex[dogIndex] ?: 0
        if (count != 0) {
            // The first bark counts as one. For example, if lerpInt returns 3 for a count of 4,
            // two more repeats follow.
            repeatsLeft = RandomUtils.lerpInt(2, count, RandomUtils.nextGaussian()) - 1
            val seconds = RandomUtils.lerpFloat(0.2f, 0.7f, RandomUtils.nextGaussian())
            // For example, 0.45 seconds becomes a 450 ms gap.
            repeatDelay = (1000f * seconds).toLong()
        }
        queueSound(dogIndex, delay)
    }

    public fun update() {
        // no new sound event while one is still pending
        if (currentSound != null) return
        scheduleSound()
    }

    private class DogBarkTask(
        delay: Long,
        private val controller: DogBarkController,
        private val soundIndex:Int
    ) : DelayedSoundEvent(delay) {

        override fun run(cancelled: Boolean) {
            // The field is cleared before scheduling, so queueSound does not remove this event,
            // and a cancelled event lets update() start a new chain.
            controller.currentSound = null
            if (cancelled) return
            controller.playDogSound(soundIndex, controller.pan)
            controller.scheduleSound()
        }
    }
}
