package app.ui4

import rs.lib.mp.pixi.QuadShape

/**
 * A horizontal progress bar: a track across the whole width and, over it from the left, a fill
 * as long as the progress (0 to 1) of that width. set(width, height) or setSize gives its size.
 */
class ProgressBar : BaseControl() {
    private val track = QuadShape()
    private val fill = QuadShape()
    private var progress = 0f

    init {
        track.name = "track"
        fill.name = "fill"
        addChild(track)
        addChild(fill)
        applySize(100f, 4f, false)
    }

    fun setFillColor(color: Int) {
        fill.color = color
    }

    fun setTrackColor(color: Int) {
        track.color = color
    }

    fun setFillAlpha(alpha: Float) {
        fill.alpha = alpha
    }

    fun setTrackAlpha(alpha: Float) {
        track.alpha = alpha
    }

    fun getProgress(): Float = progress

    /** Progress from 0 (empty) to 1 (full); values outside are clamped. */
    fun setProgress(value: Float) {
        val p = value.coerceIn(0f, 1f)
        if (progress == p) return
        progress = p
        invalidate()
    }

    /** Progress in percent, 0 to 100. */
    fun setPercent(value: Float) {
        setProgress(value / 100f)
    }

    fun set(width: Float, height: Float) {
        setSize(width, height)
    }

    override fun onValidate() {
        val w = layoutWidth
        val h = layoutHeight
        track.setSize(w, h)
        fill.setSize(w * progress, h)
        fill.isVisible = progress > 0f
    }
}
