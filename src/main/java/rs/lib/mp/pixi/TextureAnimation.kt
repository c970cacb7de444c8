package rs.lib.mp.pixi

/**
 * subTextures must be non-empty, because frame 0 becomes the initial texture.
 */
class TextureAnimation(subTextures: Array<TextureRegion>): TextureBitmap(subTextures[0]) {
    val frames = subTextures
    val frameIndex: Int
        get() = _frameIndex
    private val frameStep = 1
    /**
     * Should this animation loop indefinitely or stop after the last frame?
     */
    private val loop = true
    private var _frameIndex = 0

    init {
        isFrameUpdateEnabled = true
    }

    /**
     * Is the animation currently playing?
     */
    private var playing = false

    val frameCount: Int
        get() = frames.size

    override fun doFrameUpdate() {
        if (!playing) return

        val nextFrameIndex = _frameIndex + frameStep
        this._frameIndex = nextFrameIndex
        // With loop fixed true this branch never runs; the index keeps growing and wraps through
        // the modulo.
        if (!loop && nextFrameIndex >= frames.size) {
            // Snap to last frame if necessary to cover irregular frame-step situations.
            if (nextFrameIndex > frames.size - 1) {
                gotoFrame(frames.size - 1)
            }
            return
        }

        super.setTexture(frames[nextFrameIndex % frames.size])
    }

    /**
     * Stop playing and change to the indicated frame.
     *
     * @param index the new frame index.
     */
    fun gotoFrame(index: Int) {
        playing = false
        this._frameIndex = index
        // The modulo keeps any non-negative index in range; a negative index throws.
        super.setTexture(frames[index % frames.size])
    }

    fun stop() {
        playing = false
    }
}
