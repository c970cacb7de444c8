package app.widget3

import android.view.View
import views.ViewUtils

/** Shows the view, or hides it without keeping its space (GONE). */
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)
