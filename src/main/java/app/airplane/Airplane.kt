/*
 * Moves a landscape sprite across the view at a speed scaled by its distance, and on a tap makes
 * it loop one to three full circles while speeding up. The tap listener sets the turn targets and
 * switches the state to flying. Then tick, called each frame, eases angular and linear speed
 * toward their targets, advances rotation until it sweeps past the saved target angle, and moves
 * worldX and worldY along the heading. Fog coloring is applied when the plane is added and again
 * whenever the context reports a full or light change.
 */
package app.airplane

import app.core.DirectionUtils
import app.random.RandomUtils
import app.ui3.TapListener
import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import random.RandomSource
import math.MathUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeDelta
import landscape.LandscapeContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class Airplane(landscapeView: LandscapeView3, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Attached to this actor in doAdded and detached in doRemoved, routing taps to stateListener.
     */
    private val eventHandler = TapListener()
    /**
     * Normalized heading in [0, 2π) captured at tap time; a turn step completes each time rotation
     * sweeps past it, i.e. after one full circle.
     */
    private var targetRotation = 0f
    /**
     * Full circles left in the current turn: 1, or 2 with probability 0.15, or 3 with probability
     * 0.05.
     */
    private var turnSteps = 0
    var referenceDistance = 1000f // distance which has scale 1
    var speedScale = 0.5f // at reference distance
    /**
     * Set on the first tap and nothing here clears it, so only the first tap starts a turn.
     */
    private var turning = false

    /**
     * Touch event listener.
     */
    private val stateListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            if (turning) return
            turning = true
            targetAngularSpeed = 0.0026179939f
            angularAcceleration = 1.7453293E-6f
            // New cruise target 3.5 to 5 times the current speed, e.g. 0.05 becomes 0.175 to 0.25;
            // tick eases toward it by acceleration per unit of delta.
            targetSpeed = speed * RandomUtils.randomFloatBetween(3.5f, 5f)
            state = flyingState
            // Adding 2π before % keeps a slightly negative rotation positive, since Kotlin's %
            // keeps the dividend's sign; e.g. -0.1 gives about 6.18.
            targetRotation = ((PI * 2f + rotation) % (PI * 2f)).toFloat()
            turnSteps = 1
            // One draw picks the loop count: r < 0.05 gives 3, 0.05 ≤ r < 0.2 gives 2, otherwise
            // turnSteps stays 1.
            val r = RandomSource.instance.nextDouble()
            if (r < 0.05) {
                turnSteps = 3
            } else if (r < 0.2) {
                turnSteps = 2
            }
        }
    }

    /**
     * Stays idleState until a tap; while in flyingState the plane eases its angular speed and is
     * never passed to exited when off-screen.
     */
    private var state = idleState
    var speed = 0.05f
    var targetSpeed = 0.05f
    /**
     * Change in speed per unit of delta, applied in tick while speed differs from targetSpeed.
     */
    private var acceleration = 0.0002f
    var bankLimit = 5f
    /**
     * Radians per unit of delta; while it is zero tick applies no rotation.
     */
    private var angularSpeed = 0f
    var angularAcceleration = 1.7453293E-6f
    var targetAngularSpeed = 0f

    /**
     * Context event listener.
     */
    private val contextListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleDelta(e as DeltaEvent)
        }

        private fun handleDelta(e: DeltaEvent) {
            if (isDisposed) return
            val delta = e.delta as LandscapeDelta
            // Only full or light changes alter the fog color, so other deltas are ignored.
            if (delta.all || delta.light) {
                applyFog()
            }
        }
    }

    init {
        // ourCount is shared by all instances, giving each one a distinct name suffix.
        name = "airplane-" + ourCount++
        mcDirection = 1
        setDistanceMeters(1000f)
        isInteractive = true
    }

    private fun applyFog() {
        // The color lookup uses the actor's distance plus 1000, e.g. a plane at 1000 m looks up
        // 2000.
        val delta = getDistanceMeters() + 1000
        val tx = requestColorTransform()
        landscapeView.context.findColorTransform(tx, delta)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // Subscribing here and unsubscribing in doRemoved ties context callbacks to the time the
        // actor is added.
        landscapeView.context.changeEvent.add(contextListener)
        eventHandler.attach(this, stateListener)
        applyFog()
    }

    override fun doRemoved() {
        // Both listeners are dropped before super.doRemoved runs.
        landscapeView.context.changeEvent.remove(contextListener)
        eventHandler.detach()
        super.doRemoved()
    }

    /**
     * 0xRrGgBb
     */
    override var color: Int
        get() = super.color
        set(value) {
            val body = container.getChildByName("color")
            body.setColorLight(value)
        }

    public override fun tick(delta: Long) {
        super.tick(delta)
        // angularSpeed starts at zero and is raised only by the flying-state easing below, so the
        // tick on which a tap arrives adds no rotation.
        val isRotationTween = angularSpeed != 0f
        var isComplete = false
        if (isRotationTween) {
            val rotationDirection = DirectionUtils.directionSign(direction)
            // The sign taken from direction turns the plane opposite ways for each facing;
            // multiplying by delta scales the step to frame time.
            val deltaRotation = -angularSpeed * rotationDirection * delta.toFloat()
            // endRotation is the current heading normalized to [0, 2π); startRotation is the
            // heading after this frame's step.
            val endRotation = ((PI * 2.0f + rotation) % (PI * 2.0f)).toFloat()
            val startRotation = ((endRotation + deltaRotation + PI * 2.0f) % (PI * 2.0f)).toFloat()
            // A loop is complete when the target angle lies between the old and new heading,
            // checked in the step's direction.
            isComplete = MathUtil.isAngleBetween(endRotation, startRotation, targetRotation, deltaRotation < 0) ||
                    startRotation == targetRotation
            // Crossing heading π during the last loop lowers the target angular speed and its
            // acceleration, so the rest of that circle is flown more slowly.
            if (MathUtil.isAngleBetween(endRotation, startRotation, PI.toFloat(), deltaRotation < 0) || startRotation == PI.toFloat()) {
                if (turnSteps == 1) {
                    targetAngularSpeed = 0.0006981317f
                    angularAcceleration = 1.0471975E-6f
                }
            }
            rotation = startRotation
        }
        if (state == flyingState) {
            if (angularSpeed != targetAngularSpeed) {
                // move to target speed
                val speedDelta = if (angularSpeed < targetAngularSpeed) {
                    angularAcceleration * delta
                } else {
                    -angularAcceleration * delta
                }
                var speedEnd = angularSpeed + speedDelta
                // d is positive only while the step still leaves the value short of the target;
                // otherwise the value is clamped to it. E.g. from 0 toward 0.0026179939 with
                // acceleration 1.7453293E-6 and delta 16, the step is about 0.0000279 and is
                // taken.
                val d = (targetAngularSpeed - speedEnd) * speedDelta
                if (d > 0) {
                    speedEnd = angularSpeed + speedDelta
                } else {
                    speedEnd = targetAngularSpeed
                }

                angularSpeed = speedEnd
            }
            // Each completed loop decrements turnSteps; at zero the plane returns to idle and
            // stops rotating. Otherwise, on reaching the last loop, a 0.5 chance raises the target
            // speed by 20%.
            if (isComplete) {
                turnSteps--
                if (turnSteps == 0) {
                    state = idleState
                    angularSpeed = 0f
                    targetAngularSpeed = 0f
                } else if (RandomSource.instance.nextDouble() < 0.5 && turnSteps == 1) {
                    targetSpeed *= 1.2f
                }
            }
        }
        if (speed != targetSpeed) {
            // move to target speed
            val speedDelta = if (speed < targetSpeed) acceleration * delta else -acceleration * delta
            // Same overshoot test as above: with speed 0.05, target 0.2, acceleration 0.0002 and
            // delta 16, the step 0.0032 is added, and a step that would pass 0.2 sets speed to
            // 0.2.
            val d = (targetSpeed - (speed + speedDelta)) * speedDelta
            if (d > 0) {
                speed += speedDelta
            } else {
                speed = targetSpeed
            }
        }
        // Nearer planes move faster on screen: at 2000 m with referenceDistance 1000, scale is
        // 0.5.
        val scale = referenceDistance / getDistanceMeters()
        // Direction 2 flips the heading by π, so at rotation 0 vx is -1 for direction 1 (moving
        // left) and +1 for direction 2 (moving right).
        val r = if (direction == 2) rotation + PI.toFloat() else rotation
        val vy = -sin(r.toDouble()).toFloat()
        val vx = -cos(r.toDouble()).toFloat()
        val dx = vx * speed * delta.toFloat() * scale
        worldX += dx
        worldY += vy * speed * delta.toFloat() * scale
        // Exit is tested only at the edge the plane is moving toward, once it is a full width past
        // that edge, and only when it is not in a tap-triggered turn.
        if (dx < 0) {
            if (worldX + width < 0) {
                if (state != flyingState) {
                    exited()
                }
            }
        } else {
            if (worldX - width > landscapeView.fullWidth) {
                if (state != flyingState) {
                    exited()
                }
            }

        }
    }

    companion object {
        private var ourCount = 0
        /**
         * State codes compared against state; only flyingState can be read outside the class.
         */
        private var idleState = 0
        var flyingState = 1
            private set
    }
}
