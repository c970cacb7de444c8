/*
 * Builds Android intents for sharing landscape files and for picking a photo. The bundle builders
 * turn a File or a LandscapeInfo into a Uri stored under EXTRA_STREAM. createShareIntent copies
 * such a bundle into an ACTION_SEND intent with translated subject and text, then wraps it in a
 * chooser.
 */
package app.imagesource

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import i18n.Strings
import yo.lib.mp.model.landscape.LandscapeInfo

object ShareIntents {
    fun createShareIntent(bundleWithStreams: Bundle): Intent {
        val chooserTitle = Strings.translate("Share")
        val subject =
            Strings.translate("YoWindow Weather") + " | " + Strings.translate(
                "Landscape"
            )
        val text = Strings.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                Strings.translate("Download YoWindow Weather") + " https://download.example/app\n"
        val htmlText = Strings.translate("YoWindow Weather app required to open the landscape.") + "\n<br/>" +
                "<a href=\"https://download.example/app\">Download SkyView Weather</a>\n<br/>"

        val intent = Intent()
        // The bundle's extras go in first, so the subject and text put afterwards overwrite any
        // keys of the same name in it.
        intent.putExtras(bundleWithStreams)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // Receiving apps are matched against this MIME type.
        intent.type = "application/skyview"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)

        // The app picked from the chooser is launched in a new task.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK

        return Intent.createChooser(intent, chooserTitle)
    }

    fun createFileBundle(context: Context, file: File, fileProviderAuthority: String?): Bundle {
        val bundle = Bundle()
        var uri: Uri?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file)
        } else {
            uri = FileProvider.getUriForFile(context, checkNotNull(fileProviderAuthority), file)
        }
        // When no Uri was made, the bundle is returned empty.
        if (uri != null) {
            bundle.putParcelable(Intent.EXTRA_STREAM, uri)
        }
        return bundle
    }

    fun createLandscapeBundle(
        context: Context,
        landscapeInfo: LandscapeInfo,
        fileProviderAuthority: String?
    ): Bundle {
        val bundle = Bundle()
        var uri: Uri? = null
        // A landscape with a local path is shared as a file, the same way as in createFileBundle.
        // A content-Uri landscape shares its id parsed as a Uri. Any other landscape yields an
        // empty bundle.
        val localPath = landscapeInfo.localPath
        if (localPath != null) {
            val file = File(localPath)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file)
            } else {
                uri = FileProvider.getUriForFile(
                    context,
                    checkNotNull(fileProviderAuthority), file
                )
            }
        } else if (landscapeInfo.isContentUri()) {
            uri = Uri.parse(landscapeInfo.id)
        }
        if (uri != null) {
            bundle.putParcelable(Intent.EXTRA_STREAM, uri)
        }
        return bundle
    }

    /**
     * Creates intent for external app to select and return a single photo
     */
    val photoPickerIntent: Intent
        get() {
            val pickPhoto = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            // The chooser title is translated. The empty EXTRA_INITIAL_INTENTS array adds no
            // entries beyond the apps that handle ACTION_PICK on external images.
            val intent = Intent.createChooser(pickPhoto, Strings.translate("Photo source"))
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>())
            return intent
        }
}
