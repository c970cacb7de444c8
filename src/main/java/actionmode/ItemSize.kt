package actionmode

import android.app.Activity
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The side of the square landscape thumbnail in the organizer's lists: the shorter side of the
 * screen holds three and a half thumbnails, so a fourth one peeks in and shows that the row
 * scrolls (300 px on a 1080 px wide screen).
 */
object ItemSize {
    private const val ITEMS_PER_SCREEN = 3.6f

    fun compute(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        val side = min(metrics.widthPixels, metrics.heightPixels)
        return (side / ITEMS_PER_SCREEN).roundToInt()
    }
}
