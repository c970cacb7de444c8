package app.actions

import android.app.Activity
import android.content.Context
import app.thumbnail2.DimenIds

/** The size of the square landscape thumbnails of the organizer's grids, and how many fit in a row. */
object ThumbnailSizes {
    /** The side of a thumbnail, in pixels. */
    @JvmStatic
    fun getThumbnailSize(context: Context): Int = context.resources.getDimensionPixelSize(DimenIds.thumbnailSize)

    /** How many thumbnails fit side by side across the activity's window; at least one. */
    @JvmStatic
    fun getColumnCount(activity: Activity): Int {
        val width = activity.resources.displayMetrics.widthPixels
        return maxOf(1, width / maxOf(1, getThumbnailSize(activity)))
    }
}
