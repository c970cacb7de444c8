/*
 * Plays bird tweets through the shared event queue. update() derives a value from the sun altitude
 * and the weather. When that value changes, the pending tweet is removed, and a new one is
 * scheduled unless the value is NaN. Each fired task plays its tweet and schedules the next, so
 * the chain continues while the value is a number. The value scales the gap between tweets, so a
 * larger value means longer waits.
 */
package yo.lib.mp.gl.sound

import random.RandomSource
import app.random.RandomUtils
import app.time.DelayedSoundEvent
import app.time.TimeUtils
import text.CharClass
import math.MathUtil

public class TweetSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    /**
     * NaN means the tweets are off.
     */
    private var volume: Float = Float.NaN
    private var currentSound: DelayedSoundEvent? = null

    private fun playSound(name: String, index: Int) {
        val key = "core/" + name
        val pan = RandomUtils.randomFloat(-1f, 1f)
        // The volume falls between 0.1 and 0.5.
        val volume = (0.2f + RandomSource.nextFloat() * 0.8f) * 0.5f
        pool.startSound(key, volume, pan, index)
    }


    private fun scheduleSound() {
        // In 1% of cases the delay is up to 20 s. Otherwise it is up to 5000 ms times the value.
        // For example, a sun altitude of 4 maps to 5.5 and gives up to 27.5 s.
        val delay = if (RandomSource.nextFloat() < 0.01f) {
            (20000f * RandomSource.nextFloat()).toLong()
        } else {
            (5000f * RandomSource.nextFloat() * volume).toLong()
        }

        val soundId: Int
        // In 98% of cases a regular id is used. Ids 5 and 15 are reached only through the rare
        // branch below.
        if (RandomSource.nextFloat() < 0.98) {
            soundId = soundIds[RandomUtils.randomInt(0, soundIds.size - 1)]
        } else {
            val landscapeContext = soundContext.landscapeContext
            val location = landscapeContext.location.requireInfo()
            val moment = landscapeContext.moment
            val localTime = moment.localTime
            var isLikeSpring = true
            if (location.isCis && !TimeUtils.isDay(localTime)) {
                // in CIS locations at night the special tweet is allowed only between 2 and 8 o'clock
                val hour = TimeUtils.getHour(localTime)
                isLikeSpring = hour in 2..8
            }

            // Id 15 is chosen with a 70% chance when isLikeSpring holds. Otherwise id 5 is used.
            soundId = if (RandomSource.nextFloat() < 0.7 && isLikeSpring) {
                15
            } else {
                5
            }
        }

        val name = "multi_tweet-" + CharClass.padTwoDigits(soundId)
        var chance = 0f
        // For ids other than 5, a draw below 0.3 gives a nonzero index. The same draw below 0.02
        // takes the higher randomInt(5, 8) range instead.
        val index: Int = if (soundId != 5 && RandomSource.nextFloat().also { chance = it } < 0.3f) {
            val index1 = RandomUtils.randomInt(2, 5) - 1
            if (chance < 0.02f) {
                RandomUtils.randomInt(5, 8) - 1
            } else {
                index1
            }
        } else {
            0
        }
        val soundEvent = TweetSoundTask(delay, this, name, index)
        // Scheduling throws until the context has a queue.
        val soundQueue =
            soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")
        soundQueue.addEvent(soundEvent)
        currentSound = soundEvent

    }

    public fun update() {
        // value stays NaN when tweets should be muted
        val sunAltitude = soundContext.sunAltitude
        var value = if (!sunAltitude.isNaN() && sunAltitude > 0.0) {
            // An altitude of 0 maps to 10 and an altitude of 8 maps to 1, so a higher sun shortens
            // the gaps.
            MathUtil.mapRange(sunAltitude.toFloat(), 0f, 8f, 10f, 1f) * 1.0f
        } else {
            Float.NaN
        }

        // with rain or hail, tweets play only when the intensity is light
        val intensity = soundContext.precipitationIntensity
        if (intensity != null) {
            if (intensity == "light") {
                // Light rain doubles the value, which doubles the gaps.
                value *= 2f
            } else {
                // mute when rain is not light
                value = Float.NaN
            }
        }
        // Frost mutes the tweets, and so does wind above 12.
        if (soundContext.temperature < 0f) {
            value = Float.NaN
        }
        if (soundContext.windSpeed > 12f) {
            value = Float.NaN
        }
        val season = soundContext.season
        // Checks the same season ids as SoundContext.isWinter.
        if (value.isNaN() || "winter" == season || "naked" == season) {
            value = Float.NaN
        }
        // NaN never equals itself, so this early return happens only for equal numeric values.
        if (volume == value) {
            return
        }
        volume = value
        val currentSound = currentSound
        if (currentSound != null) {
            val soundQueue =
                soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")
            soundQueue.removeEvent(currentSound)
        }
        if (!value.isNaN()) {
            // schedule again, the old sound was removed
            scheduleSound()
        }
    }

    private class TweetSoundTask(
            delay: Long,
            private val controller: TweetSoundController,
            private val soundName:String,
            private val soundIndex:Int
    ) : DelayedSoundEvent(delay) {

        override fun run(cancelled: Boolean) {
            // The field is cleared before scheduleSound sets the new event.
            controller.currentSound = null
            if (cancelled) return
            controller.playSound(soundName, soundIndex)
            controller.scheduleSound()
        }
    }

    companion object {
        /**
         * Ids 5 and 15 are left out here on purpose, since the rare branch picks them.
         */
        private val soundIds = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }
}
