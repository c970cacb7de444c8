/*
 * Plays a random, endless series of ambient bird tweets, with the odd distant farm-animal clip, by
 * chaining delayed events on the sound manager. onStart records the start time and schedules the
 * first event. Each event that runs without being cancelled plays its clip and then schedules the
 * next one, so one pending event at a time is held in currentTask. For the first 15 seconds,
 * fadeLevel rises linearly from 0 to 1 and scales the volume of every clip. onStop removes the
 * pending event.
 */
package sound.ambient

import app.core.Clock
import app.random.RandomUtils
import random.RandomSource
import app.sound.MathUtils
import text.CharClass
import app.time.DelayedSoundEvent

class AmbientSounds(soundManager: MathUtils) : BackgroundController(soundManager) {
    /**
     * The one pending event. It is cleared when the event runs, and onStop uses it to remove the
     * event from the manager.
     */
    private var currentTask: DelayedSoundEvent? = null
    private var startTime = 0L
    /**
     * Volume multiplier from 0 to 1 used by playSoundClip. For example, 6 s after start it is 6000
     * / 15000 = 0.4.
     */
    private var fadeLevel = 0f

    override fun onStart() {
        startTime = Clock.now()
        scheduleNextSound()
    }

    private fun scheduleNextSound() {
        var soundKey: String? = null
        val rand = RandomSource
        // Uniform delay in [0, 2000) ms before the chosen clip plays.
        val nextDelay = (rand.nextFloat() * 2000f).toLong()
        val elapsed = System.currentTimeMillis() - startTime
        var volumeScale = 1f
        // Sounds fade in during the first 15 seconds after start
        val isFadingIn = enabled && elapsed <= 15000L
        var isFarmSound = false

        // Farm sounds can be picked only after the fade-in window.
        if (isFadingIn) {
            if (enabled) {
                fadeLevel = elapsed.toFloat() / 15000f
            }
        } else {
            fadeLevel = 1f
            // Now and then a distant farm animal instead of birds
            if (rand.nextFloat() < 0.05) {
                val typeRand = rand.nextFloat()
                val soundName = when {
                    typeRand < 0.05 -> {
                        val variant = RandomUtils.randomInt(1, 2)
                        "horse_neigh-" + CharClass.formatNumber(variant)
                    }
                    typeRand < 0.2 -> {
                        val variant = RandomUtils.randomInt(1, 4)
                        "moo_far-" + CharClass.formatNumber(variant)
                    }
                    typeRand < 0.9 -> {
                        val variant = RandomUtils.randomInt(1, 3)
                        "rooster_far-" + CharClass.formatNumber(variant)
                    }
                    else -> "goat_far"
                }
                soundKey = soundName
                isFarmSound = true
            }
        }

        var repeatCount = 0
        // Birds are the default whenever no farm clip was picked, so both paths leave soundKey
        // non-null for checkNotNull below.
        if (!isFarmSound) {
            volumeScale = 0.1f
            val variantId: Int
            // During fade-in there is a 10% chance to use variant 15 (70%) or 5 (30%), which
            // tweetIndices never yields. Otherwise a random entry of tweetIndices is used.
            if (isFadingIn && rand.nextFloat() < 0.1) {
                volumeScale = 0.1f
                if (rand.nextFloat() < 0.7) {
                    variantId = 15
                } else {
                    variantId = 5
                }
            } else {
                val idx = RandomUtils.randomInt(0, tweetIndices.size - 1)
                variantId = tweetIndices[idx]
            }
            soundKey = "multi_tweet-" + CharClass.formatNumber(variantId)
            // Variant 5 never repeats. Otherwise a 30% chance gives randomInt(2, 5) - 1 repeats,
            // and the under-2% subset replaces that with randomInt(5, 8) - 1.
            if (variantId != 5) {
                val repeatRand = rand.nextDouble()
                if (repeatRand < 0.3f) {
                    repeatCount = RandomUtils.randomInt(2, 5) - 1
                    if (repeatRand < 0.02f) {
                        repeatCount = RandomUtils.randomInt(5, 8) - 1
                    }
                }
            }
        }

        val name = checkNotNull(soundKey)
        // The event captures name, volumeScale and repeatCount as they are now, so each run plays
        // exactly what was chosen here.
        val task = object : DelayedSoundEvent(nextDelay) {
            override fun run(cancelled: Boolean) {
                currentTask = null
                if (cancelled) {
                    return
                }
                playSoundClip(name, volumeScale, repeatCount)
                // Rescheduling happens only after a real play, so a cancelled event ends the
                // chain.
                scheduleNextSound()
            }
        }
        soundManager().addEvent(task)
        currentTask = task
    }

    private fun playSoundClip(sound: String, gain: Float, repeatCount: Int) {
        val soundName = "core/$sound"
        val pan = RandomUtils.randomFloat(-1f, 1f)
        // nextFloat is in [0, 1), so the base factor is in [0.2, 1.2). For example, 0.5 gives 0.7
        // × master × 0.1 (bird gain) × 0.4 (fade) = 0.028 × master.
        val volume = (0.2f + RandomSource.nextFloat() * 1f) * masterVolume() * gain * fadeLevel
        checkNotNull(soundPool()).startSound(soundName, volume, pan, repeatCount)
    }

    override fun onStop() {
        if (currentTask != null) {
            soundManager().removeEvent(currentTask!!)
        }
    }

    companion object {
        /**
         * Leaves out 5 and 15, which only the fade-in branch uses.
         */
        private val tweetIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }
}
