package sound.ambient

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Strings

/**
 * The dialog that explains why alarms need the exact-alarm permission. "Allow" runs [onAllow]
 * (the caller opens the system settings for it); "Cancel" only closes the dialog. The caller
 * shows the dialog and listens for its dismissal.
 */
object ExactAlarmDialogs {
    @JvmStatic
    fun create(activity: Activity, onAllow: () -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(Strings.get("Alarms & reminders"))
            .setMessage(Strings.get("Allow YoWindow to set alarms, so that your alarms ring on time."))
            .setPositiveButton(Strings.get("Allow")) { _, _ -> onAllow() }
            .setNegativeButton(Strings.get("Cancel"), null)
            .create()
    }
}
