/*
 * Moves one motor vessel along the sea channel picked by variant and sounds its horn now and then.
 * createDob wraps the "MotorVessel" sprite in a Boat inside the parent MotorVesselsPart's sea
 * channel. placeBoat then sets depth, speed, start position and a ClampedScrollScript, which the
 * frame ticker advances. A one-shot timer, scheduled on attach and again after each horn, plays
 * the horn panned by the boat's screen position. Tint and the night light follow light updates,
 * and a finished tween asks the parent to stop this vessel's sound.
 */
package app.seaside

import app.random.RandomUtils
import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.script.MotionTween
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ClampedScrollScript
import rs.lib.mp.pixi.DisplayObjectContainer
import app.time.Timer

class MotorVessel(private val variant: Int) : LandscapePart() {
    companion object

    private var boat: Boat? = null

    private var hornPlayed = false

    private var tween: ClampedScrollScript? = null

    private val timer = Timer(1000, 1)

    private fun randomOffset(): Float {
        // A speed of 2 to 4 with a random sign, so the vessel may travel either way.
        val res = RandomUtils.randomFloatInRange(2f, 4f)
        return if (RandomSource.nextFloat() < 0.5) -res else res
    }

    private fun playHorn() {
        hornPlayed = true
        val stageWidth = requiredContext.landscape.viewWidth
        val soundManager = (parent as MotorVesselsPart).soundPool
        val boat = checkNotNull(this.boat)
        // Pan follows the boat's position on screen
        soundManager.startSound("core/motor_vessel_horn-01", 1f, boat.screenX / stageWidth * 2 - 1, 0)
    }

    fun placeBoat(random: Boolean = false) {
        val scale = scaleFactor

        val channel = Sea.channelSpecs[this.variant]
        val z = RandomUtils.randomFloatInRange(channel.minZ, channel.maxZ)
        val boat = checkNotNull(this.boat)
        boat.worldZ = z
        boat.reflectZ()
        boat.setSpeed(randomOffset() * scale)
        updateEffects()

        // A random start lands inside the channel. Otherwise the vessel starts half its width past
        // the edge it moves away from, so it enters from out of view.
        boat.screenX = if (random)
            RandomUtils.randomFloatInRange(channel.minX, channel.maxX) * scale
        else
            if (boat.vx > 0) channel.minX * scale - boat.width / 2
            else channel.maxX * scale + boat.width / 2

        boat.worldY = Sea.horizonY * scale
        val tween = ClampedScrollScript(boat)
        this.tween = tween
        // The tween's edges are the scaled channel bounds with no extra margin.
        tween.leftEdge = channel.minX * scale
        tween.rightEdge = channel.maxX * scale
        tween.callback = tweenListener
        tween.setEnabled(isPlaying())
        tween.start()
        // Shown only after placement, so it never appears at a stale position.
        boat.isVisible = true
    }

    private fun updateEffects() {
        val boat = checkNotNull(this.boat)
        val container = this.container
        val dob = container.getChildByName("dob") as DisplayObjectContainer
        applyTint(dob.getChildByName("body"), boat.worldZ, "snow")
        // The light sprite is optional; without it, only the body is tinted.
        val light = container.getChildByNameOrNull("light") ?: return
        val night = context2.astro.isNight()
        light.isVisible = night
        // By day the light is hidden and left untinted.
        if (!night) return
        applyTint(light, boat.worldZ, "light")
    }

    private fun scheduleHorn() {
        val active = isPlaying()
        // Resetting first means a part that is not playing has no horn pending.
        timer.reset()
        if (!active) {
            return
        }
        // The first horn comes within 0 to 120 seconds; later horns come 120 to 300 seconds apart.
        val delay =
            if (hornPlayed) RandomUtils.randomFloatInRange(120f, 300f)
            else RandomUtils.randomFloatInRange(0f, 120f)
        val delay2 = (delay * 1000).toLong()
        // Now and then the horn sounds again after one second
        val chance = RandomSource.nextFloat() < 0.02f
        // In 2% of cases the computed delay is replaced by 1000 ms.
        timer.setDelay(if (chance) 1000 else delay2)
        timer.start()
        timer.resume()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light == true) {
            updateEffects()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        // Pauses or resumes the motion with visibility; the tween may still be null before
        // placeBoat.
        tween?.setEnabled(value)
    }

    override fun matches(s: String): Boolean {
        if (s == "seasideMotorVesselHorn") {
            playHorn()
            return true
        }
        return false
    }

    override fun createDob() {
        val soundPart = parent as MotorVesselsPart
        val sea = soundPart.sea
        val channel = sea.channels[this.variant]
        val dob = requireDob("MotorVessel")
        dob.name = "dob"
        val boat = Boat(dob)
        // Unlike the cutter, a missing sprite fails here through requireDob.
        channel.addChild(boat)
        boat.scale = 2f
        boat.projector = sea.transform
        fallbackDob = boat
        this.dob = boat
        this.boat = boat
    }

    override fun onAttachSetup() {
        timer.tickEvent.addListener(timerListener)
        scheduleHorn()
        context2.renderer.ticker.tickEvent.addListener(tickListener)
    }

    override fun onDetach() {
        context2.renderer.ticker.tickEvent.removeListener(tickListener)
        tween?.let {
            it.cancel()
            tween = null
        }
        timer.tickEvent.removeListener(timerListener)
        timer.reset()
    }

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            playHorn()
            scheduleHorn()
        }
    }

    private val tweenListener = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            val tween = checkNotNull(this@MotorVessel.tween)
            // Only a finished tween asks the parent part to stop this vessel's sound.
            if (!tween.isFinished) return
            (parent as MotorVesselsPart).stopSound(this@MotorVessel)
        }
    }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // The ticker expects placeBoat to have created a tween; before that, checkNotNull
            // throws.
            checkNotNull(tween).tick(value)
        }
    }
}
