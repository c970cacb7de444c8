/*
 * Sets the moment's local hour from the fragment's angle, applies the model and then the context,
 * reads the weather overlay color, and tints the preview with it on the UI thread.
 */
package mirivo

import android.graphics.LightingColorFilter

internal class ColorFilterAction(private val fragment: PreviewFragment) : () -> Unit {

    private fun applyColorFilter(tint: Int, fragment: PreviewFragment) {
        val previewView = fragment.previewView
        // LightingColorFilter multiplies each pixel's channels by the tint's channels and adds
        // nothing.
        val filter = LightingColorFilter(tint, 0)
        previewView.setColorFilter(filter)
    }

    override fun invoke() {
        val nest = fragment.landscapeNest
        val context = nest.context
        val model = context.momentModel
        context.moment.localRealHour = fragment.angle
        model.apply()
        context.apply()
        val tint = context.weather.overlayColor
        val activity = fragment.activity
        // A detached fragment has no activity, so the tint is skipped.
        if (activity != null) {
            activity.runOnUiThread { applyColorFilter(tint, fragment) }
        }
    }
}
