package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import i18n.Strings

/**
 * The alert shown by the unlimited edition when the free app is installed next to it: both would
 * run side by side, so it offers to remove the free one.
 */
object StreetLife {
    private const val FREE_PACKAGE = "yo.app.free"

    @JvmStatic
    fun create(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Strings.get("The free version of YoWindow is installed too. You may uninstall it."))
        builder.setPositiveButton(Strings.get("Uninstall")) { _, _ ->
            val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$FREE_PACKAGE"))
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No package installer to hand the removal to: the alert just closes.
            }
        }
        builder.setNegativeButton(Strings.get("Cancel"), null)
        return builder.create()
    }
}
