package util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * The size of the display: in pixels as [width, height] arrays, the width in dp, and whether the
 * device is a tablet.
 */
object DisplaySize {

    /** The app's display area in pixels, [width, height]. */
    @JvmStatic
    fun getSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /** The app's display area in pixels, [width, height]. */
    @JvmStatic
    fun of(context: Context): IntArray = getSize(context)

    /** The app's display area in pixels, [width, height]. */
    @JvmStatic
    fun get(activity: Activity): IntArray = getSize(activity)

    /** The whole screen in pixels, [width, height], system bars included. */
    @JvmStatic
    fun getScreenSize(context: Context): IntArray {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            ?: return getSize(context)
        val size = Point()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(size)
        return intArrayOf(size.x, size.y)
    }

    /** The display width in dp. */
    @JvmStatic
    fun getWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return (metrics.widthPixels / metrics.density).roundToInt()
    }

    /** Whether the smallest screen width is at least 600 dp. */
    @JvmStatic
    fun isTablet(context: Context): Boolean {
        val configuration: Configuration = context.resources.configuration
        return configuration.smallestScreenWidthDp >= 600
    }

    /** The display density rounded to a whole scale, at least 1. */
    @JvmStatic
    fun getHudScale(context: Context): Int =
        context.resources.displayMetrics.density.roundToInt().coerceAtLeast(1)
}
