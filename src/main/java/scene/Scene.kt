package scene

import app.script.MotionTween
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener

/**
 * A scripted scene: a [MotionTween] that, once started, is driven by its own frame timer and gets
 * [update] with the ms since the previous frame while it is active. A scene may hold itself
 * inactive ([setActive]) while the things it set up settle; finishing, cancelling or disposing it
 * stops the frames and calls [onStop].
 */
abstract class Scene : MotionTween() {

    /** How fast the scene's own time runs against the wall clock: 1 is real time. */
    class TimeScale(var value: Float = 1f) {
        fun current(): Float = value
    }

    val timeScale = TimeScale()

    private var sceneActive = true
    private var lastFrameMs = 0L
    private val frameTimer = Timer(FRAME_MS)

    private val onFrame = ObjectEventListener<Any?> {
        val now = System.currentTimeMillis()
        val deltaTime = now - lastFrameMs
        lastFrameMs = now
        if (running && sceneActive) update(deltaTime)
    }

    init {
        frameTimer.onTick.addListener(onFrame)
    }

    override fun start() {
        super.start()
        lastFrameMs = System.currentTimeMillis()
        frameTimer.start()
    }

    fun setActive(value: Boolean) {
        sceneActive = value
        // Time spent inactive is not handed to the next update.
        lastFrameMs = System.currentTimeMillis()
    }

    /** Called on each frame while the scene runs and is active. */
    open fun update(deltaTime: Long) {
    }

    /** Called once the scene stops: finished, cancelled or disposed. */
    protected open fun onStop() {
    }

    override fun onFinish() {
        frameTimer.stop()
        onStop()
    }

    override fun onCancel() {
        frameTimer.stop()
        onStop()
    }

    override fun dispose() {
        super.dispose()
        frameTimer.stop()
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
