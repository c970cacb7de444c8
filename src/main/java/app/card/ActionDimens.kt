package app.card

import android.content.Context
import android.util.TypedValue

/** The size of one action (the toolbar's height, the side of an action button) in px. */
object ActionDimens {
    private const val DEFAULT_DP = 56f

    /** The theme's action bar size, or 56 dp where the theme names none. */
    @JvmStatic
    fun get(context: Context): Int {
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_DP, context.resources.displayMetrics).toInt()
    }
}
