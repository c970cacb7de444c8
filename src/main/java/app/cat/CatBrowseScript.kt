/*
 * Drives a cat through three states: initial, walking and sitting. Starting registers a control
 * point listener and begins a ManWalk sub-script. While walking, a turn timer keeps nudging the
 * target speed. Once a walk timer expires, the cat slows and waits for lastX to become NaN, then
 * cancels the walk and sits. While sitting, a sit timer picks between turning, swapping pose and
 * walking again. Finishing removes the listener, so doStart and doFinish must be paired.
 */
package app.cat

import app.core.DirectionUtils
import app.core.Size
import random.RandomSource
import app.random.RandomUtils
import app.walk.CreatureState
import app.walk.ManWalk
import rs.lib.mp.event.ObjectEventListener

class CatBrowseScript(cat: Cat): CreatureState(cat) {

    private var currentScript: ManWalk? = null

    private var state = 0 // 0 - initial, 1 - walking, 2 - sitting
    @JvmField
    var leftBound = 0f
    @JvmField
    var rightBound = 0f

    private var reachedEdge: Boolean = false

    private var walkTimer: Float = -1f
    private var sitTimer: Float = -1f
    private var turnTimer: Float = -1f

    private fun startWalking() {
        state = 1
        reachedEdge = false

        val script = ManWalk(creature)
        currentScript = script
        creature.lastX = creature.heading

        walkTimer = rangeWalkInterval.random()
        turnTimer = rangeTurnInterval.random()

        runSubScript(script)
    }

    private fun stopWalking() {
        finish()
    }

    /**
     * Moves the target speed in lastX by one eighth of the speed range, scaled by speedFactor, up
     * or down by a coin flip, then clamps it to the scaled range. With speedFactor 1 the step is
     * (0.12-0.02)/8 = 0.0125, so baseScale 0.1 gives 0.1125 or 0.0875, and 0.115 moving upward
     * clamps to 0.12.
     */
    private fun walkAwayFromEdge() {
        val speedRange = Cat.speedRange
        val deltaRange = (speedRange.max - speedRange.min) / 8f

        var toHeading = 0.04f * creature.speedFactor

        var referenceScale = creature.baseScale - toHeading
        if ((referenceScale < 0f) == (RandomSource.instance.nextFloat() < 0.5f)) {
            toHeading = -deltaRange
        } else {
            toHeading = deltaRange
        }

        toHeading *= creature.speedFactor

        val minSpeed = speedRange.min * creature.speedFactor
        val maxSpeed = speedRange.max * creature.speedFactor

        referenceScale = creature.baseScale + toHeading
        if (referenceScale < minSpeed) referenceScale = minSpeed
        if (referenceScale > maxSpeed) referenceScale = maxSpeed

        creature.lastX = referenceScale
    }

    private fun startSitting() {
        state = 2

        creature.body.trackName = "default"
        creature.body.setArmature(if (RandomSource.instance.nextFloat() < 0.5) "SitUp" else "SitDown")

        sitTimer = rangeSitInterval.random()
    }

    /**
     * On each control point, finishes the script once the cat has passed rightBound with a
     * positive direction sign or leftBound with a negative one.
     */
    private val controlPointListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val sign = creature.directionSign
            if (   (sign > 0 && creature.worldX > rightBound)
                || (sign < 0 && creature.worldX < leftBound)
            ) {
                stopWalking()
            }
        }
    }

    fun onTapped() {
        if (state == 2) {
            startWalking()
        }

        val speedRange = Cat.speedRange
        // Tapping sets heading, lastX and baseScale all to top speed, e.g. 0.12 at speedFactor 1.
        // A sitting cat first starts walking again.
        val newSpeed = speedRange.max * creature.speedFactor
        creature.heading = newSpeed
        creature.lastX = newSpeed
        creature.baseScale = newSpeed
    }

    override fun doFinish() {
        // Only a walking script returns to the initial state; a sitting one keeps state 2.
        if (state == 1) {
            state = 0
        }

        creature.onControlPoint.remove(controlPointListener)
    }

    override fun doStart() {
        creature.onControlPoint.add(controlPointListener)
        startWalking()
    }

    override fun doTick(deltaTime: Long) {
        when (state) {
            1 -> {
                if (walkTimer != -1f) {
                    walkTimer -= deltaTime
                    if (walkTimer < 0f) {
                        walkTimer = -1f
                        reachedEdge = true

                        creature.heading = creature.baseScale
                        // When the walk times out, heading is set to baseScale and lastX to the
                        // minimum scaled speed, 0.02 times speedFactor.
                        creature.lastX = creature.speedFactor * 0.02f
                    }
                } else if (reachedEdge) {
                    if (creature.lastX.isNaN()) {
                        // checkNotNull throws if no walk was ever started.
                        checkNotNull(currentScript).cancel()
                        startSitting()
                    }
                }

                if (!reachedEdge) {
                    turnTimer -= deltaTime.toFloat()
                    if (turnTimer < 0f) {
                        walkAwayFromEdge()
                        turnTimer = RandomUtils.randomInRange(rangeTurnInterval)
                    }
                }
            }
            2 -> {
                if (sitTimer != -1f) {
                    sitTimer -= deltaTime.toFloat()
                    if (sitTimer < 0f) {
                        sitTimer = -1f

                        val random = RandomSource.instance
                        // The second draw is independent, so the odds are 10% reverse direction,
                        // 0.9 × 0.2 = 18% pose swap and 72% walk.
                        if (random.nextFloat() < 0.1f) {
                            creature.direction = DirectionUtils.reverse(creature.direction)
                            sitTimer = rangeSitInterval.random()
                        } else if (random.nextFloat() < 0.2f) {
                            creature.body.let {
                                val current = it.currentArmature
                                it.setArmature(if  (current?.name == "SitDown") "SitUp" else "SitDown")
                            }
                            sitTimer = rangeSitInterval.random()
                        } else {
                            startWalking()
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val rangeWalkInterval = Size(1000f, 60000f)
        private val rangeSitInterval = Size(500f, 15000f)
        private val rangeTurnInterval = Size(1000f, 15000f)
    }
}
