/*
 * Converts density-independent pixels to pixels using the context's display metrics.
 */
package app.android

import android.content.Context
import android.util.TypedValue

object DimensionExtensions {
/**
 * Converts a dp value to pixels.
 */
fun dpToPx(dp: Int, context: Context): Float {
    // At density 2.0, 16 dp becomes 32f.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    )
}
}
