package screen

import app.core.ActivityProvider
import app.flags.Flags

/**
 * The screen the app draws on: whether it is a large one (a tablet), and the top inset, the height
 * of the status bar in dp, that content keeps clear of.
 */
class ScreenInfo private constructor() {

    /** The status bar height in dp; 0 where the system names none. */
    val topInset: Float
        get() {
            val res = ActivityProvider.context.resources
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            if (id <= 0) return 0f
            return res.getDimensionPixelSize(id) / res.displayMetrics.density
        }

    companion object {
        private val instance = ScreenInfo()

        @JvmStatic
        fun getInstance(): ScreenInfo = instance

        /** A large screen: the large_screen resource is set. */
        @JvmStatic
        fun isLarge(): Boolean = Flags.isTablet()
    }
}
