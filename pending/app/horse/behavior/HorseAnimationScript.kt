package app.horse.behavior

import app.horse2.HorseSprite
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.ui3.TrackScript

/**
 * Plays the horse's walk clip (the head-down one while its head is down) at one frame per
 * [setDelay] ms, [setRepeat] times; -1 plays it until the script is cancelled.
 */
class HorseAnimationScript(horse: HorseSprite) : HorseBehavior(horse) {
    private var frameDelay = 33L
    private var repeat = 1
    private var tween: TrackScript? = null

    private val onTrackDone = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            if (isRunning) finish()
        }
    }

    /** Milliseconds per frame. */
    fun setDelay(ms: Long) {
        frameDelay = ms
    }

    fun setRepeat(count: Int) {
        repeat = count
    }

    override fun doStart() {
        val name = if (horse.headDown) "walk_head_down" else "walk"
        val player = horse.trackStack.selectTrackByName(name)
        // A delay of 0 or less keeps the player's own rate.
        if (frameDelay > 0) player.setFrameRate((1000L / frameDelay).toInt())
        val t = TrackScript(player)
        t.setRepeatCount(repeat)
        t.onFinishCallback = onTrackDone
        t.isEnabled = isEnabled
        tween = t
        t.start()
    }

    override fun doCancel() {
        val t = tween ?: return
        if (t.isRunning) t.cancel()
    }

    override fun doFinish() {
        tween = null
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        tween?.isEnabled = isPlay
    }
}
