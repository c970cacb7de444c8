package showcase

import android.app.Activity
import android.view.View

/** Builds the showcase that points at one view of a screen; the caller shows it. */
object ShowcaseFactory {
    @JvmStatic
    fun create(activity: Activity, target: View, onClosed: () -> Unit): ShowcaseView {
        return ShowcaseView(activity, target, onClosed)
    }
}
