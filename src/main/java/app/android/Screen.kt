package app.android

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration

/** The device screen: orientation and system bar sizes. */
object Screen {

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    @JvmStatic
    fun getScreenOrientation(context: Context): Int {
        val orientation = context.resources.configuration.orientation
        if (orientation != Configuration.ORIENTATION_UNDEFINED) return orientation
        val dm = context.resources.displayMetrics
        return if (dm.widthPixels > dm.heightPixels) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    }

    /** The height of the navigation bar in pixels, 0 when the system declares none. */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        val res = context.resources
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
