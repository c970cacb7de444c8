package yo.tv

import android.view.View
import android.view.ViewTreeObserver

/**
 * One-shot listener that fires the fragment's layout change once the view's width changes.
 */
class GlobalLayoutWaiter internal constructor(
    private val view: View,
    private val initialWidth: Int,
    private val fragment: TvFragment,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Waits until the view's width differs from the width it had when registered
        if (view.width != initialWidth) {
            // Removed before notifying so later layout passes never trigger a second call.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            fragment.win.onSurfaceChanged(view.width, view.height)
        }
    }
}
