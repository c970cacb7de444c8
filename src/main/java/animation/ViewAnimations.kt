package animation

import android.view.View

/** Short view transitions of the radar screen. */
object ViewAnimations {
    private const val FADE_MS = 200L

    /** Fades the view out, then takes it out of the layout (GONE) and restores its alpha. */
    @JvmStatic
    fun hide(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            view.visibility = View.GONE
            view.alpha = 1f
        }.start()
    }
}
