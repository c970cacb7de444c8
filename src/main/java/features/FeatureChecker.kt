package features

import android.content.Context
import android.content.Intent

/**
 * Whether the photo editor can open another photo on this device: some app must answer a request
 * to pick an image.
 */
object FeatureChecker {
    @JvmStatic
    fun isSupported(context: Context?): Boolean {
        val c = context ?: return false
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        return intent.resolveActivity(c.packageManager) != null
    }
}
