package app.host

import android.app.Activity

/**
 * Knows the app's main activity, so that code outside the UI (notifications, widgets, workers)
 * can open it without naming it.
 */
object ActivityRegistry {
    private var mainActivityClass: Class<out Activity>? = null

    @JvmStatic
    fun setMainActivityClass(value: Class<out Activity>) {
        mainActivityClass = value
    }

    @JvmStatic
    fun getMainActivityClass(): Class<out Activity> =
        checkNotNull(mainActivityClass) { "main activity class is not set" }
}
