package app.horse.behavior

import app.horse2.HorseSprite
import app.random.RandomUtils
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.script.ScriptQueue

class HorseWanderBehavior(horse: HorseSprite) : HorseBehavior(horse) {
    /**
     * NaN means no limit on that side; isOutOfBounds skips a NaN limit.
     */
    private var leftLimit = Float.NaN
    private var rightLimit = Float.NaN

    private val onRandomChoice = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            // Even split between a grazing spell and a head-up walk.
            if (RandomSource.random.nextFloat() < 0.5f) {
                startGrazing()
            } else {
                startHeadDown(false)
            }
        }
    }

    private val onControlPointEvent = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isOutOfBounds()) {
                startTurn()
            }
        }
    }

    private val onRandomCheck = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            // Head-down walk nine times in ten, head-up walk otherwise.
            startHeadDown(RandomSource.random.nextFloat() >= 0.1f)
        }
    }

    private val onGrazeDone = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            val rnd = RandomSource.random
            // Rolls are drawn separately, so head-up walk chance is 0.975 * 0.05, about 4.9%, and
            // turning is 2.5%.
            if (rnd.nextFloat() < 0.025f) {
                startTurn()
            } else if (rnd.nextFloat() < 0.05f) {
                startHeadDown(false)
            } else {
                startGrazing()
            }
        }
    }

    /**
     * Subscribes after starting so each control point can trigger a turn; doFinish removes the
     * same listener.
     */
    override fun doStart() {
        startGrazing()
        val actor = actor as HorseSprite
        actor.onControlPoint.addEventListener(onControlPointEvent)
    }

    override fun doFinish() {
        val actor = actor as HorseSprite
        actor.onControlPoint.removeEventListener(onControlPointEvent)
    }

    private fun startHeadDown(headDown: Boolean) {
        // Both bounds go to randomInt; a head-down walk gets a shorter distance range than a
        // head-up one.
        val distance = if (headDown) RandomUtils.randomInt(1, 7) else RandomUtils.randomInt(2, 20)
        val queue = ScriptQueue()
        val horse = this.horse
        val headDownBehavior = HorseHeadDownBehavior(horse)
        headDownBehavior.mode = if (headDown) 4 else 3
        queue.enqueue(headDownBehavior)
        val script = HorseMoveScript(horse)
        script.setStepCount(distance)
        queue.enqueue(script)
        // onGrazeDone decides the next step, so the loop continues until the script finishes.
        runSubScriptWithCallback(queue, onGrazeDone)
    }

    private fun startGrazing() {
        val script = HorseGrazeBehavior(horse)
        // A 2 to 5 range truncated to Long, so 2, 3 or 4 time units.
        script.duration = RandomUtils.randomFloat(2.0f, 5.0f).toLong()
        // 2.5% chance to override with a long spell of 20 to 29 units.
        if (RandomSource.random.nextFloat() < 0.025f) {
            script.duration = RandomUtils.randomFloat(20.0f, 30.0f).toLong()
        }
        runSubScriptWithCallback(script, onRandomCheck)
    }

    private fun isOutOfBounds(): Boolean {
        // Out of bounds only when past a limit and still facing outward: direction 1 past the left
        // limit, 2 past the right.
        val horse = this.horse
        return !leftLimit.isNaN() && horse.worldX < leftLimit && horse.direction == 1 ||
            !rightLimit.isNaN() && horse.worldX > rightLimit && horse.direction == 2
    }

    private fun startTurn() {
        val actor = horse
        val turnScript = IdleScript(actor)
        runSubScriptWithCallback(turnScript, onRandomChoice)
    }
}
