/*
 * Builds a dialog telling the user this build does not work on the device. Its single button opens
 * the store product page. Any dismissal finishes the calling activity.
 */
package ui.promo

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import i18n.Strings
import app.ui.openUri
import yo.lib.mp.model.StoreUtil

object IncompatibleVersionDialog {
    @JvmStatic
    fun createDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // The caller's debug mark is shown in the title after the sad face.
        val title = ":( $debugMark"
        builder.setMessage(
            Strings.localize("This version of the app is not compatible with your device.") + " " +
                    Strings.localize("Please, install YoWindow from Google Play.")
        )
        builder.setTitle(title)
        builder.setPositiveButton(Strings.localize("Open Google Play")) { _, _ -> onOpenStoreClick(activity) }
        val result = builder.create()
        // Any dismissal, including the one after the store button is tapped, finishes the
        // activity, so the app does not go on running.
        result.setOnDismissListener { onDismissed(activity) }
        return result
    }

    private fun onOpenStoreClick(activity: Activity) {
        val uri = Uri.parse(StoreUtil.productPageUrl)
        activity.openUri(uri)
    }

    private fun onDismissed(activity: Activity) {
        activity.finish()
    }
}
