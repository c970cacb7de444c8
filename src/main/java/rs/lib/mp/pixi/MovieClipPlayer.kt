package rs.lib.mp.pixi

import app.core.Log2
import app.time.Timer

class MovieClipPlayer(val movieClip: TextureAnimation) {

    fun dispose() {
        // The same function reference is removed that was added in init.
        timer.event.remove(::tick)
        timer.stop()
        if (!this.movieClip.isDisposed) movieClip.dispose()
    }

    /**
     * An optional custom name for the animation.
     */
    private var customName: String? = null

    /**
     * Should this animation loop indefinitely or stop after the last frame?
     */
    private var loop = false

    /**
     * When the animation stops at its end, should it jump back to the frame it started from?
     */
    private var stopAtEnd = false

    /**
     * Are the frames of this animation set to play in ascending or descending order (from start to end)?
     *
     * Set to true to play forwards, false to play backwards.
     */
    var isForward: Boolean = true

    /**
     * The last frame to be played.
     */
    private var endFrame = -1
    /**
     * The first frame to be played.
     */
    private var startFrame = 1

    val name: String
        get() = customName ?: movieClip.name ?: ""

    /**
     * The timer to tick the animation playback.
     */
    private val timer = Timer(1000L / 30)

    /**
     * An optional listener to notify when the animation has finished playing.
     */
    @JvmField
    var listener: FinishListener? = null

    /**
     * endFrame and startFrame are 1-based. By default they cover every frame, with playback from
     * frame 1 to frameCount.
     */
    init {
        this.endFrame = movieClip.frameCount
        movieClip.stop()

        timer.event.add(::tick)
    }

    /**
     * Rewind immediately to the first frame.
     */
    fun gotoStartFrame() {
        // Frames here are 1-based while the clip's index is 0-based, hence the minus one.
        movieClip.gotoFrame(startFrame - 1)
    }

    /**
     * Immediately skip forward to the last frame.
     */
    fun gotoEndFrame() {
        movieClip.gotoFrame(endFrame - 1)
    }

    /**
     * Notify the [listener] that animation has finished playing.
     */
    private fun notifyFinished() {
        listener?.onFinished(this)
    }

    fun setEndFrame(frame: Int) {
        // -1 means the last frame.
        endFrame = if (frame == -1) movieClip.frameCount else frame
    }

    /**
     * Set the frame rate for the animation.
     */
    fun setFrameRate(fps: Int) {
        // A rate of 30 fps gives a 33 ms interval. A rate of 0 gives an infinite float, which
        // toLong saturates.
        timer.setInterval((1000f / fps).toLong())
    }

    /**
     * Should the animation loop back to the start frame after last frame or stop playing.
     *
     * @param value true to loop, or false to stop.
     */
    fun setLoop(value: Boolean) {
        this.loop = value
    }

    fun setPaused(paused: Boolean) {
        // Callers pass true to play (a blink, the smoke's sock, a started track or step) and false
        // to stop, as the horse scripts set their move timers: the timer runs while this is true.
        timer.isPaused = !paused
    }

    /**
     * Set the frame index that the animation starts playing from.
     */
    fun setStartFrame(frame: Int) {
        var i = frame
        // -1 means the first frame.
        if (i == -1) i = 1
        this.startFrame = i
        movieClip.gotoFrame(i - 1)
    }

    /**
     * Called every [timer] tick to increment the animation to the next frame.
     */
    private fun tick(tickTimer: Timer) {
        val mc: DisplayObject = movieClip
        if (mc.parent == null) Log2.log("MovieClipPlayer.tick(), mc is not added to parent, name=${mc.name}, uin=${timer.currentTime()}")

        // frameIndex is 0-based, so adding one turns it into the 1-based number of the frame on
        // display.
        var newFrameIndex = movieClip.frameIndex + 1
        var finished: Boolean
        if (isForward) {
            finished = (newFrameIndex == endFrame)
            when {
                finished && loop -> newFrameIndex = startFrame + 1
                finished -> {
                    this.timer.stop()
                    if (this.stopAtEnd) newFrameIndex = startFrame
                }
                else -> {
                    // Steps one frame ahead of the one displayed, and finished is set when that
                    // step lands on endFrame.
                    newFrameIndex++
                    finished = (newFrameIndex == endFrame)
                }
            }
        } else {
            finished = (newFrameIndex == startFrame)
            when {
                finished && loop -> newFrameIndex = this.endFrame - 1
                finished -> {
                    this.timer.stop()
                    if (stopAtEnd) newFrameIndex = this.endFrame
                }
                else -> {
                    newFrameIndex--
                    finished = (newFrameIndex == startFrame)
                }
            }
        }
        // Clamps the result so an endFrame lowered during playback cannot push gotoFrame past it.
        if (newFrameIndex > endFrame) {
            Log2.log("frame > myEndFrame, fixed")
            newFrameIndex = endFrame
        }
        // gotoFrame also sets the clip's own playing flag to false; playback here depends on the
        // timer alone.
        movieClip.gotoFrame(newFrameIndex - 1)

        if (finished) notifyFinished()
    }

    interface FinishListener {
        fun onFinished(player: MovieClipPlayer)
    }
}
