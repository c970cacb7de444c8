/*
 * Shows a native dialog about temperature in the status bar, and from its negative action either
 * requests POST_NOTIFICATIONS or finishes. The permission callback records that the request was
 * made, notifies the ongoing notification controller, shows an explanation dialog on denial and
 * then finishes. The companion decides whether the guide should be offered at all. It throttles
 * repeats with notificationPermissionGuideRemindCounter, which both that check and the dialog's
 * negative action increment.
 */
package app.guide

import yo.activity.MainActivity
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableStringBuilder
import app.android.DeviceUtils
import app.core.ActivityProvider
import app.guide2.TimerGuide
import app.startup.Host
import app.storage.PermissionCallback
import math.MathUtil
import promo.BaseDialog
import ui.promo.NotificationPermissionDialog
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Asks permission for notifications so that user could see the temperature in the status bar
 */
class TemperatureNotificationGuide(host: MainGuideController): TimerGuide(host) {
    /**
     * Kept so doDispose can finish the dialog if the guide is torn down while it is open.
     */
    private var reminderDialog: BaseDialog? = null

    init {
        launchOnStart = true
    }
    override fun onLaunch() {
        val dialog = host.win.nativeUi.createDialog()
        dialog.message = Strings.get("Temperature in Status Bar")
        val positiveBuilder = SpannableStringBuilder()
        positiveBuilder.append(Strings.get("Allow YoWindow to show notifications"))
        dialog.positiveLabel = positiveBuilder
        dialog.negativeLabel = Strings.get("Required to display the current temperature in the Status Bar")
        dialog.okText = Strings.get("Next")
        dialog.storeUrl = "temperature_status"
        // The remind counter is bumped only when the dialog reports its delay elapsed. The
        // permission is requested only if the dialog was actually shown; otherwise the guide just
        // ends.
        dialog.onNegative = {
            if (dialog.isDelayElapsed()) {
                GeneralOptions.notificationPermissionGuideRemindCounter++
            }
            if (dialog.shown) {
                requestNotificationPermission()
            } else {
                finish()
            }
        }
        dialog.refresh()
        reminderDialog = dialog
    }

    private val permissionCallback = object: PermissionCallback() {
        override fun onResult(grantResults: IntArray) {
            // An empty result ends the guide without setting isNotificationPermissionRequested, so
            // shouldAskNotificationPermission can offer it again later.
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            // Only one permission is requested, so only the first result is read.
            val grantResult = grantResults[0]
            GeneralOptions.isNotificationPermissionRequested = true
            Host.ongoingNotificationController?.onPermissionChanged()
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                showNotificationPermissionDialog()
            }
            finish()
        }
    }

    /**
     * Request code 1 goes through the activity's permissionHelper; the cast throws if the host
     * fragment's activity is not a MainActivity.
     */
    fun requestNotificationPermission() {
        val permissionHelper = ((host as MainGuideController).mainFragment.requireActivity() as MainActivity).permissionHelper
        permissionHelper.requestPermissionsWithCallback(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback, )
    }

    private fun showNotificationPermissionDialog() {
        val activity = (host as MainGuideController).mainFragment.requireActivity()
        val d = NotificationPermissionDialog(activity)
        d.show4()
    }

    /**
     * Closes the native dialog if it is still held.
     */
    override fun doDispose() {
        reminderDialog?.finish()
    }

    companion object {
        /**
         * Returns true only when every gate passes: API 33 or higher, notifications available in
         * the model, the app currently unable to show them, no earlier request, and a counter that
         * passes isPowerOfTwo. If that check rejects 3 but accepts 4, a stored 3 returns false and
         * becomes 4, and the next call then returns true.
         */
        fun shouldAskNotificationPermission(): Boolean {
            // Notification permission check appear in API 33+
            if (Build.VERSION.SDK_INT < 33) {
                return false
            }
            if (!YoModel.areNotificationsAvailable) {
                return false
            }
            if (DeviceUtils.areNotificationsEnabled2(ActivityProvider.instance.getContext())) {
                //if we can display notifications then permission is not needed
                return false
            }
            if (GeneralOptions.isNotificationPermissionRequested) {
                return false
            }

            if (!MathUtil.isPowerOfTwo(GeneralOptions.notificationPermissionGuideRemindCounter)) {
                // count the skipped launch; the guide shows when the counter is a power of two
                GeneralOptions.notificationPermissionGuideRemindCounter++
                return false
            }

            return true
        }
    }
}
