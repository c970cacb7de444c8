package app.horse.behavior

import app.core.DebugFlags
import app.core.Log2
import app.horse2.HorseSprite
import app.script.MotionTween
import app.script.ScriptQueue
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener

/**
 * Walks the horse by running HorseStepScript for the legs and moving worldX on its own timer. It
 * finishes at stopX or when the step script finishes.
 */
class HorseMoveScript(horse: HorseSprite) : HorseBehavior(horse) {
    private var moveTimer: Timer? = null

    var speedScale = 1.0f
        private set

    private val stepScript = HorseStepScript(horse)

    private var speed: Float = 1.0f

    private var stopX: Float = Float.NaN

    private var lastDirection = 0

    private val stepListener: MotionTween.MotionListener = object : MotionTween.MotionListener {
        override fun onFinished(motion: MotionTween) {
            startMove()
        }
    }

    private fun checkStop() {
        // NaN means no stop point. For direction 1, x decreases, so the stop is passed once worldX
        // drops below stopX.
        if (stopX.isNaN()) return

        if (horse.direction == 1) {
            if (horse.worldX < stopX) {
                finish()
            }
        } else if (horse.worldX > stopX) {
            finish()
        }
    }

    private val moveListener = object : MotionTween.MotionListener {
        override fun onFinished(motion: MotionTween) {
            // Stop is checked once per step, so the horse can overshoot stopX by up to one step's
            // travel.
            checkStop()
        }
    }

    private fun startMove() {
        val horseRole = horse.role
        var roleSpeed = if (horseRole == 1) 15.0f else 22.0f
        val headDown = horse.headDown
        if (headDown) {
            roleSpeed = 4.0f
        }

        val moveSpeed = if (horse.direction == 1) -roleSpeed else roleSpeed

        stepScript.callback = tweenListener
        stepScript.onComplete = this.moveListener
        stepScript.isEnabled = this.isEnabled
        stepScript.start()

        // moveTimer is created in doStart before any sub-script runs, so it is set by the time
        // this is called.
        val timer = checkNotNull(moveTimer)
        // Example: roleSpeed 22, horse.scale 1, duration 33 and DebugFlags.scale 1 give about 0.67
        // per tick.
        speed = moveSpeed * horse.scale / timer.duration / DebugFlags.scale.toFloat()

        updateTimer()
    }

    private fun updateTimer() {
        moveTimer!!.isPaused = !isEnabled
    }

    fun setStepCount(value: Int) {
        stepScript.setStepsLeft(value)
    }

    fun setStopXScaled(value: Float) {
        // stopX is kept in unscaled world units.
        stopX = value / horse.zScale
    }

    fun setStopX(value: Float) {
        stopX = value
    }

    override fun doCancel() {
        val timerCb = timerListener
        val t = moveTimer
        if (t != null) {
            t.dispatcher.removeListener(timerCb)
        }

        moveTimer?.stop()
        moveTimer = null

        if (stepScript.running) {
            stepScript.cancel()
        }
    }

    override fun onEnabledChanged(value: Boolean) {
        if (!stepScript.running) return

        stepScript.isEnabled = value
        updateTimer()
    }

    override fun doStart() {
        if (horse.isDisposed) {
            Log2.logSevere("disposed, horse.script=" + horse.script + ", timer=" + moveTimer)
            // Returns without finishing, so the script stays running.
            return
        }

        // Example: speedScale 1 and step speed 30 give 1000 / 30 = 33.3, truncated to 33 ms.
        moveTimer = Timer((1000.0f / (speedScale * stepScript.speed)).toLong())
        moveTimer!!.dispatcher.addListener(timerListener)

        val subScript = ScriptQueue()
        val isTurning = lastDirection != 0 && horse.direction != lastDirection
        val stopReached =
            !stopX.isNaN() && ((horse.direction == 2 && stopX < horse.worldX) || ((horse.direction == 1) && (stopX > horse.worldX)))
        // A stop point already behind the horse makes it idle (turn) and then walk again.
        if (stopReached || isTurning) {
            subScript.enqueue(IdleScript(horse))
            subScript.enqueue(HorseWalkBehavior(horse))
        } else if (horse.stepPhase == 0) {
            subScript.enqueue(HorseWalkBehavior(horse))
        }

        if (subScript.queueSize != 0) {
            runSubScriptWithCallback(subScript, this.stepListener)
        } else {
            startMove()
        }
    }

    private val timerListener = RunTimerListener(horse, this)

    private class RunTimerListener(
        private val horse: HorseSprite,
        private val script: HorseMoveScript
    ) : ObjectEventListener<Any?> {
        fun onMoveTick(timer: Timer) {
            if (horse.isDisposed) {
                Log2.logSevere("disposed, horse.script=" + horse.script + ", myTimer=" + script.moveTimer)
                return
            }

            val stepPlayer = checkNotNull(script.stepScript.track)
            // The frame rate is reset every tick from speedScale, replacing the rate
            // HorseStepScript set at start.
            stepPlayer.setFrameRate((30 * script.speedScale).toInt())

            val frameNo = stepPlayer.movieClip.frameIndex + 1

            if (horse.role == 1) {
                val headDown = horse.headDown

                if (headDown) {
                    // no forward movement on these frames of the head-down walk
                    if (frameNo < 15 || (frameNo in 40..62) || frameNo >= 90) {
                        return
                    }
                }
            }

            // Movement is per tick and independent of step progress, except on the held frames
            // above.
            horse.worldX += script.speed
        }

        override fun onEvent(event: Any?) {
            onMoveTick(event as Timer)
        }
    }

    private val tweenListener = object : MotionTween.MotionListener {
        override fun onFinished(motion2: MotionTween) {
            if (!running) {
                return
            }

            finish()
        }
    }
}
