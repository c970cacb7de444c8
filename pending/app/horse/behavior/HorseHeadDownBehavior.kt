package app.horse.behavior

import app.horse2.HorseSprite
import app.ui3.TrackScript
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.script.ScriptQueue

class HorseHeadDownBehavior(horse: HorseSprite) : HorseBehavior(horse) {
    private var headDownTween: TrackScript? = null

    // 4 lowers the head, 3 raises it
    @JvmField
    var mode: Int = 3

    private val onHeadDownAnimEnd = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            startHeadDownTween()
        }
    }

    private val onHeadDownFinished = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            if (this@HorseHeadDownBehavior.isRunning) {
                finish()
            }
        }
    }

    override fun doStart() {
        val selfHorse = this.horse
        
        // Already in the target position: ends at once with no animation.
        if (selfHorse.headDown == (this.mode == 4)) {
            finish()
            return
        }

        val queue = ScriptQueue()
        // Non-zero state is reset before the head moves.
        if (selfHorse.direction != 0) {
            queue.enqueue(HorseResetScript(selfHorse))
        }

        if (queue.queueSize != 0) {
            runSubScriptWithCallback(queue, onHeadDownAnimEnd)
        } else {
            startHeadDownTween()
        }
    }

    private fun startHeadDownTween() {
        val h = this.horse
        if (h.isDisposed) {
            // Fails fast if a disposed horse is reached through a queued callback.
            throw IllegalStateException("disposed, horse.script=" + h.script)
        }
        val track = h.trackStack.selectTrackByName("head_down")
        // The same clip serves both ways: forward lowers, reverse raises.
        track.isForward = (this.mode == 4)
        val ts = TrackScript(track)
        ts.isEnabled = isEnabled
        ts.onFinishCallback = this.onHeadDownFinished
        ts.start()
        this.headDownTween = ts
    }

    override fun doFinish() {
        headDownTween?.cancel()
        // After disposal only the tween is cleaned; horse state is left alone.
        if (this.isCancelled) {
            return
        }
        val h = this.horse
        // Head state is committed only on finish, whether or not the tween completed.
        h.headDown = (this.mode == 4)
        h.controlPoint()
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        headDownTween?.isEnabled = isPlay
    }
}
