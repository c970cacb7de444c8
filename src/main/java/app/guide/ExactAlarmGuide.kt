/*
 * Prompts the user to grant the exact-alarm permission when the app cannot schedule exact alarms.
 * launchOnStart sets the timer guide to launch on start. onLaunch shows the dialog only when the
 * permission is missing. The dialog's action opens the system exact-alarm settings for this
 * package. Dismissing the dialog completes the guide, and onDismissed closes a dialog that is
 * still open.
 */
package app.guide

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.android.AlarmUtils
import app.guide2.TimerGuide
import app.quasarel.QuasaRelBase
import sound.ambient.ExactAlarmDialogs

class ExactAlarmGuide(controller: MainGuideController) : TimerGuide(controller) {

    /**
     * Held so onDismissed can close the dialog from outside; it is null before showDialog runs and
     * after onDismissed.
     */
    private var dialog: AlertDialog? = null

    init {
        launchOnStart = true
    }

    override fun onLaunch() {
        val context = (host.win as QuasaRelBase).context
        if (AlarmUtils.canScheduleExactAlarms2(context)) {
            return
        }
        showDialog()
    }

    private fun showDialog() {
        val activity = (this.host.win as QuasaRelBase).fragment.requireActivity()
        val dialog = ExactAlarmDialogs.create(activity) {
            val settingsAction = android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            // The settings action exists only from Android 12 (API 31), so check throws
            // IllegalStateException on older versions.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            val data = Uri.parse("package:${activity.packageName}")
            val intent = Intent(settingsAction, data)
            activity.startActivity(intent)
        }
        dialog.setOnDismissListener { onDialogDismissed(it) }
        this.dialog = dialog
        dialog.show()
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        complete()
    }

    override fun onDismissed() {
        this.dialog?.dismiss()
        dialog = null
    }
}
