package graphics

import android.graphics.Bitmap

/**
 * Holds the latest bitmap handed over (by a loader, say) until it is replaced or cleared. The
 * holder only keeps a reference: it does not recycle the bitmaps it lets go of, which may be
 * shared (a Picasso cache entry, for one).
 */
class BitmapHolder(private var bitmap: Bitmap?) {
    private val listeners = rs.lib.mp.event.EventDispatcher()

    /** Told each bitmap handed over. */
    fun add(listener: rs.lib.mp.event.ObjectEventListener<Bitmap?>) = listeners.addListener(listener)

    fun removeAll() = listeners.removeAll()

    fun getBitmap(): Bitmap? = bitmap

    /** Holds [value] and tells the listeners about it. */
    fun setBitmap(value: Bitmap?) {
        bitmap = value
        listeners.dispatch(value)
    }

    fun clear() {
        bitmap = null
    }
}
