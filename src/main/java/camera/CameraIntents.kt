package camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** Intents that ask the device's camera app for a photo. */
object CameraIntents {
    /**
     * A capture intent that has the camera app write its photo to [output], or null when no
     * camera app is there to take it.
     */
    fun createCaptureIntent(activity: Activity, output: Uri): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return if (intent.resolveActivity(activity.packageManager) != null) intent else null
    }
}
