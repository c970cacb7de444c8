/*
 * Passes the bitmap to a BitmapTask when run, unless the task was cancelled; checkNotNull throws
 * on a null bitmap.
 */
package app.debug

import android.graphics.Bitmap

internal class ShareBitmapAction(
    private val task: ShareHelper.BitmapTask,
    private val bitmap: Bitmap?,
) : Function0<Unit> {
    override fun invoke() {
        if (task.isCancelled) {
            return
        }
        task.onBitmapReady(checkNotNull(bitmap))
    }
}
