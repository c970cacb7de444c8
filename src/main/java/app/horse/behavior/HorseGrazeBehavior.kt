/*
 * Plays an endlessly looping graze track. If the horse is not already in a grazing pose, it first
 * runs a sub-queue that lowers the head and walks. The optional duration timer only raises
 * restartPending. The behavior actually finishes at the next finish callback from the track's
 * player, so grazing stops at a clip boundary; until then each callback calls
 * horse.controlPoint(). doFinish detaches the timer and the tween, and onEnabledChanged passes
 * pause state to both.
 */
package app.horse.behavior

import app.horse2.HorseSprite
import app.time.Timer
import app.ui3.TrackScript
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.MovieClipPlayer.FinishListener
import app.script.MotionTween
import app.script.MotionTween.MotionListener
import app.script.ScriptQueue

class HorseGrazeBehavior(horse: HorseSprite) : HorseBehavior(horse) {
    /**
     * -1 means no timer: grazing loops until finished from outside; any other value is passed
     * straight to Timer as its delay.
     */
    var duration: Long = -1
    private var grazeTimer: Timer? = null
    private var grazeTween: TrackScript? = null
    /**
     * Set by the timer tick and read in onPlayerReady, which turns it into finish() at the next
     * clip boundary.
     */
    private var restartPending = false

    private val onTimerTick = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            restartPending = true
        }
    }

    private val onGrazeEnd = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            startGraze()
        }
    }

    private val onPlayerReady = object : FinishListener {
        override fun onFinished(player: MovieClipPlayer) {
            if (restartPending) {
                finish()
            } else {
                horse.controlPoint()
            }
        }
    }

    override fun doStart() {
        val queue = ScriptQueue()
        // With the head up, it lowers the head (mode 4) and then walks; with the head down but
        // direction 0, it only walks; otherwise the pose is ready and grazing starts at once.
        if (!horse.headDown) {
            val script = HorseHeadDownBehavior(horse)
            script.mode = 4
            queue.enqueue(script)
            queue.enqueue(HorseWalkBehavior(horse))
        } else if (horse.direction == 0) {
            queue.enqueue(HorseWalkBehavior(horse))
        }
        if (queue.queueSize != 0) {
            runSubScriptWithCallback(queue, onGrazeEnd)
        } else {
            startGraze()
        }
    }

    private fun startGraze() {
        val name = if (horse.direction == 1) "graze_left" else "graze_right"
        val trackStack = horse.trackStack
        check(!trackStack.isDisposed) { "trackStack is already disposed" }
        val movieClipPlayer = trackStack.selectTrackByName(name)
        val tween = TrackScript(movieClipPlayer)
        // A repeat count of -1 keeps the track looping until doFinish cancels it.
        tween.setRepeatCount(-1)
        tween.playerListener = this.onPlayerReady
        // Copies the current enabled state, so grazing started while paused stays paused.
        tween.isEnabled = isEnabled
        tween.start()
        this.grazeTween = tween
        if (this.duration != -1L) {
            val timer = Timer(this.duration, 1)
            timer.events.addEventListener(this.onTimerTick)
            this.grazeTimer = timer
            startTimer()
        }
    }

    private fun startTimer() {
        val timer = this.grazeTimer
        checkNotNull(timer)
        // The timer runs only while the behavior is enabled; onEnabledChanged calls this again to
        // resume or hold it.
        timer.isRunning = isEnabled
    }

    override fun doFinish() {
        val timer = this.grazeTimer
        if (timer != null) {
            timer.stop()
        }
        // The listener is removed after stopping, so a late tick cannot set restartPending on a
        // finished behavior.
        val timer2: Timer? = this.grazeTimer
        if (timer2 != null) {
            timer2.events.removeEventListener(this.onTimerTick)
        }
        this.grazeTimer = null
        val ts = this.grazeTween
        if (ts != null) {
            // The player listener is cleared before cancel, so no callback can call finish() or
            // controlPoint() during teardown.
            ts.playerListener = null
        }
        if (ts != null) {
            ts.cancel()
        }
        this.grazeTween = null
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        val ts = this.grazeTween
        if (ts != null) {
            ts.isEnabled = isPlay
            // Restarts the timer on play changes when one exists.
            if (this.grazeTimer != null) {
                startTimer()
            }
        }
    }
}
