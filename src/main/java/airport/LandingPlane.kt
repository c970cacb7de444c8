/*
 * Moves a plane through a landing as a state machine: flyIn, then landing, then taxi. Each onTimer
 * tick measures wall-clock time since the last tick and divides it by DebugFlags.scale. It moves
 * the actor by its velocity, sets its pitch rotation, and sets the looping landing sound's pan and
 * volume. doStart backs the plane off by the braking distance and creates the silent sound.
 * Finishing releases the sound. The ground and runway setters feed the state checks and must be
 * set before ticks matter.
 */
package airport

import app.core.Clock
import app.core.DebugFlags
import app.sound.AbstractSound
import app.time.Timer
import math.MathUtil
import kotlin.math.PI
import kotlin.math.abs

class LandingPlane(plane: PlanePart) : PlaneBehavior(plane) {

    private var brakeDistance = 0f
    /**
     * Captured once at construction and used to map the screen position to a pan value.
     */
    private var screenWidth = plane.requiredContext.getViewWidth()

    private fun playTireScreech() {
        val planesPart = plane.getPlanesPart()
        val player = planesPart.soundPool
        player?.startSound("airport/tire_screech", 1f, 0f, 0)
    }

    fun setGroundY(groundY: Float) {
        this.groundY = groundY
    }

    fun setRunwayStartX(runwayStartX: Float) {
        this.runwayStartX = runwayStartX
    }

    fun setRunwayEndX(runwayEndX: Float) {
        this.runwayEndX = runwayEndX
    }

    override fun doFinish() {
        this.landingSound?.release()
        this.landingSound = null
    }

    override fun onEnabledChanged(enabled: Boolean) {
        super.onEnabledChanged(enabled)
        val paused = !enabled
        if (!paused) {
            // Stamps the time on resume, so the next tick measures elapsed time from here.
            this.lastTimeMs = Clock.currentTimeMs()
        }
        // The sound pauses and resumes together with the behavior.
        this.landingSound?.setPaused(paused)
    }

    override fun doStart() {
        this.lastTimeMs = Clock.currentTimeMs()
        // The braking distance equals four seconds of travel. For example, vx = -50 gives 200, and
        // because the plane moves left, it starts 200 further right.
        this.brakeDistance = abs(this.actor.vx) * 4000f / 1000f
        var actor = this.actor
        actor.worldX = actor.worldX + if(this.actor.vx > 0f) -this.brakeDistance else this.brakeDistance
        val soundManager = plane.context2.soundManager
        val sound = AbstractSound.create(soundManager, "airport/landing_full")
        this.landingSound = sound
        // The sound starts at volume 0, and the first tick sets the real volume.
        sound.setVolume(0f)
        sound.setPaused(!this.isEnabled)
        sound.setLooping(true)
    }

    override fun onTimer(timer: Timer) {
        val scale = plane.scaleFactor
        val currentTimeMs = Clock.currentTimeMs()
        // Elapsed time is in milliseconds, compressed or stretched by the debug time scale.
        val deltaTime = (currentTimeMs - this.lastTimeMs) / DebugFlags.scale
        this.lastTimeMs = currentTimeMs
        val dxDelta = this.actor.vx * deltaTime / 1000f
        this.actor.worldX = this.actor.worldX + dxDelta
        var pitchDegrees = 0f
        var volume = 1f
        if ("flyIn" == this.stateName) {
            var distanceToRunway = if (actor.vx > 0f)
                this.runwayStartX - actor.worldX
            else
                actor.worldX - runwayEndX

            // The volume rises as the plane nears the runway. With brakeDistance 200 and a
            // distance of 50, the volume is 1 - 50/200 = 0.75.
            volume = if (distanceToRunway < this.brakeDistance)
                1f - distanceToRunway / this.brakeDistance
            else
                1f
            if (distanceToRunway < 0f) {
                this.stateName = "landing"
            }
        } else if ("landing" == this.stateName) {
            this.actor.worldY = this.actor.worldY + this.actor.vy * deltaTime / 1000f
            // The pitch is scaled from the height above the ground, 0 to 400 × scale, onto 2 to 10
            // degrees.
            pitchDegrees = MathUtil.map(
                this.groundY - this.actor.worldY,
                0f,
                400f * scale,
                2f,
                10f
            )
            if (this.actor.vy < 20f * scale) {
                pitchDegrees = 0f
            }
            // Touchdown happens only while descending (vy > 0). y is clamped to the ground so the
            // plane does not sink below it.
            if (this.actor.vy > 0f && this.actor.worldY >= this.groundY) {
                this.actor.worldY = this.groundY
                this.stateName = "taxi"
                this.playTireScreech()
            }
        } else if ("taxi" == this.stateName) {
            var distanceToRunway = if (this.actor.vx > 0f)
                this.runwayEndX - this.actor.worldX
            else
                this.actor.worldX - this.runwayStartX
            // Within 200 × scale of the runway end the volume fades linearly. At half that
            // distance it is 0.5.
            volume = if (distanceToRunway < 200f * scale)
                distanceToRunway / (200f * scale)
            else
                1f
            if (distanceToRunway < 0f) {
                this.finish()
                // The early return skips the rotation and sound update after finishing.
                return
            } else {
                // NaN marks the first taxi tick, where the touchdown x is recorded and the pitch
                // starts at 2 degrees. After that the pitch eases toward 0 over 200 × scale of
                // travel.
                if (this.touchdownX.isNaN()) {
                    this.touchdownX = this.actor.worldX
                    pitchDegrees = 2f
                } else {
                    pitchDegrees = MathUtil.map(
                        abs(this.actor.worldX - this.touchdownX),
                        0f,
                        200f * scale,
                        2f,
                        0f
                    )
                }
                if (abs(this.actor.vx) > 150f * scale) {
                    // This deceleration is applied per tick rather than per unit of time, so it
                    // stops once the speed is at or below 150 × scale.
                    this.actor.vx *= 0.991f
                }
            }
        }
        // The pitch sign follows the direction of travel, and the value is converted from degrees
        // to radians. For example, 2 degrees moving right gives about -0.0349.
        this.actor.rotation = ((if(dxDelta > 0f) -pitchDegrees else pitchDegrees) * PI / 180f).toFloat()
        this.landingSound?.let {
            // screenX / width × 2 - 1 maps the left edge to pan -1 and the right edge to pan 1.
            it.setPan(this.actor.screenX / screenWidth * 2 - 1)
            it.setVolume(volume * 1f)
        }
    }

    private var groundY: Float = 0.0f
    /**
     * This stays NaN until the first taxi tick.
     */
    private var touchdownX = Float.NaN
    private var landingSound: AbstractSound? = null
    private var runwayStartX: Float = 0.0f
    private var runwayEndX: Float = 100f
    private var stateName = "flyIn"
    private var lastTimeMs = 0L

    companion object {

    }
}
