/*
 * A container ship built from front and back halves, each with a body and a light sprite found by
 * name; a missing child fails checkNotNull. Its script waits until the ship reaches the iceberg
 * vessel, which must be assigned before the first tick. It then starts both motions, pushes the
 * iceberg back and loops a creak sound if one was loaded. From then on, a 20 second timeline sinks
 * and tilts the ship, pivots the back half away, flickers the lights and finishes.
 */
package app.vessel

import app.sound.AbstractSound
import app.sound.SoundPoolFactory
import math.MathUtils
import ocean.OceanLandscape
import ocean.OceanLandscape2
import gl.particles.Vector2
import app.core.Clock
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap as Sprite
import kotlin.math.cos
import kotlin.math.sin

class Titanic(life: OceanLandscape2, symbolName: String, info: Vessel.VesselCompanion.VesselInfo) : ContainerShip(life, symbolName, info) {
    lateinit var iceberg: Vessel;
    private val bodySprites: Array<Sprite>
    private var lightSprites: Array<Sprite>

    override fun updateVisibility() {
        for (i in 0..1) {
            this.context.renderLayer(this.bodySprites[i].requestColorTransform(), this.worldZ);
            this.bodySprites[i].applyColorTransform();
            this.lightSprites[i].isVisible = this.context.weather.isLightOn();
        }
    }

    override fun createScript(): VesselScript {
        return BoatBehavior(this)
    }

    init {
        val display = this.content as DisplayObjectContainer
        val front = checkNotNull(display.getChildByNameOrNull("front")) as DisplayObjectContainer
        val back  = checkNotNull(display.getChildByNameOrNull("back")) as DisplayObjectContainer
        this.bodySprites = arrayOf(
            checkNotNull(front.getChildByNameOrNull("body")) as Sprite,
            checkNotNull(back.getChildByNameOrNull("body")) as Sprite)
        this.lightSprites = arrayOf(
            checkNotNull(front.getChildByNameOrNull("light")) as Sprite,
            checkNotNull(back.getChildByNameOrNull("light")) as Sprite)
        // The ship is widened after its sprites are found; the iceberg trigger in onTick measures
        // against 54 percent of this width.
        this.width = this.width * 1.9f
    }

    class BoatBehavior(private val vessel: Titanic) : VesselScript(vessel) {
        private lateinit var backInitPos: Vector2
        private lateinit var backLightsInitPos: Vector2
        private var creakSound: AbstractSound? = null

        override fun applyMotion( startTime: Long, msFrame: Float) {
            // While the creak sound plays, time follows its playback position instead of elapsed
            // milliseconds converted to seconds.
            val currentTime = if (creakSound?.isPlaying == true) {
                // Example: a creak position of 10 gives time 10.2, so r is 0.51.
                0.1f + 1.01f * checkNotNull(creakSound).position
            } else {
                .001f * (startTime - vessel.startTime)
            }
            // onTick passes the unscaled hull height as msFrame, so dt is half of it and turns the
            // fractional offsets below into local distances.
            val dt = 0.5f * msFrame;
            // progress of the 20 second sinking sequence
            val r = currentTime / 20f
            // The timeline runs a tenth past its end, to 22 seconds, before finishing.
            if (r > 1.1f) {
                this.finish();
                return
            }

            val iy = 0.33f
            // yFact scales the sink depth (0.33 times yFact) and a 7 degree tilt as r moves from
            // about 0.11 to 0.63. A second smoothstep adds up to 60 degrees between r 0.50 and
            // 0.94, and the factor converts degrees to radians.
            val yFact = MathUtils.solveBezierProgress( Vector2(0.26f, 0.01f), Vector2(0.49f, 0.28f),
                MathUtils.smoothStep(0.1139f, 0.62862f, r))
            val y = iy * yFact;
            val theta = yFact * 7f * 0.017453292f +
                MathUtils.smoothStep(0.502896f, 0.937054f, r) * 60f * 0.017453292f
            val xFact = MathUtils.solveBezierProgress( Vector2(0.82f, -0.05f), Vector2(0.6f, 1.45f),
                MathUtils.smoothStep(0.67467886f, 0.8902013f, r))
            // The back half is a child of content, so yAs and thetaAs counter the whole ship's
            // sink and tilt for it in proportion to xFact.
            val yAs = -y * xFact;
            val thetaAs = -theta * xFact;
            // lights flicker and then go out while it is dark
            val vis = (sin(337f * r) * cos(310f * r) * sin(270f * r) +
                (MathUtils.smoothStep(0.6840494f, 0.84334856f, r) * 2f - 1f) < 0f) && vessel.context.weather.isLightOn()
            vessel.lightSprites[0].isVisible = vis
            vessel.lightSprites[1].isVisible = vis
            // rVal rises from 0 to 1 over r 0.84 to 1. Its square pivots the back half by up to 45
            // degrees, and pivotDist, which is 2.4 at the end, pushes it along the pivoted
            // direction.
            val rVal = MathUtils.clampedInverseLerp(r, 0.84334856f, 1f)
            val rVal2 = rVal * rVal
            val pivotAngle = rVal2 * 45f * 0.017453292f
            val angle0 = thetaAs + pivotAngle
            vessel.vx = vessel.baseSpeed * MathUtils.smoothStep(0.11498297f, 0.0f, r)
            val pivotDist = (rVal2 * rVal + rVal * 0.2f) * 2f
            val pVel = Vector2(0f, yAs * dt).plus(Vector2(0f, pivotDist * dt).rotated(-(pivotAngle * 57.29578f)))
            val angleDeg = 57.29578f * angle0
            // Positions are rebuilt from the values captured in onStart, so repeated ticks don't
            // pile up offsets.
            val pInit = backInitPos.plus(pVel).rotated(angleDeg)
            vessel.bodySprites[1].x = pInit.components[0]
            vessel.bodySprites[1].y = pInit.components[1]
            vessel.bodySprites[1].rotation = angle0
            val pVel1 = backLightsInitPos.plus(pVel).rotated(angleDeg)
            vessel.lightSprites[1].x = pVel1.components[0]
            vessel.lightSprites[1].y = pVel1.components[1]
            vessel.lightSprites[1].rotation = angle0
            vessel.content.y = bottomY + y * dt;
            vessel.content.rotation = theta;
        }

        override fun onFinish() {
            super.onFinish()
            if ( this.creakSound != null) {
                this.creakSound!!.stop()
                this.creakSound!!.release()
                this.creakSound = null
            }
        }

        override fun onStart() {
            super.onStart()
            // These lateinit fields must be set here before applyMotion reads them.
            this.backInitPos = Vector2(vessel.bodySprites[1].x, vessel.bodySprites[1].y)
            this.backLightsInitPos = Vector2(vessel.lightSprites[1].x, vessel.lightSprites[1].y)
            val landscape = this.vessel.life.landscape as OceanLandscape
            val s: String? = landscape.resultFile?.getPath()
            if (s != null) {
                // Vessels with worldZ over 760 get pan 0.2 instead of 0.5.
                val pan = if ((vessel.worldZ > 760)) 0.2f else 0.5f
                val landscapeContext = checkNotNull(vessel.context)
                val soundManager = checkNotNull(landscapeContext.soundManager)
                val sound = SoundPoolFactory.createSound( soundManager, s)
                sound.setMuted(false)
                sound.setPan(pan);
                // Created stopped. Looping playback starts at the iceberg, and onFinish (also run
                // on cancel) stops and releases it.
                sound.stop()
                this.creakSound = sound
            }
        }

        override fun onTick(startTime: Long) {
            val t = Clock.currentTimeMs()
            val len = actor.height / actor.scale
            this.applyWind(startTime, t, len)
            if (this.vessel.started) {
                this.applyMotion(t, len);
            }
            else {
                // the sinking starts once the ship reaches the iceberg
                val offset = vessel.iceberg.worldX - actor.worldX
                // This fires once the iceberg is less than 54 percent of the ship's width ahead in
                // its travel direction; for a width of 200, that is an offset below 108.
                if (offset * actor.directionSign < actor.width * 0.54f) {
                    vessel.startMotion(1);
                    vessel.iceberg.startMotion(1);
                    // The iceberg reverses at 30 percent of its speed.
                    vessel.iceberg.vx = -0.3f * vessel.iceberg.vx;
                    vessel.iceberg.baseSpeed = -0.3f * vessel.iceberg.baseSpeed;
                    if (this.creakSound != null) {
                        this.creakSound!!.setLooping(true)
                        this.creakSound!!.play()
                    }
                }
            }
        }

    }

}
