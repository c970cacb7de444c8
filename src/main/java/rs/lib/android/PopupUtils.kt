package rs.lib.android

import android.widget.PopupWindow

/** Helpers for popup windows. */
object PopupUtils {
    /** Lifts the popup above the content by the given elevation (px), which draws its shadow. */
    @JvmStatic
    fun setElevation(window: PopupWindow, elevation: Float) {
        window.elevation = elevation
    }
}
