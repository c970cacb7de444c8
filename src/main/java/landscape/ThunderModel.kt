/*
 * Drives thunderstorm lightning for a landscape. Each onTickEvent or setEnabled call checks
 * whether thunder should play, which needs the model enabled and a thunderstorm in the weather's
 * sky. Starting creates a sound pool, launches a burst of bolts and arms the timer with a random
 * delay; each tick launches the next burst and re-arms it, so a running timer marks thunder as
 * playing. Bolt listeners keep intensity at the largest baseValue of phase-two bolts, flag the
 * light delta on change and fire matching events; stopping finishes every bolt and releases the
 * pool.
 */
package landscape

import app.bolt.Bolt
import app.bolt.BoltEvent
import app.core.DebugFlags
import app.core.Log2
import app.core.Size
import math.MathUtils
import app.random.RandomUtils
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import app.time.TimeTextUtils
import app.time.Timer
import math.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

class ThunderModel(
    private val landscapeContext: LandscapeContext,
) {
    private var disposed = false

    private var intensity = 0f
    private var thunderSound: SoundManager? = null
    /**
     * Ranges fed to RandomUtils.randomInRange; the ignite delay, bolt duration and bolt delay
     * draws are also multiplied by DebugFlags.scale.
     */
    private val igniteDelayRange = Size(5000f, 15000f)
    private val boltCountRange = Size(1f, 3f)
    private val boltDurationRange = Size(200f, 700f)
    private val boltDelayRange = Size(100f, 300f)
    private val boltAlphaRange = Size(0.4f, 1f)
    var onStart = EventDispatcher()
    var onBoltFlashStart = EventDispatcher()
    var onBoltFlashEnd = EventDispatcher()
    var onBoltFinish = EventDispatcher()
    private var enabled: Boolean = true

    private val timer: Timer = Timer(1000, 0)
    var bolts: ArrayList<Bolt> = ArrayList()
        private set
    private val tickListener = ObjectEventListener<Timer> {
        Log2.logInfo("onTick()")
        startThunder2()
    }

    init {
        timer.event.addListener(tickListener)
    }


    private val flashStartListener = object : Bolt.Listener() {
        override fun onPhaseChanged(bolt: Bolt) {
            updateIntensity()
            val e = BoltEvent("boltFlashStart", bolt)
            onBoltFlashStart.fire(e)
        }
    }
    private val flashEndListener = object : Bolt.Listener() {
        override fun onPhaseChanged(bolt: Bolt) {
            updateIntensity()
            val e = BoltEvent("boltFlashEnd", bolt)
            onBoltFlashEnd.fire(e)
        }
    }

    private val finishListener = object : Bolt.Listener() {
        override fun onPhaseChanged(bolt: Bolt) {
            // A bolt missing from the list is logged and ignored, and no event fires.
            val i = bolts.indexOf(bolt)
            if (i == -1) {
                Log2.logSevere("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.id)
                return
            }
            bolts.removeAt(i)
            updateIntensity()
            val e = BoltEvent("boltFinish", bolt)
            onBoltFinish.fire(e)
        }
    }

    /**
     * Only bolts in phase two count; with none the value is 0, which makes isActive false.
     */
    private val maxBoltIntensity: Float
        get() {
            val n = bolts.size
            var max = 0f
            for (i2 in 0..<n) {
                val bolt = bolts[i2]
                if (!bolt.isInPhaseTwo) continue
                val boltValue = bolt.baseValue
                if (boltValue > max) max = boltValue
            }
            return max
        }

    private fun scheduleIgnite() {
        // For example a draw of 7342.6 with scale 1 gives a delay of 7342.
        val delay = kotlin.math.floor(RandomUtils.randomInRange(igniteDelayRange) * DebugFlags.scale).toLong()
        Log2.logInfo("Ignite thunder, delay = $delay")
        timer.setDelay(delay)
        timer.start()
    }

    private fun startThunder2() {
        Log2.logInfo("startThunder()")
        // With banners enabled it returns before scheduleIgnite, so no bolts are made and the
        // timer is not re-armed from here.
        if (DebugFlags.bannersEnabled) return
        val sound = this.thunderSound
        sound?.setPaused(false)
        val nBolts = MathUtils.toIntRoundedFloat(RandomUtils.randomInRange(boltCountRange))
        Log2.logInfo("nBolts=$nBolts")

        // One pan value shared by the whole burst; each bolt's phaseOffset is this value jittered
        // by up to 0.4.
        val speed = RandomUtils.randomFloat(-1f, 1f)
        for (i in 0..<nBolts) {
            val duration = kotlin.math.floor(RandomUtils.randomInRange(boltDurationRange) * DebugFlags.scale).toLong()
            val boltAlpha = RandomUtils.randomInRange(boltAlphaRange)
            val boltDelay2 = kotlin.math.floor(RandomUtils.randomInRange(boltDelayRange) * DebugFlags.scale).toLong()

            // The same draw in 1..5 sets endTime (mapped onto 50..200) and the volume (mapped onto
            // 1..0.1), tying a bolt's endTime to how loud its sound plays.
            val random = RandomUtils.randomFloat(1f, 5f)
            val min = MathUtil.mapRange(random, 1f, 5f, 50f, 200f).toLong()
            val amount = MathUtil.mapRange(random, 1f, 5f, 1f, 0.1f)

            val bolt = Bolt(
                baseValue = boltAlpha,
                startTime = duration,
                timerPeriod = boltDelay2,
                endTime = min
            )
            val amount2 = RandomUtils.randomFloat(-0.4f, 0.4f)
            val offset = speed + amount2
            // Clamped to -1..1: speed 0.8 with jitter 0.35 gives 1.15, stored as 1.0.
            bolt.phaseOffset = kotlin.math.min(1.0f, kotlin.math.max(-1f, offset))
            // Only the first bolt of a burst carries the sound, panned at speed with volume
            // amount.
            if (sound != null && i == 0) {
                bolt.soundManager = sound
                val track = RandomUtils.randomInt(1, 5)
                val soundId = "core/thunder-" + TimeTextUtils.formatIndex(track)
                bolt.soundName = soundId
                bolt.volume = amount
                bolt.pan = speed
            }
            bolt.startListener = flashStartListener
            bolt.endListener = flashEndListener
            bolt.finishListener = finishListener

            // Added and announced before reset, so onStart listeners find it in bolts and its
            // phase listeners are already set.
            bolts.add(bolt)
            val e = BoltEvent("boltStart", bolt)
            onStart.fire(e)

            bolt.reset()
        }
        scheduleIgnite()
    }

    private fun stopThunder2() {
        Log2.logInfo("stopThunder()")
        // Iterate over a copy, finishing a bolt removes it from bolts
        val n = bolts.size
        val boltsCloned = ArrayList<Bolt>(n)
        for (i in 0 until n) {
            boltsCloned.add(bolts[i])
        }
        for (i in 0 until boltsCloned.size) {
            val bolt = boltsCloned[i]
            bolt.finish()
        }

        bolts = ArrayList()
        timer.stop()
        thunderSound?.setPaused(true)
        // The pool is disposed and dropped here. The next start creates a new one in updateState.
        thunderSound?.dispose()
        thunderSound = null
        // With bolts empty, intensity drops to 0 and the light delta is flagged if it was above 0.
        updateIntensity()
    }

    private fun updateIntensity() {
        val value = maxBoltIntensity
        // Flags the light delta only on a real change, such as the strongest phase-two bolt
        // starting or finishing.
        if (intensity == value) return
        intensity = value
        landscapeContext.getDeltaForUpdate().light = true
    }

    private fun updateState() {
        val sky = landscapeContext.momentModel.weather.sky
        val have = sky.thunderstorm.have()
        val shouldPlay = enabled && have
        // A running timer means thunder is playing, so nothing happens when that already matches
        // shouldPlay.
        if (timer.isRunning() == shouldPlay) return
        if (shouldPlay) {
            val soundManager = landscapeContext.soundManager
            if (thunderSound == null) {
                thunderSound = SoundPoolFactory.createPool(soundManager)
            }
            startThunder2()
        } else {
            stopThunder2()
        }
    }

    fun dispose() {
        // Set first so any later onTickEvent returns at once.
        disposed = true
        stopThunder2()

        timer.event.removeListener(tickListener)
        thunderSound?.dispose()
        thunderSound = null
    }

    fun getFlashAlpha(): Float {
        // Half the intensity, plus 0.2 above 0.8, capped at 1: intensity 0.9 gives 0.65, while 0.8
        // gives only 0.4.
        var v = intensity * 0.5f
        if (intensity > 0.8f) {
            v += 0.2f
            if (v > 1f) v = 1f
        }
        return v
    }

    fun isActive(): Boolean {
        return intensity > 0f
    }

    /**
     * The playing state is re-evaluated only here and in setEnabled.
     */
    fun onTickEvent(e: DeltaEvent?) {
        if (disposed) return
        updateState()
    }

    fun setEnabled(value: Boolean) {
        if (this.enabled == value) return
        this.enabled = value
        updateState()
    }

}
