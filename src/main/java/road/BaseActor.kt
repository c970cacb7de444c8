/*
 * Extends CharacterWalker with custom states numbered from 1000 up. setState2 gives each one a
 * one-shot Spine animation, and update2 applies the matching per-tick physics. Every such state
 * returns to state 3 once the track-0 animation completes or is missing, and lower state numbers
 * go to the base class unchanged. computeSpeed allows movement only during set parts of idle
 * clips, while getTransitionDelay and getRotationAnim choose blends and turn clips. update2 also
 * eases worldZ toward targetZ while smoothTime lasts, then caps worldZ against the route graph.
 */
package road

import app.core.DirectionUtils
import app.core.Log2
import gl.particles.ActorTransform
import gl.particles.Vector2
import app.landscape4.CharacterWalker
import app.spine.SpineActor
import math.MathUtils
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random

abstract class BaseActor(actor: SpineActor) : CharacterWalker("cat", actor) {
    /**
     * Seconds of Z easing left; set through setSmoothTime and reduced by dt in seconds each
     * update.
     */
    private var smoothTime = 0f
    private var targetZ = 0f

    init {
        turnMode = 2
        animTimeScale = 1f
        setWalkSpeedValue(48f)
        setRunSpeed(200f)
        friction = 1f
        turnRate = 1f
        // Gives each actor its own speed multiplier in [0.9, 1.1).
        speedFactor = Random.nextFloat() * 0.2f + 0.9f
        acceleration = 2f
    }

    /**
     * Acts only on points the route classifies as 2 whose nearest graph point has a second
     * component of at least 0.1; worldZ is then capped at that value.
     */
    private fun snapToGround() {
        val point = position
        val pointKind = route.classifyPoint(point)
        if (pointKind != 2) return
        val onGraphPoint = route.nearestPointOnGraph(point)
        if (onGraphPoint.components[1] < 0.1f) return
        actor.worldZ = min(actor.worldZ, onGraphPoint.components[1])
    }

    override fun setState2(state2: Int, arg: Int) {
        if (isLogEnabled) {
            Log2.logInfo("===${actor.name}.setState(${getStateName(state2)}, ${arg})")
        }

        // Custom states start at 1000, so any lower value is a base-class state.
        if (state2 < 1000) {
            super.setState2(state2, arg)
            return
        }

        setStateValue(state2)
        setStateArg(arg)

        when (this.state2) {
            TURN -> {
                // A sign of -1 gives 0 and +1 gives 1; when arg already matches, no turn is needed
                // and the actor goes straight to state 3.
                val newArg = (DirectionUtils.sign(direction) + 1) / 2
                if (arg == newArg) {
                    setState2(3)
                } else {
                    // Turning makes the actor visible again, since run starts it with alpha 0.
                    spine.alpha = 1f
                    playAnimation(0, "$animPrefixValue/turn", false)
                }
            }
            STOP_RUN -> {
                playAnimation(0, "run/stop", false, true)
                setWalkMode()
            }
            START_RUN -> {
                spine.alpha = 1f
                setRunMode()
                playAnimation(0, "run/start", false, false)
            }
            SIT -> {
                playAnimation(0, "idle/seat", false, true)
            }
            BUTTERFLY -> {
                playAnimation(0, "idle/jumping_butterfly", false, true)
            }
            LIE -> {
                playAnimation(0, "idle/lies_down", false, true)
            }
            GETUP -> {
                playAnimation(0, "idle/rises", false, true)
                // Getting up clears the velocity so the actor starts from rest.
                setVelocity(ActorTransform(0f))
            }
            RUBS -> {
                playAnimation(0, "idle/rubs", false, true)
            }
            SHAKE -> {
                playAnimation(0, "idle/shakes_off", false, true)
            }
            STRETCH -> {
                playAnimation(0, "idle/stretching", false, true)
            }
            LOOK_BACK -> {
                playAnimation(0, "idle/turn_back_and_back", false, true)
            }
            YAWN -> {
                playAnimation(0, "idle/yawns_in_profile", false, true)
            }
        }
    }

    override fun run() {
        // Starts hidden; only the TURN and START_RUN paths set alpha back to 1.
        spine.alpha = 0f
        spine.skeleton.setSkin("orange")
        super.run()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dtSecond = dt * 0.001f

        when (state2) {
            TURN -> {
                // Damps motion toward zero while the turn plays; when it ends, the direction is
                // flipped and the current speed is carried into the new direction.
                applyPhysics(ActorTransform(0f), 4f, dtSecond)

                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    setDirectionValue(DirectionUtils.opposite(direction))
                    val vx = currentSpeed * DirectionUtils.sign(direction)
                    setVelocity(ActorTransform(vx, 0f, 0f))
                    stopMoving()
                    setState2(3)
                }
            }
            STOP_RUN -> {
                // Direction 2 pushes toward positive x and any other value toward negative x;
                // START_RUN uses strength 2 where STOP_RUN uses 4.
                val forceDirection = if (direction == 2) 1f else -1f
                applyForce(Vector2(currentSpeed * forceDirection, 0f), 4f, dtSecond)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    setState2(3)
                }
            }
            START_RUN -> {
                val forceDirection = if (direction == 2) 1f else -1f
                applyForce(Vector2(currentSpeed * forceDirection, 0f), 2f, dtSecond)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    setState2(3)
                }
            }
            SIT, BUTTERFLY, LIE, GETUP, RUBS, SHAKE, STRETCH, LOOK_BACK, YAWN -> {
                val forceDirection = if (direction == 2) 1f else -1f
                // Idle clips move only where computeSpeed allows it; at zero speed the fixed
                // strength 4 is used, otherwise forceStrength.
                var speed = computeSpeed()
                var strength = 4f
                if (speed > 0f) {
                    strength = forceStrength
                }
                applyForce(Vector2(speed * forceDirection, 0f), strength, dtSecond)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    setState2(3)
                }
            }
        }

        if (smoothTime > 0f) {
            smoothTime -= dtSecond
            // Exponential easing keeps exp(-2·dt) of the gap each tick, e.g. dt 0.5 s keeps about
            // 37 percent, so a gap of 10 shrinks to about 3.7.
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp(-2f * dtSecond)
        }

        snapToGround()
    }

    /**
     * Only walk/45 toward z and walk/from_45 away from z get an intermediate rotation clip;
     * walk/90, walk/from_90 and all other inputs return null.
     */
    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {

        when (walkAnim) {
            "walk/45" -> {
                if (z) {
                    return "$animPrefixValue/45_to_90"
                }
            }
            "walk/90" -> {}
            "walk/from_90" -> {}
            "walk/from_45" -> {
                if (!z) {
                    return "$animPrefixValue/from_45_to_from_90"
                }
            }
        }

        return null
    }

    override fun computeSpeed(): Float {
        val trackEntry = spine.state.getCurrent(0) ?: return 0f
        val animationName = trackEntry.getAnimationName()
        // progr is the fraction of the clip played, e.g. trackTime 1.0 over duration 1.2 gives
        // about 0.83, past the 0.8 and 0.75 thresholds below, so both clips are moving.
        val progr = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
        val speed = walkSpeed * speedFactor

        when (animationName) {
            "idle/turn_back_and_back" -> {
                return if (progr > 0.8f) speed else 0f
            }
            "idle/shakes_off" -> {
                return if (progr > 0.75f) speed else 0f
            }
            "walk/stop" -> {
                return if (progr < 0.75f) speed else 0f
            }
            "run/end" -> {
                return speed
            }
            "idle/rubs" -> {
                if (progr > 0.5f) {
                    // Over the second half of rubs, speed is scaled by clampedInverseLerp between
                    // 0.5 and 1.
                    return MathUtils.clampedInverseLerp(progr, 0.5f, 1f) * speed
                }
                return 0f
            }
            else -> return super.computeSpeed()
        }
    }

    override fun findFlipAnims(cur: String, next: String): Array<String> {
        // Every flip uses the single turn clip under the current animation prefix.
        return arrayOf("$animPrefixValue/turn")
    }

    override fun getStateName(state2: Int): String {
        return when (state2) {
            TURN -> "TURN"
            STOP_RUN -> "STOP_RUN"
            START_RUN -> "START_RUN"
            SIT -> "SIT"
            BUTTERFLY -> "BUTTERFLY"
            LIE -> "LIE"
            GETUP -> "GETUP"
            RUBS -> "RUBS"
            SHAKE -> "SHAKE"
            STRETCH -> "STRETCH"
            LOOK_BACK -> "LOOK_BACK"
            YAWN -> "YAWN"
            else -> super.getStateName(state2)
        }
    }

    protected fun setTargetZ(value: Float) {
        targetZ = value
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Pairs are checked in order and the first match wins; unmatched pairs fall back to the
        // base delay.
        if (cur == "walk/default" && next == "walk/turn") return 0.1f
        else if (cur == "run/default" && next == "run/turn") return 0.1f
        else if (walkAnimNames.contains(next)) return 0.2f
        else if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        else if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        else if (cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        else if (cur.startsWith("idle/") && next == "walk/default") return 0.25f
        else if (cur == "idle/rubs" && next == "walk/default") return 0.1f
        return super.getTransitionDelay(cur, next)
    }

    protected fun setSmoothTime(value: Float) {
        smoothTime = value
    }

    companion object {
        /**
         * Kept at 1000 and above so setState2 does not hand them to the base class.
         */
        const val TURN = 1000
        const val STOP_RUN = 1001
        const val START_RUN = 1002
        const val SIT = 1003
        const val BUTTERFLY = 1004
        const val LIE = 1005
        const val GETUP = 1006
        const val RUBS = 1007
        const val SHAKE = 1008
        const val STRETCH = 1009
        const val LOOK_BACK = 1010
        const val YAWN = 1011
    }
}
