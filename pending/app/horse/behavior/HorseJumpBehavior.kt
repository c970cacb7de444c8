package app.horse.behavior

import app.horse2.HorseSprite
import app.time.Timer
import app.core.Clock
import rs.lib.mp.event.ObjectEventListener
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.script.ScriptQueue

class HorseJumpBehavior(horse: HorseSprite) : HorseBehavior(horse) {
    /**
     * Negative is upward, since worldY grows toward groundY below.
     */
    private var velocityY = -2f
    private var pendingStop = false
    private var pendingStart = false
    private var started = false
    private var jumping = false
    /**
     * 33 ms ticks, about 30 per second.
     */
    private var frameTimer = Timer(33L)
    private var lastTime = 0L

    var headDownMode: Int = 0
    private val resetListener: MotionListener = ResetStateListener(horse)
    var groundY: Float = 0f

    private val onAnimationEnd = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            startJump()
        }
    }

    private val onControlPointEvent = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyPending()
        }
    }

    private val frameListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            val now = Clock.now()
            // Uses real elapsed time, not the tick period, so late ticks still move the right
            // amount.
            val seconds = (now - lastTime).toFloat() / 1000.0f
            lastTime = now
            // Gravity scaled by 0.1; at 33 ms, velocity grows about 0.032 per tick.
            velocityY += seconds * 9.8f * 0.1f
            val deltaY = velocityY * seconds * 20.0f
            horse.worldY = horse.worldY + deltaY
            // Once falling, the flight animation is stopped at the next control point.
            if (deltaY > 0.0f && jumping) {
                pendingStop = true
            }
            // Landing clamps to ground and ends the behavior.
            if (horse.worldY > groundY) {
                horse.worldY = groundY
                finish()
            }
        }
    }

    /**
     * Pending changes wait for a control point so animations switch at clean frames.
     */
    private fun applyPending() {
        if (pendingStop) {
            pendingStop = false
            stopJump()
        }
        if (pendingStart) {
            pendingStart = false
            startAnimation()
        }
    }

    override fun doStart() {
        val queue = ScriptQueue()
        if (horse.direction != 0) {
            queue.enqueue(HorseResetScript(horse))
        }
        // Head adjusts only when a mode is set and differs from the current head state.
        if (headDownMode != 0 && horse.headDown != (headDownMode == 4)) {
            val script = HorseHeadDownBehavior(horse)
            script.mode = headDownMode
            queue.enqueue(script)
        }
        if (queue.queueSize != 0) {
            runSubScriptWithCallback(queue, onAnimationEnd)
        } else {
            startJump()
        }
    }

    private fun startJump() {
        val timer = this.frameTimer
        timer.events.addEventListener(this.frameListener)
        startFrameTimer()
        // Reset so the first tick does not count time spent in preparation scripts.
        this.lastTime = Clock.now()
        horse.onControlPoint.addEventListener(this.onControlPointEvent)
        started = true
        startAnimation()
    }

    private fun startAnimation() {
        // Guard keeps a second animation queue from starting mid-flight.
        if (this.jumping) return
        val queue = ScriptQueue()
        queue.enqueue(HorseWalkBehavior(horse))
        val animScript = HorseAnimationScript(horse)
        animScript.setDelay(100)
        // -1 repeats the animation without end.
        animScript.setRepeat(-1)
        queue.enqueue(animScript)
        this.jumping = true
        runSubScript(queue)
    }

    private fun stopJump() {
        if (!this.jumping) return
        val queue = ScriptQueue()
        val tween = horse.createStopAction()
        // Clears horse state to 0 once the current tween finishes normally.
        tween.onFinishCallback = this.resetListener
        queue.enqueue(tween)
        queue.enqueue(HorseIdleBehavior(horse))
        this.jumping = false
        runSubScript(queue)
    }

    override fun doFinish() {
        horse.onControlPoint.removeEventListener(this.onControlPointEvent)
        val timer = this.frameTimer
        timer.events.removeEventListener(this.frameListener)
        this.frameTimer.stop()
    }

    private fun startFrameTimer() {
        this.frameTimer.isRunning = isEnabled
    }

    /**
     * Resets lastTime on resume so the paused span is not applied as one large step.
     */
    override fun onEnabledChanged(isPlay: Boolean) {
        if (isPlay) {
            this.lastTime = Clock.now()
        }
        startFrameTimer()
    }

    fun requestJump() {
        // Ignored before startJump; once started, it always boosts upward even mid-flight.
        if (!this.started) return
        this.velocityY = -5.0f
        if (this.jumping) return
        this.pendingStart = true
        // An idle horse gets no control point soon, so the pending start is applied now.
        if (this.actor.isIdle) {
            applyPending()
        }
    }
}
