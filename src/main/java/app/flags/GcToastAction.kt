package app.flags

import android.widget.Toast
import app.core.ActivityProvider

/**
 * Shows a short "Garbage collected" toast; AppBuildInfo.collectGarbage posts it to the main
 * thread.
 */
object GcToastAction : () -> Unit {

    override fun invoke() {
        Toast.makeText(ActivityProvider.instance.context, "Garbage collected", 0).show()
    }
}
