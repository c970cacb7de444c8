package statusbar

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Tints the status bar of an activity's window: a dark translucent band while tinted, see-through
 * otherwise. light asks for dark status-bar icons (for a light background behind them).
 */
object StatusBarTinter {
    private const val TINT_COLOR = 0x66000000

    @JvmStatic
    fun apply(activity: Activity?, decor: ViewGroup, tinted: Boolean, light: Boolean) {
        val window = (activity ?: return).window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = if (tinted) TINT_COLOR else Color.TRANSPARENT
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = if (light) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
