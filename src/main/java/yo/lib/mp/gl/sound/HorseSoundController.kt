/*
 * Plays random horse or cow sounds from its own event queue and a pool built from the given
 * manager, apart from any SoundContext. start() queues the first sound. Each fired task plays its
 * sound and queues the next, so the chain runs until stop(). setMuted passes its flag unchanged to
 * the queue's setRunning and inverted to the pool's setPaused. stop() stops the queue and disposes
 * the pool.
 */
package yo.lib.mp.gl.sound

import random.RandomSource
import app.random.RandomUtils
import app.sound.FloatSupplier
import app.sound.MathUtils
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import app.time.DelayedSoundEvent
import app.time.SoundEventQueue

public class HorseSoundController(
    soundManager: MathUtils,
    private val soundType: Int
) {
    /**
     * Its value is passed as startSound's third argument, with 0 when unset. The second argument
     * is fixed at 1.
     */
    public var volumeSource: FloatSupplier? = null
    private var interval: Float = 0f
    private var currentSound: DelayedSoundEvent? = null
    private val soundQueue = SoundEventQueue()
    private var pool: SoundManager = SoundPoolFactory.createPool(soundManager)

    companion object {
        val snort: Array<String> = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")
        val neigh: Array<String> = arrayOf("horse_neigh-01", "horse_neigh-02")
        val moo: Array<String> = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")
        private val mooCopy: Array<String> = arrayOf("moo_far-02")
        val neighLong: Array<String> = arrayOf("horse_neigh_long-01")

        // Cow sounds come from the moo set.
        fun cowSounds(): Array<String> = moo
    }

    private fun playRandom() {
        // The delay is uniform between 0 and twice the interval. With 150000 this gives 0 to 300
        // seconds, about 150 seconds on average.
        var delay = ((interval.toFloat()) * 2 * RandomSource.nextFloat()).toLong()
        // Type 0 picks from the horse arrays and type 1 from the cow set. Any other type yields a
        // null name.
        val sound: String? = when(soundType) {
            0 -> {
                val value = RandomSource.nextFloat().toDouble()
                // A single draw picks a long neigh 5% of the time, a neigh 15% of the time and a
                // snort 80% of the time.
                if (value < 0.05)
                    RandomUtils.randomElement(neighLong)
                else if (value < 0.2)
                    RandomUtils.randomElement(neigh)
                else
                    RandomUtils.randomElement(snort)
            }
            1 -> RandomUtils.randomElement(cowSounds())
            else -> null
        }
        // Any pending event is replaced, so only one sound is queued at a time.
        currentSound?.let { soundQueue.removeEvent(it) }
        val soundEvent = HorseSoundTask(delay, this, sound)
        soundQueue.addEvent(soundEvent)
        currentSound = soundEvent
    }

    public fun stop() {
        soundQueue.stop()
        pool.dispose()
    }

    /**
     * Passing true sets the queue running and unpauses the pool.
     */
    public fun setMuted(muted: Boolean) {
        soundQueue.setRunning(muted)
        pool.setPaused(!muted)
    }

    public fun start() {
        // The interval is reset on every start.
        interval = 150000f
        if (interval.isNaN()) {
            return
        }
        playRandom()
    }

    public fun playSound(s: String?) {
        val key = "core/$s"
        val volume = volumeSource?.run() ?: 0f
        pool.startSound(key, 1f, volume, 0)
    }

    private class HorseSoundTask(
        delay: Long,
        private val controller: HorseSoundController,
        private val soundName: String?
    ) : DelayedSoundEvent(delay) {

        override fun run(cancelled: Boolean) {
            // The field is cleared before playRandom, so the new event does not remove this one.
            controller.currentSound = null
            if (cancelled) return
            controller.playSound(soundName)
            controller.playRandom()
        }
    }
}
