/*
 * Animates one smoke puff bitmap for its owning Smoke, which calls start when the puff is spawned
 * or reused, update on each tick, and onSmokeChange whenever smoke parameters are refreshed. start
 * takes a snapshot of the smoke's alpha and timing values, places the bitmap at the smoke origin,
 * and picks a random velocity, spin and scale. update follows a three-phase alpha timeline
 * (fade-in, hold, fade-out), recomputes it when the current phase ends, and moves the bitmap by
 * per-tick velocities. Once alpha drops below zero the puff hides itself and sets finished, which
 * Smoke uses to move it into its pool.
 */
package app.smoke

import app.core.Log2
import gl.particles.Vector2
import rs.lib.mp.pixi.TextureBitmap
import random.RandomSource
import kotlin.math.sqrt

class Puff(
    private val dob: TextureBitmap,
    private val smoke: Smoke,
) {
    /**
     * Set by hide, and cleared by Smoke when the puff is taken back out of the pool.
     */
    var finished = false
    private var startMs = 0L
    private var alpha = 1f
    private var alphaStep = 0f
    /**
     * Alpha at age 0. The timeline ramps from this value to endValue over fadeInMs, holds until
     * age fadeOutMs, then falls by fadeRate alpha per second.
     */
    private var startValue = 0f
    private var endValue = 0f
    private var fadeInMs = 0L
    private var fadeOutMs = 0L
    private var fadeRate = 0f
    private var scale = 0f
    private var maxScale = 0f
    private var rotationStep = 0f
    /**
     * Age in ms at which the current alpha phase ends and must be recomputed.
     */
    private var stateEndMs = 0L
    var x = 0f
        private set
    var y = 0f
        private set
    private var velocityX = 0f
    private var velocityY = 0f
    private var gravity = 0f
    private var baseVelX = 0f
    private var baseVelY = 0f

    fun detach() {
        smoke.getRoot().removeChild(dob)
    }

    fun hide() {
        dob.isVisible = false
        finished = true
    }

    fun update(timeMs: Long) {
        // stateEndMs is compared with age, not with absolute time; start resets it to 0, so the
        // update at the end of start computes the first phase.
        if (timeMs - startMs >= stateEndMs) {
            updateTimeState2(timeMs)
        }
        alpha += alphaStep
        if (alpha < 0f) {
            hide()
            return
        }
        dob.alpha = alpha
        x += velocityX
        val updatedX = x
        velocityY += gravity
        y += velocityY
        dob.x = updatedX
        dob.y = y
        // Scale grows by adding maxScale on every tick, so a puff keeps expanding for its whole
        // life.
        dob.scale = dob.scale + maxScale
        dob.rotation = dob.rotation + rotationStep
    }

    fun onSmokeChange(timeMs: Long) {
        if (timeMs == -1L) {
            Log2.logSevere("handleSmokeChange(), currentMs is undefined")
        }
        updateTimeState2(timeMs)
        updateVelocityX()
        val spread = smoke.spread / smoke.getTickMs()
        // maxScale is only ever raised here, never lowered.
        if (spread > maxScale) {
            maxScale = spread
        }
    }

    fun start(timeMs: Long) {
        startMs = timeMs
        stateEndMs = 0L
        captureSmokeState()
        alpha = 1f
        alphaStep = 0f
        resetMotion()
        randomXY()
        val fps = smoke.getFps()
        val wind = smoke.windValue
        // Example: wind 0 gives windLength 5, so spreadX equals sizeFactor and spreadY is 0; wind
        // 5 gives about 7.07, so both spreads are about 0.71 × sizeFactor.
        val windLength = sqrt(wind * wind + 25)
        val sizeFactor = smoke.sizeFactor
        val spreadX = 5 * sizeFactor / windLength
        val spreadY = sizeFactor * wind / windLength
        baseVelX = randomBetween(-spreadX, spreadX) / fps
        baseVelY = randomBetween(-spreadY, spreadY) / fps
        baseVelX += smoke.accelX / fps
        baseVelY += smoke.accelY / fps
        updateVelocityX()
        updateVelocityY()
        // Random initial spin of up to a quarter of pi in either direction
        rotationStep = if (smoke.randomRotation) {
            randomBetween(-0.7853982f, 0.7853982f)
        } else {
            0f
        }
        rotationStep /= fps
        dob.rotation = 0f
        scale = randomBetween(smoke.scaleRange.min, smoke.scaleRange.max)
        dob.scaleX = scale
        dob.scaleY = scale
        maxScale = smoke.spread / fps
        dob.isVisible = true
        update(timeMs)
    }

    private fun captureSmokeState() {
        startValue = smoke.spawnCount
        endValue = smoke.speedFactor
        fadeInMs = smoke.lifeStartMs
        fadeOutMs = smoke.lifeMs
        fadeRate = smoke.puffRate
    }

    private fun resetMotion() {
        x = 0f
        velocityX = 0f
        y = 0f
        velocityY = 0f
        gravity = 0f
    }

    // Places the puff at the smoke origin expressed in the root container's coordinates
    private fun randomXY() {
        val root = smoke.getRoot()
        // With no separate puff container the bitmap lives inside the smoke itself, so the origin
        // already set by resetMotion is correct.
        if (smoke === root) {
            return
        }
        var globalX = 0f
        var globalY = 0f

        val localPoint = Vector2()
        localPoint.components[0] = globalX
        localPoint.components[1] = globalY
        smoke.localToGlobal(localPoint, localPoint)
        root.globalToLocal(localPoint, localPoint)

        x = localPoint.components[0]
        y = localPoint.components[1]
    }

    private fun updateVelocityX() {
        val fps = smoke.getFps()
        velocityX = baseVelX + smoke.windForce / fps
    }

    private fun updateVelocityY() {
        val fps = smoke.getFps()
        val upwardPower = 5.4f
        val gravitySpeed = 0.2f
        // Subtracting moves the puff toward negative y on every tick, and gravity adds a further
        // negative velocity change on each tick.
        velocityY = baseVelY - upwardPower / fps
        gravity = (-gravitySpeed) / (fps * fps)
    }

    private fun updateTimeState2(timeMs: Long) {
        if (timeMs == -1L) {
            Log2.logSevere("updateTimeState(), currentMs is undefined")
            return
        }
        val age = timeMs - startMs
        // The snapshot is retaken only when the smoke's puffRate has risen above the captured one,
        // so lowering puffRate leaves this puff's timeline unchanged.
        if (smoke.puffRate > fadeRate) {
            captureSmokeState()
        }
        val stepMs = smoke.getTickMs()

        if (age <= fadeInMs) {
            // Example: fading from 0 to 1 over 500 ms with 50 ms ticks gives a step of 0.1 per
            // tick, so age 100 ms yields alpha 0.2.
            alpha = startValue + (age * ((endValue - startValue) / (fadeInMs.toFloat() / stepMs))) / stepMs
            alphaStep = (endValue - startValue) / (fadeInMs.toFloat() / stepMs)
            stateEndMs = fadeInMs
        } else if (age <= fadeOutMs) {
            alpha = endValue
            alphaStep = 0f
            stateEndMs = fadeOutMs
        } else {
            // Converts alpha per second into alpha per tick: fadeRate 0.05 with 50 ms ticks gives
            // −0.0025, so alpha 1 reaches zero after 400 ticks.
            alphaStep = -fadeRate / (1000f / stepMs)
            alpha = endValue + (age - fadeOutMs) * alphaStep / stepMs
            // The large stateEndMs keeps update from recomputing this final phase.
            stateEndMs = 1000000L
        }
    }

    companion object {
        private fun randomBetween(from: Float, until: Float): Float {
            return from + RandomSource.Default.nextFloat() * (until - from)
        }
    }
}
