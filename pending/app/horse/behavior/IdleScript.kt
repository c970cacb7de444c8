package app.horse.behavior

import app.horse2.HorseSprite
import app.script.MotionTween
import app.script.ScriptQueue
import app.ui3.TrackScript

/**
 * Brings the horse to rest, by raising the head or ending a step, then plays the turn track and
 * flips direction when it ends.
 */
class IdleScript(horse: HorseSprite) : HorseBehavior(horse) {
    private var motion: TrackScript? = null

    private val moveListener = object : MotionTween.MotionListener {
        override fun onFinished(motion2: MotionTween) {
            doTurn()
        }
    }

    private fun doTurn() {
        if (horse.isDisposed) {
            throw IllegalStateException("disposed, horse.script=" + horse.script)
        }

        val ts = horse.trackStack
        val track = ts.requireTrack("turn")

        ts.selectTrack(track)

        val motionBag = TrackScript(track)
        motionBag.isEnabled = this.isEnabled
        motionBag.callback = this.tweenListener
        motionBag.start()
        this.motion = motionBag
    }

    /**
     * On a disposed horse controlPoint is skipped.
     */
    override fun doCancel() {
        motion?.cancel()
        motion = null

        if (horse.isDisposed) return

        horse.controlPoint()
    }

    override fun onEnabledChanged(value: Boolean) {
        motion?.let {
            motion!!.isEnabled = value
        }
    }

    override fun doStart() {
        val subScript = ScriptQueue()
        // Head-down takes priority over an unfinished step.
        if (horse.headDown) {
            val script = HorseHeadDownBehavior(horse)
            script.mode = 3
            subScript.enqueue(script)
        } else if (horse.stepPhase != 0) {
            val moveScript = HorseMoveScript2(horse)
            subScript.enqueue(moveScript)
        }

        // With nothing to settle, the turn starts at once.
        if (subScript.queueSize != 0) {
            runSubScriptWithCallback(subScript, this.moveListener)
        } else {
            doTurn()
        }
    }

    private val tweenListener = object : MotionTween.MotionListener {
        override fun onFinished(motion2: MotionTween) {
            // A stopped script must not flip direction.
            if (!running) {
                return
            }

            val ts = horse.trackStack
            ts.selectTrackByName("head_down").gotoStartFrame()

            // Direction toggles between 1 and 2. Any other value becomes 1.
            horse.direction = if (horse.direction == 1) 2 else 1

            finish()
        }
    }
}
