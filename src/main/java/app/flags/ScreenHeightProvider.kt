/*
 * Gives the screen height in pixels for AppBuildInfo's lazy screenHeight, so it runs once per
 * process. DebugFlags.lastHeight is used when it is not -1; otherwise the height is read from the
 * window manager.
 */
package app.flags

import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import app.core.ActivityProvider
import app.core.DebugFlags

object ScreenHeightProvider : () -> Int {

    override fun invoke(): Int {
        var point = DebugFlags.lastHeight
        if (point == -1) {
            val windowManager =
                ActivityProvider.instance.context.getSystemService(
                    "window") as WindowManager
            // From API 30 the current window's bounds are used; older releases fill a
            // DisplayMetrics from the default display.
            if (Build.VERSION.SDK_INT >= 30) {
                point = windowManager.currentWindowMetrics.bounds.height()
            } else {
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                point = displayMetrics.heightPixels
            }
        }
        return point
    }

}
