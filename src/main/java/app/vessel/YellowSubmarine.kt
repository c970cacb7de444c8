/*
 * Drives a submarine through a scripted sinking: it settles into the water, starts moving, then
 * dips and rolls while slowing to a stop, and finishes the script. The sinking sound is created
 * when the ship joins the stage, played by startMotion, and released when the ship leaves. The
 * splash sprite is built on the landscape thread after the ship is added; SinkingState reads both
 * through its ship reference on every tick.
 */
package app.vessel

import app.core.Clock
import app.sound.AbstractSound
import app.sound.SoundPoolFactory
import math.MathUtils
import gl.particles.Vector2
import ocean.OceanLandscape2
import ocean.SplashSprite
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class YellowSubmarine(life: OceanLandscape2, symbolName: String, info: Vessel.VesselCompanion.VesselInfo): ContainerShip(life, symbolName, info) {
    private lateinit var splash0: SplashSprite
    private var sinkingSound: AbstractSound? = null

    init {
        tracking = true
    }

    override fun startMotion(state: Int) {
        if (!started) {
            touchEnabled = false
            sinkingSound?.setLooping(true)
            sinkingSound?.play()
        }
        super.startMotion(state)
    }


    override fun doAdded() {
        super.doAdded()

        life.thread.post {
            // splash0 is assigned only when this posted task runs, and SinkingState.onTick reads
            // it, so the task must run before the script's first tick.
            splash0 = SplashSprite(context.renderer, this)
            addChild(splash0)
            splash0.setSizeScale(200f)
            splash0.particles.scale = 1f
            splash0.setRateScale(1f)
            splash0.particles.setAngles(0f, 45f)
            splash0.particles.opacity = 0.7f
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val soundManager = checkNotNull(checkNotNull(landscapeView.context).soundManager)
        val sound = SoundPoolFactory.createSound(soundManager, "sound/ocean/ys_sinking.ogg")
        sound.setMuted(false)
        sound.setPan(0.4f)
        // The sound stays stopped here; startMotion plays it, doStageRemoved stops and releases it.
        sound.stop()
        sinkingSound = sound


    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sinkingSound?.stop()
        sinkingSound?.release()
        sinkingSound = null
    }


    override fun createScript(): Vessel.VesselScript {
        return SinkingState(this)
    }

    class SinkingState(vessel: YellowSubmarine): VesselScript(vessel) {
        private val ship: YellowSubmarine = vessel

        override fun onStart() {
            super.onStart()
            startWorldSpeed = ship.worldSpeed
        }

        private var elapsed = 0f
        private var startWorldSpeed = 1f

        override fun onTick(time: Long) {
            elapsed += time * 0.001f
            val now = Clock.currentTimeMs()
            val dy = actor.height / actor.scale

            ship.splash0.setTime(elapsed)

            applyWind(time, now, dy)

            val t = elapsed / 3f
            var a = MathUtils.clamp(t, 0f, 1f)
            // The offset is added on every tick, not set, and its weight (1 - a)^2 falls to zero
            // after 3 seconds: at elapsed 1.5, a is 0.5 and 0.25 * dy is added.
            actor.content.y += ((1f - a).pow(2f) * dy)

            if (ship.started) {
                applyMotion(now, dy)
            } else if (elapsed > startWorldSpeed * 0.5f) {
                ship.startMotion(1)
            }

            if (ship.tracking) {

                val p = Vector2(actor.screenX, actor.screenY)
                p.components[0] = p.components[0] / ship.life.water.landscapeView.fullWidth
                p.components[1] = p.components[1] / ship.life.water.landscapeView.fullHeight
                tracker.updateTouch(ship.life.water, p, trackId)
            }


        }

        override fun applyMotion(time: Long, dy: Float) {
            val t: Float
            // applyMotion receives the clock time in ms, so t2 is the seconds since startTime,
            // except while the sinking sound plays, when it is the sound's getDuration value.
            val t2 = if (ship.sinkingSound?.isPlaying == true) {
                checkNotNull(ship.sinkingSound).getDuration()
            } else {
                (time - ship.startTime) * 0.001f
            }
            if (t2 > 0.8f) {
                if (!ship.splash0.isActive) {
                    ship.splash0.start()
                }
            }
            t = 1.5f
            val t3 = (t2 / t)
            // With t fixed at 1.5, the script finishes once t2 exceeds 3, while t4 and hence vx
            // stop changing at t2 = 1.5.
            if (t3 > 2f) {
                finish()
                return
            }
            val t4 = min(t3, 1f)
            val sqrtT4 = sqrt(t4)

            val p2 = PI * 5
            val angle = sqrtT4 * p2 / 2
            val b4 = cos(angle) * p2 * sqrtT4 / 4 + sin(angle)
            // At t2 = 0.375, t4 is 0.25, sqrtT4 is 0.5 and angle is 5π/4, giving a3 ≈ -0.32, a2 ≈
            // -0.52 and vx = 0.75 * baseSpeed.
            var a3 = (sin(PI.toFloat() * sqrtT4 * 2.5f) * t4 * 1.8f)
            actor.content.y += a3 * dy


            var a2 = b4.toFloat() * 0.5f * sqrtT4;
            actor.content.rotation += a2

            actor.vx = ship.baseSpeed * (1f - t4)
        }
    }

}
