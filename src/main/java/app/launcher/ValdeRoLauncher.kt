package app.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.valdero.ValdeRoResult

/**
 * Opens the sky eraser (ValdeRo) on a photo or landscape for a result, and reads that result
 * back. The eraser hands its result back under the extras named here.
 */
object ValdeRoLauncher {
    private const val ACTIVITY_CLASS = "yo.valdero.activity.ValdeRoActivity"
    private const val EXTRA_NEW_LANDSCAPE = "newLandscape"
    private const val EXTRA_LANDSCAPE_UPDATED = "landscapeUpdated"
    private const val EXTRA_LANDSCAPE_ID = "landscapeId"

    /** The intent that opens the eraser on [uri], with [bundle] as its extras. */
    @JvmStatic
    fun create(context: Context, uri: Uri, bundle: Bundle): Intent {
        val intent = Intent()
        intent.setClassName(context, ACTIVITY_CLASS)
        intent.data = uri
        intent.putExtras(bundle)
        return intent
    }

    /** What the eraser did: a new landscape, an updated one, and the landscape's id. */
    @JvmStatic
    fun result(data: Intent): ValdeRoResult {
        return ValdeRoResult(
            data.getBooleanExtra(EXTRA_NEW_LANDSCAPE, false),
            data.getBooleanExtra(EXTRA_LANDSCAPE_UPDATED, false),
            data.getStringExtra(EXTRA_LANDSCAPE_ID),
        )
    }
}
