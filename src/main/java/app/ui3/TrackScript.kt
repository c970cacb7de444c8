/*
 * Runs a movie clip player as a motion tween, playing it a set number of times, or looping when
 * the repeat count is -1. doStart rewinds the track to the end it plays from, installs a finish
 * listener and sets the pause state from isEnabled. Each finish then either rewinds for another
 * play or finishes the tween. Cancel and finish both call setPaused(false) and remove the
 * listener.
 */
package app.ui3

import app.core.Log2
import rs.lib.mp.pixi.MovieClipPlayer
import app.script.MotionTween

class TrackScript(private val track: MovieClipPlayer) : MotionTween() {
    @JvmField
    var playerListener: MovieClipPlayer.FinishListener? = null

    /**
     * Plays per start; -1 means endless, and setRepeatCount rejects 0.
     */
    private var repeatCount = 1
    private var remainingCount = 1
    private val listener = object : MovieClipPlayer.FinishListener {
        override fun onFinished(player: MovieClipPlayer) {
            playerListener?.onFinished(player)
            // The external listener is told first, even after the tween has stopped running.
            if (!isRunning) return
            if (repeatCount == -1) {
                player.setPaused(isEnabled)
                return
            }
            var repeatCount: Int = remainingCount
            repeatCount -= 1
            remainingCount = repeatCount
            // Example: a repeat count of 3 rewinds after the first and second finish and calls
            // finish() on the third.
            if (repeatCount == 0) {
                finish()
            } else {
                if (track.isForward) track.gotoStartFrame() else track.gotoEndFrame()
                player.setPaused(isEnabled)
            }
        }
    }

    override fun doCancel() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doFinish() {
        track.setPaused(false)
        track.listener = null
    }

    override fun onEnabledChanged(isActive: Boolean) {
        if (!isRunning) return
        track.setPaused(isActive)
    }

    override fun doStart() {
        if (track.isForward) {
            track.gotoStartFrame()
        } else {
            track.gotoEndFrame()
        }
        remainingCount = repeatCount
        track.listener = listener
        if (repeatCount == -1) {
            track.setLoop(true)
        }
        track.setPaused(isEnabled)
    }

    fun setRepeatCount(n: Int) {
        if (n == 0) {
            Log2.warn("TrackScript.repeatCount(), unexpected repeatCount, n=$n")
            return
        }
        this.repeatCount = n
    }
}
