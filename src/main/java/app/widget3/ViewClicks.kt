package app.widget3

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/** Runs [action] on each click of the view. */
fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }

/** Tints the bar's progress and its indeterminate spinner with the colour resource [colorId]. */
fun ProgressBar.setProgressColor(colorId: Int) {
    val tint = ColorStateList.valueOf(ContextCompat.getColor(context, colorId))
    progressTintList = tint
    indeterminateTintList = tint
}
