/*
 * Shows a one-off alert saying notifications were blocked, with a button that opens the system
 * notification settings.
 */
package ui.promo

import android.app.Activity
import android.app.AlertDialog
import app.android.DeviceUtils
import i18n.Strings

class NotificationPermissionDialog(private val activity: Activity) {
    fun show4() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(
            Strings.localize("YoWindow was not allowed to post notifications.") + " " +
                    Strings.localize("Enable notifications in YoWindow system settings.")
        )
        // The button label is formatted with the app name; the listener ignores its arguments and
        // just opens the settings screen.
        builder.setPositiveButton(Strings.localizeFormat("Open {0}", Strings.getAppName())) { dialogInterface, i ->
            DeviceUtils.openNotificationSettings(activity)
        }
        builder.create().show()
    }
}
