/*
 * Builds a dialog that cannot be cancelled and asks the user to remove the free edition, since
 * both editions are installed. Its only button starts the system uninstall screen for that package
 * and finishes the activity.
 */
package ui.promo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import i18n.Strings

object UninstallDialog {
    @JvmStatic
    fun createDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = Strings.localize("Uninstall \"YoWindow Free\"")
        builder.setMessage(
            """
               ${Strings.localize("You have both Full and Free editions of YoWindow installed.")}
               ${Strings.localize("Please, uninstall YoWindow Free, to avoid the confusion.")}
               """.trimIndent()
        ).setCancelable(false).setTitle(title)
        builder.setPositiveButton(Strings.localize("Uninstall \"YoWindow Free\"")) { _, _ -> onUninstallClick(activity) }
        val result = builder.create()
        return result
    }

    private fun onUninstallClick(activity: Activity) {
        // ACTION_DELETE with a package URI opens the system uninstall prompt for the free
        // edition's package.
        val intent = Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null))
        activity.startActivity(intent)
        // The activity is finished right after the uninstall screen is launched.
        activity.finish()
    }
}
