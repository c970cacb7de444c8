/*
 * Brings a horse that is mid-step to a halt. It plays the sprite's stop action while a 33 ms timer
 * slides worldX by a fixed amount per tick. When the action ends, it tears down the timer, resets
 * stepPhase to 0, calls controlPoint and finishes. A horse already at stepPhase 0 finishes at
 * once.
 */
package app.horse.behavior

import app.horse2.HorseSprite
import app.core.DebugFlags
import app.script.MotionTween
import app.time.Timer
import app.ui3.TrackScript
import rs.lib.mp.event.ObjectEventListener

class HorseMoveScript2(horse: HorseSprite) : HorseBehavior(horse) {
    private var moveTimer: Timer? = null
    private var myMotion: TrackScript? = null
    private var speedPerFrame = 1.0f

    private val timerListener = MoveTimerListener(horse, this)

    private val stopListener = object : MotionTween.MotionListener {
        override fun onFinished(motion: MotionTween) {
            // A finish that arrives after the script stopped running changes nothing.
            if (!running) {
                return
            }

            moveTimer?.let {
                it.stop()
                it.dispatcher.removeListener(timerListener)
                moveTimer = null
            }
            myMotion = null
            horse.stepPhase = 0
            horse.controlPoint()

            finish()
        }
    }

    private fun updateMoveTimer() {
        // Pauses the slide while the behavior is disabled; moveTimer must already be set.
        moveTimer!!.isPaused = !isEnabled
    }

    override fun doCancel() {
        moveTimer?.let {
            it.stop()
            it.dispatcher.removeListener(timerListener)
            moveTimer = null
        }

        myMotion?.cancel()

        myMotion = null

        // When cancelled is already set, stepPhase and the control point are left as they are.
        if (this.cancelled) return

        horse.stepPhase = 0

        horse.controlPoint()
    }

    override fun onEnabledChanged(value: Boolean) {
        myMotion?.let {
            it.isEnabled = value
            updateMoveTimer()
        }
    }

    override fun doStart() {
        if (horse.stepPhase == 0) {
            finish()
        } else {
            val horseRole = horse.role
            // Base speed is 10 for role 1 and 25 otherwise, 8 with the head down; direction 1
            // negates it.
            var roleSpeed = if (horseRole == 1) 10.0f else 25.0f
            val headDown = horse.headDown
            if (headDown) {
                horse.role
                roleSpeed = 8.0f
            }
            val moveSpeed = if (horse.direction == 1) -roleSpeed else roleSpeed
            val tween = horse.createStopAction()
            val motionBag = tween
            motionBag.callback = this.stopListener
            motionBag.isEnabled = isEnabled
            motionBag.start()
            this.myMotion = motionBag
            val timer = Timer(33L)
            // Example: role 0, direction 1 and DebugFlags.scale 1 give -25 / 33 ≈ -0.76 per tick.
            this.speedPerFrame = moveSpeed / timer.duration / DebugFlags.scale.toFloat()
            timer.dispatcher.addListener(this.timerListener)
            this.moveTimer = timer
            this.updateMoveTimer()
        }
    }

    private class MoveTimerListener(
        private val horse: HorseSprite,
        private val parent: HorseMoveScript2
    ) : ObjectEventListener<Any?> {
        fun onTimerTick(event: Timer) {
            horse.worldX = horse.worldX + parent.speedPerFrame
        }

        override fun onEvent(event: Any?) {
            onTimerTick(event as Timer)
        }
    }
}
