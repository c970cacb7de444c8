package sizing

import android.app.Activity
import app.resources2.DimenIds

/**
 * The side of the square landscape thumbnails in the new-landscapes rows, in pixels: a row shows
 * three thumbnails and part of a fourth, so it reads as scrollable, and a cell is never larger
 * than the crop the thumbnail loader makes, so the image is not blown up.
 */
object ThumbnailSizeCalculator {
    private const val CELLS_PER_ROW = 3.3f

    @JvmStatic
    fun calculate(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        val width = Math.min(metrics.widthPixels, metrics.heightPixels)
        val size = (width / CELLS_PER_ROW).toInt()
        val crop = activity.resources.getDimensionPixelSize(DimenIds.thumbnailCrop)
        return if (crop > 0) Math.min(size, crop) else size
    }
}
