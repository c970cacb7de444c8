/*
 * Starts a walk by playing a start_walk track, using the head-down variant when headDown is set.
 * At the same time, a timer moves worldX by walkSpeed on every tick. The behavior runs only from
 * direction 0 and otherwise finishes at once. When the track finishes, doFinish stops the motion
 * and, unless cancelled, sets direction to side and calls controlPoint. Because side is fixed at
 * 1, only the left tracks and a negative speed are used.
 */
package app.horse.behavior

import app.horse2.HorseSprite
import app.time.Timer
import app.ui3.TrackScript
import app.core.DebugFlags
import rs.lib.mp.event.ObjectEventListener
import app.script.MotionTween
import app.script.MotionTween.MotionListener

class HorseWalkBehavior(horse: HorseSprite) : HorseBehavior(horse) {
    private var walkTween: TrackScript? = null
    private var walkTimer: Timer? = null
    /**
     * 1 selects the left tracks and negative motion; it is also written to horse.direction when
     * the walk completes.
     */
    private val side = 1
    private var walkSpeed = 1.0f

    private val walkStepListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            horse.worldX = horse.worldX + walkSpeed
        }
    }

    private val onWalkTweenDone = object : MotionListener {
        override fun onFinished(s: MotionTween) {
            if (this@HorseWalkBehavior.isRunning) {
                finish()
            }
        }
    }

    override fun doStart() {
        if (this.horse.direction != 0) {
            finish()
            return
        }
        // Example: with side 1 and scale 0.5, speedMod is -10*0.5 = -5.
        val speedMod = (if (side == 1) -10.0f else 10.0f) * this.horse.scale
        val trackName = if (this.horse.headDown) {
            if (side == 1) "start_walk_head_down_left" else "start_walk_head_down_right"
        } else {
            if (side == 1) "start_walk_left" else "start_walk_right"
        }
        val player = this.horse.trackStack.selectTrackByName(trackName)
        val track = TrackScript(player)
        track.onFinishCallback = this.onWalkTweenDone
        track.isEnabled = isEnabled
        track.start()
        this.walkTween = track
        val timer = Timer(33L)
        // The per-tick step is speedMod scaled by timer.getSeconds() and divided by
        // DebugFlags.timeScale.
        walkSpeed = speedMod * timer.getSeconds() / DebugFlags.timeScale
        timer.events.addEventListener(this.walkStepListener)
        this.walkTimer = timer
        startWalkTimer()
    }

    private fun startWalkTimer() {
        val t = this.walkTimer
        if (t == null) {
            throw IllegalStateException("Required value was null.")
        }
        t.isRunning = isEnabled
    }

    override fun doFinish() {
        val timer = this.walkTimer
        if (timer != null) {
            timer.stop()
        }
        val timer2: Timer? = this.walkTimer
        if (timer2 != null) {
            timer2.events.removeEventListener(this.walkStepListener)
        }
        this.walkTimer = null
        this.walkTween?.cancel()
        // A cancelled walk leaves direction at 0, so later scripts still see the horse as
        // standing.
        if (this.isCancelled) {
            return
        }
        this.horse.direction = side
        this.horse.controlPoint()
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        val tween = this.walkTween
        if (tween != null) {
            tween.isEnabled = isPlay
            // Runs only once a tween exists, because startWalkTimer throws when walkTimer is null.
            startWalkTimer()
        }
    }
}
