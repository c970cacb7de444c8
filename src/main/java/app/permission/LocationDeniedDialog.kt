package app.permission

import android.app.AlertDialog
import android.content.Context
import i18n.Strings

/**
 * Shows a dialog when location is denied asking to open settings.
 */
abstract class LocationDeniedDialog(private val context: Context) {

    fun showDialog() {
        val b = AlertDialog.Builder(context)
        b.setMessage(Strings.translate("YoWindow was denied location access.") + " " + Strings.translate("Enable location access in YoWindow system settings."))

        // This is the only button, so opening settings is the dialog's sole explicit action. The
        // label embeds the app name.
        b.setPositiveButton(Strings.format("Open {0}", Strings.appName())) { _, _ -> openSettings() }
        val alert = b.create()

        alert.show()
    }

    /**
     * Called when the user chooses to open the settings.
     */
    abstract fun openSettings()
}
