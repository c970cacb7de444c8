/*
 * Explains to the user that the status-bar temperature is missing because notifications are off,
 * and offers a button to the matching system settings. A "Remind Me Later" checkbox decides, on
 * dismissal, how the offer is rescheduled. The guide only builds and shows the dialog from
 * onLaunch. The builder comes from the companion and takes a callback run after dismissal; the
 * guide passes finish(). The companion also holds the check for whether this offer applies.
 */
package app.guide

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.android.DeviceUtils
import app.guide2.TimerGuide
import app.options.NotificationOptions
import app.resources2.MenuIds
import i18n.Strings
import app.quasarel.QuasaRelBase as AndroidWindow
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class TemperatureMissingGuide(host: MainGuideController) : TimerGuide(host) {

    override fun onLaunch() {
        showMissingDialog()
    }

    private fun showMissingDialog() {
        // host.win is cast to QuasaRelBase, imported as AndroidWindow, only to get a Context for
        // the dialog.
        val host = this.host.win as AndroidWindow
        val context = host.context
        val dialog = Companion.createMissingDialog(context) { finish() }.create()
        dialog.show()
    }

    companion object {
        fun createMissingDialog(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val layout = View.inflate(context, MenuIds.menu01, null)
            val view = layout.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // Checked by default, so closing the dialog without touching it reschedules the offer.
            view.isChecked = true
            view.text = Strings.get("Remind Me Later")
            val separator = "                    "

            val title = Strings.get("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context)
            // The message has three lines: the cause, a line of spaces, then the instruction.
            builder.setMessage(
                Strings.get("Cause: notifications were disabled for YoWindow.") + "\n" +
                        "$separator\n" +
                        Strings.get("Enable notifications to display the temperature.")
            )
            builder.setTitle(title)
            builder.setIcon(yo.lib.mp.model.mp.R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(layout)
            builder.setPositiveButton(Strings.format("Open {0}", Strings.get("Notification Settings"))) {
                    di, i -> onOpenSettingsClicked(context, di, i)
            }
            builder.setOnDismissListener{ onDialogDismissed(view, dismissed, it) }
            return builder
        }

        /**
         * If notifications are off for the app, opens the app notification settings. If they are
         * on but the "prima" channel is off, opens that channel's settings. In any other case it
         * opens the app settings again. The positive button also closes the dialog, so dismissal
         * handling follows.
         */
        private fun onOpenSettingsClicked(
            context: Context,
            di: DialogInterface,
            it: Int) {
            val areEnabled = DeviceUtils.areNotificationsEnabled2(context)
            val prima = DeviceUtils.areChannelNotificationsEnabled(context, "prima")
            if (!areEnabled) {
                DeviceUtils.openNotificationSettings(context)
            } else if (!prima) {
                DeviceUtils.openChannelSettings(context, "prima")
            } else {
                DeviceUtils.openNotificationSettings(context)
            }
        }

        /**
         * A checked box calls scheduleNextLaunchOffer with 2, while an unchecked box stores -1 as
         * the next offer launch count; the callback runs in both cases.
         */
        private fun onDialogDismissed(
            view: CheckBox,
            dismissed: () -> Unit,
            dialog: DialogInterface) {
            val options = GeneralOptions
            if (view.isChecked) {
                options.scheduleNextLaunchOffer("temperatureNotificationMissing", 2)
            } else {
                options.setNextOfferLaunchCount("temperatureNotificationMissing", -1L);
            }
            dismissed()
        }

        /**
         * True only when all three flags hold: notifications enabled in the options, blocked by
         * the system, and available in the model.
         */
        fun isNotificationOfferAvailable(): Boolean {
            return NotificationOptions.isEnable
                    // check if blocked actually
                    && NotificationOptions.isSystemBlocked
                    && YoModel.areNotificationsAvailable

        }
    }
}
