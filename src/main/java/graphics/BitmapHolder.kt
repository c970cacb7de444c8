package graphics

import android.graphics.Bitmap

/**
 * Holds the latest bitmap handed over (by a loader, say) until it is replaced or cleared. The
 * holder only keeps a reference: it does not recycle the bitmaps it lets go of, which may be
 * shared (a Picasso cache entry, for one).
 */
class BitmapHolder(private var bitmap: Bitmap?) {
    fun getBitmap(): Bitmap? = bitmap

    fun setBitmap(value: Bitmap?) {
        bitmap = value
    }

    fun clear() {
        bitmap = null
    }
}
