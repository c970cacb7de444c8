/*
 * Warns that alarms cannot ring because notifications are turned off, and shows that warning as a
 * dialog when the guide launches. shouldShowGuide gates the guide on the API level, on existing
 * alarms, on the app and "alarms" channel notification state, and on a once-per-day throttle kept
 * in GeneralOptions.alarmNotificationDisabledGuide.timestamp. onLaunch writes that timestamp
 * before it shows the dialog, and any dismissal of the dialog calls complete(). buildDialog is
 * public and static so the same dialog can be built elsewhere, with or without the skip button.
 */
package app.guide

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.android.DeviceUtils
import app.guide2.TimerGuide
import app.time.TimeUtils
import alarms.AlarmRepository
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class AlarmClockGuide(host: MainGuideController) : TimerGuide(host) {
    companion object AlarmClockDialogs {
        /**
         * Handler for the positive button: it opens the device notification settings and ignores
         * the dialog and button index.
         */
        private fun openAlarmSettings(activity: Activity, di: DialogInterface?, i: Int) {
            DeviceUtils.openNotificationSettings(activity)
        }

        private fun onSkipClicked(di: DialogInterface?, i: Int) {
            // nop
        }

        @JvmStatic
        fun buildDialog(activity: Activity, showSkip: Boolean): AlertDialog.Builder {
            val title = Strings.translate("Alarm Clock")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(Strings.translate("Alarm Clock is not able to ring.") + " " + Strings.translate(
                    "Please, enable \"Alarm Clock\" notification"))
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
            builder.setCancelable(true)
            if (showSkip) {
                builder.setNegativeButton(Strings.translate("Skip")) { dialog, which ->
                    onSkipClicked(dialog, which)
                }
            }
            builder.setPositiveButton(Strings.format("Open {0}", Strings.settingsLabel())) { dialog, which ->
                openAlarmSettings(activity, dialog, which)
            }
            return builder
        }

        fun shouldShowGuide(context: Context): Boolean {
            // Below Android 10 (API 29) the guide is never shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }

            val cursor = AlarmRepository.queryAlarms(context.contentResolver, null, null, null)
            // With no stored alarms there is nothing that could fail to ring.
            if (cursor.size == 0) {
                return false
            }
            val appNotificationsOn = DeviceUtils.areNotificationsEnabled2(context)
            val alarmChannelOn = DeviceUtils.areChannelNotificationsEnabled(context, "alarms")
            // The guide is not needed only when both the app-level switch and the "alarms" channel
            // are on; the stored timestamp is then overwritten with 0.
            if (appNotificationsOn && alarmChannelOn) {
                GeneralOptions.alarmNotificationDisabledGuide.timestamp = 0
                return false
            }

            val currentTime = TimeUtils.currentTimeMs()
            val alarmNotificationDisabledGuide = GeneralOptions.alarmNotificationDisabledGuide
            val lastTime = alarmNotificationDisabledGuide.timestamp
            // If the guide has never been stamped, it is shown right away without the 24-hour
            // wait.
            if (TimeUtils.isUnset(lastTime)) {
                return true
            }
            val dt = currentTime - lastTime
            // Example: the guide is stamped at 10:00 and checked at 09:00 the next day, so dt is
            // 23 h, which is under 24 h, and the result is false. Checked at 10:00 or later, the
            // result is true.
            val intervalMs = 24 * 3600 * 1000L
            if (dt < intervalMs) {
                return false
            }

            return true
        }
    }

    private fun showDialog() {
        // requireActivity throws if the main fragment is not attached to an activity.
        val mainFragment: Fragment = (host as MainGuideController).mainFragment
        val activity = mainFragment.requireActivity()
        val builder = AlarmClockDialogs.buildDialog(activity, true)
        builder.setOnDismissListener { dialog -> onDialogDismissed(dialog) }
        builder.create().show()
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        complete()
    }

    override fun onLaunch() {
        // The stamp is set at launch, not on dismissal, so shouldShowGuide holds the guide back
        // for 24 hours from the moment it is shown.
        val now = TimeUtils.currentTimeMs()
        val alarmNotificationDisabledGuide = GeneralOptions.alarmNotificationDisabledGuide
        alarmNotificationDisabledGuide.timestamp = now
        showDialog()
    }
}
