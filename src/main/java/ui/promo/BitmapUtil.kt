/*
 * Fetches a Picasso bitmap synchronously; any Throwable is logged and turned into a null result.
 */
package ui.promo

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import v4.Logger

fun RequestCreator.getBitmap(): Bitmap? {
    try {
        return get()
    } catch (t: Throwable) {
        Logger.error("Picasso get error: $t")
    }
    return null
}

object BitmapUtil {
    fun getBitmap(requestCreator: RequestCreator): Bitmap? = requestCreator.getBitmap()
}
