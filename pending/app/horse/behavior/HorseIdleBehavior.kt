package app.horse.behavior

import app.horse2.HorseSprite
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.script.ScriptQueue

class HorseIdleBehavior(horse: HorseSprite) : HorseBehavior(horse) {
    private var timer: Timer? = null
    /**
     * -1 idles until finished elsewhere.
     */
    var duration: Long = -1
    var headDownMode: Int = 0

    private val idleEndListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // Cleared before finish so requestJump no longer treats the horse as idle.
            horse.isIdle = false
            finish()
        }
    }

    private val onIdleDone = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            startIdle()
        }
    }

    override fun doStart() {
        val queue = ScriptQueue()
        val hs = this.horse
        if (hs.direction != 0) {
            val resetScript = HorseResetScript(hs)
            queue.enqueue(resetScript)
        }

        // 0 leaves the head as it is.
        if (this.headDownMode != 0) {
            if (hs.headDown != (this.headDownMode == 4)) {
                val scr = HorseHeadDownBehavior(hs)
                scr.mode = this.headDownMode
                queue.enqueue(scr)
            }
        }

        if (queue.queueSize != 0) {
            this.runSubScriptWithCallback(queue, onIdleDone)
        } else {
            startIdle()
        }
    }

    private fun startIdle() {
        val hs = this.horse
        // Set before the timer so waiting code sees idle at once.
        hs.isIdle = true
        if (duration != -1L) {
            var timer: Timer? = Timer(duration, 1)
            timer!!.events.addEventListener(idleEndListener)
            this.timer = timer
            startTimer()
        }
    }

    private fun startTimer() {
        timer?.isRunning = isEnabled
    }

    override fun doFinish() {
        val tm = timer
        if (tm != null) {
            tm.stop()
        }
        val tm2 = timer
        if (tm2 != null) {
            tm2.events.removeEventListener(idleEndListener)
        }
        timer = null
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        // Resuming restarts the timer, if there is one.
        startTimer()
    }
}
