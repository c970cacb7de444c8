package imageloading

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException

/**
 * Loads the request's bitmap on the calling thread (never the main one); a request that fails to
 * load gives null instead of throwing.
 */
fun RequestCreator.getBitmapOrNull(): Bitmap? {
    return try {
        get()
    } catch (e: IOException) {
        null
    }
}
