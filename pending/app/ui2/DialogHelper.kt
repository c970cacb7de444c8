package app.ui2

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import i18n.Strings
import store.UnlockDialog
import java.util.Locale

object DialogHelper {
    /**
     * Exactly one callback fires per dialog: Yes, No, or cancel by back press or outside touch.
     */
    fun showAgreementDialog(activity: Activity, message: String?, agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton(Strings.translate("Yes")) { dialog: DialogInterface?, which: Int -> agreeCallback() }
        builder.setNegativeButton(Strings.translate("No")) { dialog: DialogInterface?, which: Int -> disagreeCallback() }
        builder.setOnCancelListener { dialog: DialogInterface? -> cancelCallback() }
        builder.create().show()
    }

    fun showWarningDialog(activity: Activity, message: String?, agreeCallback: () -> Unit) {
        // The title is uppercased with the device locale, so casing follows the user's language
        // rules.
        val title = Strings.translate("Warning").uppercase(Locale.getDefault())
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { dialog: DialogInterface?, which: Int -> agreeCallback() }
        // Cancel goes through dialog.cancel(), so agreeCallback never runs and no separate cancel
        // callback exists here.
        builder.setNegativeButton(Strings.translate("Cancel")) { dialog: DialogInterface, which: Int -> dialog.cancel() }
        builder.create().show()
    }

	fun showUnlockDialog(activity: Activity) {
        // The -1 argument is passed through to UnlockDialog unchanged.
        val unlockDialog = UnlockDialog(activity, -1)
        val dialog = unlockDialog.buildDialog(
            Strings.translate("Get Full Version"),
            Strings.translate("All weather stations available in Full Version of YoWindow"),
            Strings.translate("Unlock weather station")
        )
        // The unlock action closes the dialog it built, so the action listener must be set before
        // showing.
        unlockDialog.setActionCallback { dialog.dismiss() }
        dialog.show()
    }
}
