package script

import app.script.MotionTween
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * A scheduled spawn: after [delay] ms it calls [listener] with itself while still running (a
 * spawn tick); with [isLoop] it waits the same delay again, otherwise it finishes, and the
 * listener is called once more with the tween finished. No ticks come while the target display
 * object is off the stage; the wait then starts over.
 */
class SpawnMotionTween : MotionTween() {
    var delay = 1000L
    var isLoop = false
    var listener: MotionListener? = null
    private var target: DisplayObject? = null
    private val timer = Timer(1000, 1)

    val playing: Boolean
        get() = running

    private val timerListener = ObjectEventListener<Any?> {
        onTimer()
    }

    init {
        timer.dispatcher.addListener(timerListener)
    }

    /** The display object whose presence on stage lets the spawns happen. */
    fun setTarget(value: DisplayObject?) {
        target = value
    }

    override fun onStart() {
        restartTimer()
    }

    private fun restartTimer() {
        timer.stop()
        timer.delay = delay
        timer.reset()
        timer.start()
    }

    private fun onTimer() {
        if (!running) return
        val t = target
        if (t != null && t.stage == null) {
            restartTimer()
            return
        }
        listener?.onFinished(this)
        // The listener may have stopped or restarted the tween.
        if (!running) return
        if (isLoop) {
            restartTimer()
        } else {
            finish()
        }
    }

    override fun onFinish() {
        timer.stop()
        listener?.onFinished(this)
    }

    /** Stops the wait without a finish call. */
    fun stop() {
        timer.stop()
        if (running) cancel()
    }

    override fun dispose() {
        timer.stop()
        timer.dispatcher.removeListener(timerListener)
        super.dispose()
    }
}
