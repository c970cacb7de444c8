/*
 * Builds intents for picking content, choosing a document tree and speech recognition, and also
 * copies or inspects intents. The methods are independent: each one builds a new Intent or reads
 * the context it is given, with no shared state.
 */
package app.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.speech.RecognizerIntent

object IntentFactory {
    /** Lets the user pick one picture from the device's gallery or files. */
    @JvmStatic
    fun createPickImageIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)

    @JvmStatic
    fun openDocumentIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT).also { intent ->
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"

            val mimeTypes = arrayOf(
                "application/*",
                "image/*",  // for images
            )

            val mediaIntent = Bundle()
            mediaIntent.putStringArray(Intent.EXTRA_MIME_TYPES, mimeTypes)
            intent.putExtras(mediaIntent)
        }
    }

    @JvmStatic
    fun openDocumentTreeIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).also { intent ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/root/primary")
                )
            }
            // Write and persistable grant flags are requested so that the returned tree grant can
            // include write access and be kept.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
    }

    /**
     * Copy content from one intent to another intent.
     *
     * @param from      original intent.
     * @param to        target intent copied to.
     */
    fun copyIntentTo(from: Intent, to: Intent) {
        // Only the non-null parts of from are copied. The existing action, extras and categories
        // of to stay unless they are overwritten, and categories are only ever added.
        if (from.action != null) {
            to.action = from.action
        }
        if (from.extras != null) {
            // putExtras(Intent) merges the extras of from into to, replacing values stored under
            // the same keys.
            to.putExtras(from)
        }
        if (from.categories != null) {
            for (category in from.categories!!) {
                to.addCategory(category)
            }
        }
        if (from.type != null) {
            // Type is set before data; setting data on an Intent clears its type, so data is set
            // together with the copied type below.
            to.type = from.type
        }
        if (from.data != null) {
            to.setDataAndType(from.data, from.type)
        }
    }

    fun getInitialTreeUri(context: Context): Uri? {
        var initialUri: Uri? = Uri.parse("content://com.android.externalstorage.documents/root/primary")
        // On Android 10 and later, the primary volume's own tree intent supplies the starting URI
        // when it carries one; otherwise the fixed primary-storage URI is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val sm = context.getSystemService("storage") as StorageManager
            val intent = sm.primaryStorageVolume.createOpenDocumentTreeIntent()
            if (intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI)) {
                initialUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)
            }
        }
        return initialUri
    }

    fun speechRecognizerIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM) }

    fun isSpeechRecognizerAvailable(context: Context): Boolean {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // resolveActivity returns null when no activity handles the action, so false means no
        // recognizer was found.
        val activities = context.packageManager.resolveActivity(intent, 0)
        return activities != null
    }
}
