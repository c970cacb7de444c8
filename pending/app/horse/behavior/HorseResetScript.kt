package app.horse.behavior

import app.horse2.HorseSprite
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.ui3.TrackScript

/**
 * Brings a walking horse to a stand: plays the stop clip for its side and head position, then sets
 * its direction to 0. A horse that already stands finishes at once.
 */
class HorseResetScript(horse: HorseSprite) : HorseBehavior(horse) {
    private var stopTween: TrackScript? = null

    private val onStopDone = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            // Only a stop clip that played to its end leaves the horse standing.
            if (s.isFinished) horse.direction = 0
            if (isRunning) finish()
        }
    }

    override fun doStart() {
        if (horse.direction == 0) {
            finish()
            return
        }
        val tween = horse.createStopAction()
        tween.onFinishCallback = onStopDone
        tween.isEnabled = isEnabled
        stopTween = tween
        tween.start()
    }

    override fun doCancel() {
        val tween = stopTween ?: return
        if (tween.isRunning) tween.cancel()
    }

    override fun doFinish() {
        stopTween = null
        horse.controlPoint()
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        stopTween?.isEnabled = isPlay
    }
}
