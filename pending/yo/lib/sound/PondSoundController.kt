package yo.lib.sound

import random.RandomSource
import app.random.RandomUtils
import app.sound.SoundPoolFactory
import app.time.DelayedSoundEvent
import text.CharClass
import math.MathUtil
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.BaseSoundController

/**
 * Owns the frog and duck controllers, plus its own timer for goose, heron and crane calls.
 */
class PondSoundController(c: SoundContext) : BaseSoundController(c) {
    private var delayFactor = Float.NaN
    private var pendingEvent: DelayedSoundEvent? = null
    private val soundPool = SoundPoolFactory.createPool(c.soundManager)
    private val frogController: FrogMultiSoundController
    private val duckController: DuckMultiSoundController

    init {
        // The extra pool is registered with the context so it is handled along with the shared
        // one.
        soundContext.addPool(soundPool)
        this.frogController = FrogMultiSoundController(c)
        this.duckController = DuckMultiSoundController(c)
    }

    private fun scheduleSound() {
        val delay = delayFactor * 1000 * RandomSource.instance.next().toFloat()
        val f = RandomSource.instance.next()
        // Below 0.3 a goose plays, otherwise the crane. The heron branch repeats the same 0.3
        // test, so it never runs.
        val name: String?
        name = (if (f < 0.3) {
            "goose-${CharClass.twoDigits(RandomUtils.randomInt(1, 3))}"
        } else if (f < 0.3) {
            "heron-${CharClass.twoDigits(RandomUtils.randomInt(1, 3))}"
        } else if (f < 1.0f) {
            "crane-01"
        } else {
            null
        })
        val pendingEvent = object : DelayedSoundEvent(delay.toLong()) {
            override fun run(isCancel: Boolean) {
                this@PondSoundController.pendingEvent = null
                if (isCancel) return
                val p = RandomUtils.randomFloat(-1.0f, 1.0f)
                val k = 0.2f + 0.8f * RandomSource.instance.next().toFloat()
                pool.startSound("core/$name", k, p, 0)
                scheduleSound()
            }
        }
        val c = soundContext.soundQueue ?: throw IllegalStateException("Required value was null.")
        c.addEvent(pendingEvent)
        this.pendingEvent = pendingEvent
    }

    /**
     * The child controllers update first and keep their own timers, whatever this controller
     * decides.
     */
    fun update() {
        val frogController = this.frogController
        val duckController = this.duckController
        val soundContext = this.soundContext
        frogController.update()
        duckController.update()
        val h = soundContext.sunAltitude
        // Only with the sun above the horizon: 0 degrees gives 500 s, 8 degrees gives 50 s. Muted
        // or NaN altitude gives NaN and no scheduling.
        val f = if (!soundContext.isMuted && !h.isNaN() && h > 0.0) MathUtil.mapRange(h.toFloat(), 0.0f, 8.0f, 10.0f, 1.0f) * 50.0f else Float.NaN
        if (this.delayFactor == f) return
        this.delayFactor = f
        val pendingEvent = this.pendingEvent
        if (pendingEvent != null) {
            soundContext.requireSoundQueue().remove(pendingEvent)
        }
        if (!java.lang.Float.isNaN(f)) {
            scheduleSound()
        }
    }
}
