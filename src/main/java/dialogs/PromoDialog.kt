package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import i18n.Strings
import yo.lib.mp.model.YoModelHelper

/**
 * The dialog shown when the app could not load its own libraries or resources; the install is
 * broken, so it offers the app's store page to install it again. [reason] names the failure
 * ("tv-rslib" for the native library, "tv-res" for the resources).
 */
object PromoDialog {
    @JvmStatic
    fun create(context: Context, reason: String): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(Strings.get("Error"))
        val message = if (reason.endsWith("rslib")) {
            Strings.get("YoWindow could not load its library.")
        } else {
            Strings.get("YoWindow could not load its resources.")
        }
        builder.setMessage(message + " " + Strings.get("Please reinstall the app."))
        if (context is Activity) {
            builder.setPositiveButton(Strings.get("Open store")) { _, _ ->
                YoModelHelper.openStoreRatePage(context)
            }
        }
        builder.setNegativeButton(Strings.get("Cancel"), null)
        return builder.create()
    }
}
