/*
 * Drives one cutter across the sea channel picked by variant, with a motor loop panned by a
 * ClampedScrollScript. createDob builds the Boat from the "Cutter" sprite inside the parent
 * CuttersPart's sea channel and subscribes the frame ticker. startMotion must come next: it picks
 * depth, speed and start position and creates the tween the ticker advances. When the tween truly
 * finishes, the parent retires this cutter. onDetach stops the sound, unsubscribes and cancels the
 * tween.
 */
package app.seaside

import app.random.RandomUtils
import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.script.MotionTween
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ClampedScrollScript
import rs.lib.mp.pixi.TextureBitmap as Sprite
import app.sound.LoopingSound
import app.sound.SoundManager

class Cutter(private val variant: Int) : LandscapePart() {
    companion object {}

    lateinit var boat: Boat
        private set

    private var tween: MotionTween? = null

    private lateinit var motorSoundLoop: LoopingSound

    private fun randomOffset(): Float {
        // A speed of 5 to 10 with a random sign, so the cutter may travel either way.
        val res = RandomUtils.randomFloatInRange(5F, 10F)
        return if (RandomSource.nextFloat() < 0.5) -res else res
    }

    private fun updateSnow() {
        applyTint(checkNotNull(dob), boat.worldZ, "snow")
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light == true) {
            updateSnow()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        tween?.setEnabled(value)
    }

    fun startMotion(random: Boolean = false) {
        val scale = scaleFactor

        val channel = Sea.channelSpecs[this.variant]
        val z = RandomUtils.randomFloatInRange(channel.minZ, channel.maxZ)
        boat.worldZ = z
        boat.reflectZ()
        // The scaled speed goes to Boat, which sets vx to twenty times it and flips the sprite for
        // negative values.
        boat.setSpeed(randomOffset() * scale)
        updateSnow()

        // Both edges sit 100 scaled units outside the channel span, and the same distance is used
        // for fading.
        val deltaX = 100 * scale

        boat.worldY = Sea.horizonY * scale
        val tween = ClampedScrollScript(boat)
        this.tween = tween
        // Starts disabled when the part is not playing; onVisibleChanged enables it later.
        tween.setEnabled(isPlaying())
        tween.leftEdge = channel.minX * scale - deltaX
        tween.rightEdge = channel.maxX * scale + deltaX
        tween.stageWidth = requiredContext.landscape.viewWidth.toFloat()
        tween.fadeDistance = deltaX
        // Farther boats sound quieter
        val minZ = Sea.channelSpecs[0].minZ
        // Example: at the shallowest channel's minZ the pan scale is 0.5, and at twice that depth
        // it drops to 0.125.
        tween.panScale = minZ * minZ / (z * z) * 0.5f
        tween.panSound = motorSoundLoop

        // A random start puts the boat anywhere between the edges. Otherwise it starts at the edge
        // it moves away from: the left edge when vx is positive, the right edge otherwise.
        boat.screenX = if (random)
            RandomUtils.randomFloatInRange(tween.leftEdge, tween.rightEdge)
        else
            if (boat.vx > 0) tween.leftEdge
            else tween.rightEdge

        tween.callback = tweenListener
        tween.start()
    }

    private val tweenListener = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            val tween = checkNotNull(this@Cutter.tween)
            // Only a finished tween retires the cutter through the parent part.
            if (!tween.isFinished) return
            (parent as CuttersPart).retireCutter(this@Cutter)
        }
    }

    override fun createDob() {
        motorSoundLoop = SoundManager.create(getResources(), "core/cutter_loop.ogg")

        val cuttersPart = parent as CuttersPart
        val sea = cuttersPart.sea
        val channel = sea.channels[this.variant]

        // Without a "Cutter" sprite, boat and dob stay unset, so CuttersPart.spawnCutter removes
        // this part again.
        val cutterDob = findDob("Cutter") as Sprite? ?: return

        val boat = Boat(cutterDob)
        this.boat = boat
        boat.scale = 3.5f
        boat.projector = sea.transform
        channel.addChild(boat)
        fallbackDob = boat
        dob = boat

        context2.renderer.ticker.tickEvent.addListener(ticker)
    }

    override fun onDetach() {
        motorSoundLoop.stop()
        context2.renderer.ticker.tickEvent.removeListener(ticker)
        tween?.let {
            it.cancel()
            tween = null
        }
    }

    private val ticker = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // The ticker expects startMotion to have created a tween; before that, checkNotNull
            // throws.
            checkNotNull(tween).tick(value)
        }
    }
}
