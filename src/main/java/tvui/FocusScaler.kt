package tvui

import android.view.View

/**
 * Grows a view to [focusedScale] while it is focused or selected and back to its own size when
 * it is not; with [fadeEnabled], the unfocused view also fades to [fadedAlpha]. Changes animate
 * over [durationMs] unless applied at once.
 */
class FocusScaler(
    private val view: View,
    private val focusedScale: Float,
    private val durationMs: Long,
) {
    constructor(view: View, focusedScale: Float, durationMs: Int) : this(view, focusedScale, durationMs.toLong())

    @JvmField
    var fadeEnabled = false

    @JvmField
    var fadedAlpha = 1f

    fun update(focused: Boolean, immediate: Boolean) {
        val scale = if (focused) focusedScale else 1f
        val alpha = if (focused || !fadeEnabled) 1f else fadedAlpha
        view.animate().cancel()
        if (immediate) {
            view.scaleX = scale
            view.scaleY = scale
            view.alpha = alpha
            return
        }
        view.animate().scaleX(scale).scaleY(scale).alpha(alpha).setDuration(durationMs).start()
    }
}
