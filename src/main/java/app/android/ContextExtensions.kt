/*
 * Context helpers that resolve drawables, theme attributes and night mode through the context's
 * resources and theme. The object repeats several of them as static methods for Java callers.
 */
package app.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap

/**
 * Rasterizes the drawable at its intrinsic size and returns null when the resource yields no
 * drawable. createBitmap rejects sizes of zero or less, such as the -1 reported by a drawable
 * without an intrinsic size.
 */
fun Context.getDrawableBitmap(resId: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, resId) ?: return null
    val bitmap = createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * resolveRefs is true, so references are followed to the final value. The boolean result is
 * ignored, so an unresolved attribute yields the new TypedValue's data of 0.
 */
fun Context.getThemeAttrValue(@AttrRes attr: Int): Int {
    val outValue = TypedValue()
    theme.resolveAttribute(attr, outValue, true)
    return outValue.data
}

// Always reports true.
fun Context.isAvailable(): Boolean {
    return true
}

val Context.isDarkTheme: Boolean
    get() = resources.configuration.isNightMode

fun Context.getThemeColors(themeId: Int, themeAttrs: IntArray): Padding {
    return theme.obtainThemeColors(themeId, themeAttrs)
}

fun Context.getRequiredDrawable(resId: Int): Drawable = checkNotNull(ContextCompat.getDrawable(this, resId))

object ContextExtensions {
    @JvmStatic fun getDrawableBitmap(context: Context, resId: Int): Bitmap? = context.getDrawableBitmap(resId)
    @JvmStatic fun isDarkTheme(context: Context): Boolean = context.isDarkTheme
    /** Whether the window is drawn edge to edge (Android 15 on), so screens pad themselves by the system bars. */
    @JvmStatic fun supportsFeature(context: Context): Boolean = android.os.Build.VERSION.SDK_INT >= 35
    @JvmStatic fun getThemeColors(context: Context, themeId: Int, themeAttrs: IntArray): Padding = context.getThemeColors(themeId, themeAttrs)
    @JvmStatic fun getRequiredDrawable(context: Context, resId: Int): Drawable = context.getRequiredDrawable(resId)
}
