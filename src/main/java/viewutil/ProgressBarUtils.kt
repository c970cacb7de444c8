package viewutil

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/** Helpers for progress bars. */
object ProgressBarUtils {
    /**
     * Tints the bar (its determinate progress and its indeterminate spinner alike) in the colour
     * resource colorRes.
     */
    @JvmStatic
    fun setColor(progressBar: ProgressBar, colorRes: Int) {
        val tint = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorRes))
        progressBar.progressTintList = tint
        progressBar.indeterminateTintList = tint
    }
}
