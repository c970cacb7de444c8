package valdero

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.valdero.ValdeRoResult

/**
 * The intents of the photo editor (ValdeRo): the one that opens a photo in it, and the reading of
 * the result it sends back.
 */
object ValdeRoIntents {
    const val ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO"
    const val EXTRA_NEW_LANDSCAPE = "extra_new_landscape"
    const val EXTRA_LANDSCAPE_UPDATED = "extra_landscape_updated"
    const val EXTRA_LANDSCAPE_ID = "extra_landscape_id"

    /** Opens [photoUri] in this app's own editor, with [args] as its extras. */
    @JvmStatic
    fun createIntent(context: Context, photoUri: Uri, args: Bundle): Intent {
        val intent = Intent(ACTION_OPEN_NEW_PHOTO)
        intent.setPackage(context.packageName)
        intent.data = photoUri
        intent.putExtras(args)
        return intent
    }

    /** What the editor reports: a new landscape, an updated one, and its id; all unset without data. */
    @JvmStatic
    fun parseResult(data: Intent?): ValdeRoResult {
        val result = ValdeRoResult()
        if (data == null) return result
        result.newLandscape = data.getBooleanExtra(EXTRA_NEW_LANDSCAPE, false)
        result.landscapeUpdated = data.getBooleanExtra(EXTRA_LANDSCAPE_UPDATED, false)
        result.landscapeId = data.getStringExtra(EXTRA_LANDSCAPE_ID)
        return result
    }
}
