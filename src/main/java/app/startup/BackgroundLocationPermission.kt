/*
 * Guides the user through granting location access, including background ("all the time") access,
 * with a chain of AlertDialogs and runtime permission requests sent through the
 * PermissionUiController. requestBackgroundLocation chooses the path by API level. On 30 and up it
 * shows either the foreground rationale or the background settings dialog. Below 30 it requests
 * the location permissions together after a rationale dialog. The button, cancel and
 * permission-result paths end in finish, which stores a result code and dispatches finishedEvent,
 * so listeners read getResultCode. The dialogs read rationaleText and remindMeLater when they are
 * built, so those setters must run before requestBackgroundLocation.
 */
package app.startup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.storage.PermissionCallback
import g5.PermissionHelper
import app.android.DeviceUtils
import i18n.settingsTitle
import i18n.translate
import i18n.translateFormat
import id.PermissionUiController
import permissions.PermissionUtils
import app.core.ActivityProvider
import rs.lib.mp.event.EventDispatcher2
import yo.app.R
import yo.lib.mp.model.YoModel

class BackgroundLocationPermission(
    private val controller: PermissionUiController,
    private val requestCode: Int
) {
    /**
     * Dispatched by finish each time it runs. A listener learns the outcome by calling
     * getResultCode.
     */
    @JvmField
    var finishedEvent = EventDispatcher2()
    /**
     * Starts true and, while the Remind Me Later checkbox is shown, follows its checked state. It
     * is exposed for callers to read after the flow ends.
     */
    @JvmField
    var backgroundOptIn = true
    /**
     * Set once a foreground request is not fully denied. The settings dialog then leaves out the
     * rationale prefix.
     */
    internal var backgroundGranted = false
    /**
     * Decides whether the Remind Me Later checkbox appears in both dialogs that inflate the shared
     * layout.
     */
    private var remindMeLater = false
    private var rationaleText: String? = null
    /**
     * Stays 0 until finish runs, then holds one of the codes listed above finish.
     */
    private var resultCode = 0
    private var resultReceived = false

    fun setRemindMeLater(value: Boolean) {
        remindMeLater = value
    }

    fun setRationaleText(text: String?) {
        rationaleText = text
    }

    fun requestBackgroundLocation() {
        // From API 30, background location is not requested together with foreground location. So
        // foreground is secured first, and background access is handled by the settings dialog.
        if (Build.VERSION.SDK_INT >= 30) {
            if (PermissionUtils.isLocationPermissionGranted()) {
                showBackgroundSettingsDialog(getActivity())
            } else {
                showLocationRationale(getActivity())
            }
            return
        }

        // On older versions, if the background permission is already held there is nothing to ask,
        // and the flow ends at once with 1.
        val backgroundPermission = "android.permission.ACCESS_BACKGROUND_LOCATION"
        if (PermissionHelper.hasPermission(getActivity(), backgroundPermission)) {
            finish(1)
            return
        }

        // Otherwise one rationale dialog leads to a single request for the whole array returned by
        // locationPermissions.
        showRationaleDialog(
            PermissionUtils.locationPermissions(),
            object : PermissionCallback() {
                override fun onResult(grantResults: IntArray) {
                    // An empty result array ends the flow as declined (2) on this path.
                    if (grantResults.size == 0) {
                        finish(2)
                        return
                    }

                    // Success needs at least one grant and a granted final entry. The order of the
                    // locationPermissions array therefore decides which permission must be
                    // granted.
                    val granted = PermissionUtils.anyGranted(grantResults)
                    if (granted &&
                        grantResults[grantResults.size - 1] == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Geo location is switched on only when no fixed home location is defined.
                        val locationManager = Host.model.locationManager
                        if (!locationManager.isFixedHomeDefined()) {
                            locationManager.isGeoLocationOn = true
                        }
                        finish(1)
                    } else {
                        // A partial grant or a denied final entry moves on to the settings dialog,
                        // where the rest can be granted.
                        showBackgroundSettingsDialog(getActivity())
                    }
                }
            }
        )
    }

    /**
     * API 30+ path when foreground location is missing. It explains the need, and on Next requests
     * foreground permissions, then continues to the background settings dialog unless the user
     * denies outright.
     */
    private fun showLocationRationale(activity: Activity) {
        val title = translate("Location permission required")
        val builder =
            AlertDialog.Builder(activity)
                .setMessage(translate("Allow YoWindow to access your location"))
                .setTitle(title)
                .setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
                .setCancelable(true)
                .setNegativeButton(translate("Skip")) { dialog, which -> finish(2) }
        val nextLabel = translate("Next")
        // On API 31 and up, fine and coarse are requested together, which lets the system offer
        // approximate location. Before that, only fine is requested.
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        builder
            .setPositiveButton(nextLabel) { dialog, which ->
                controller.requestPermissionsWithCallback(
                    requestCode,
                    permissions,
                    object : PermissionCallback() {
                        override fun onResult(grantResults: IntArray) {
                            // This runs before the results are examined, so geo location is turned
                            // on even if the request then comes back empty or denied.
                            val locationManager = Host.model.locationManager
                            if (!locationManager.isFixedHomeDefined()) {
                                locationManager.isGeoLocationOn = true
                            }
                            // Empty results count as cancelled (3) here, unlike the declined code
                            // used in requestBackgroundLocation.
                            if (grantResults.size == 0) {
                                finish(3)
                                return
                            }
                            // && binds tighter than ||, so this means one entry that is denied, or
                            // two entries that are both denied. With two entries, a single grant
                            // such as coarse only, [-1, 0], is not a denial and goes on to the
                            // settings dialog.
                            val finallyDenied = grantResults.size == 1 &&
                                grantResults[0] == PackageManager.PERMISSION_DENIED ||
                                grantResults.size == 2 &&
                                grantResults[0] == PackageManager.PERMISSION_DENIED &&
                                grantResults[1] == PackageManager.PERMISSION_DENIED
                            if (finallyDenied) {
                                // With two entries on API 30+, the settings dialog still opens,
                                // and the outcome is sent once the user answers it.
                                if (Build.VERSION.SDK_INT >= 30 && grantResults.size == 2) {
                                    showBackgroundSettingsDialog(activity)
                                } else {
                                    // A single denied entry, as from the fine-only request made
                                    // below API 31, ends the flow with 2.
                                    finish(2)
                                }
                            } else {
                                // Recorded so the settings dialog omits the rationale prefix the
                                // user has already seen.
                                backgroundGranted = true
                                showBackgroundSettingsDialog(activity)
                            }
                        }
                    }
                )
            }.setOnCancelListener(DialogInterface.OnCancelListener { dialog -> finish(3) })
            .create()
            .show()
    }

    /**
     * Pre-API-30 rationale dialog. It joins the rationale text with guidance to pick "Allow all
     * the time", shows the background info text and the optional checkbox, and on Next passes the
     * given permissions and callback to the controller. It has no Skip button, so cancelling is
     * the only way out, and it reports 3.
     */
    private fun showRationaleDialog(
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        val dialogLayout =
            View.inflate(getActivity(), R.layout.alert_background_location, null)
        val builder =
            AlertDialog.Builder(getActivity())
        val title = translate("Location permission required")
        builder
            .setMessage(
                rationaleText + " " + translate("To grant location access, choose \"Allow all the time\" at the next step.")
            ).setTitle(title)
            .setCancelable(true)
            .setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
            .setView(dialogLayout)
        // Hidden unless remindMeLater is set. When shown, it starts checked to match
        // backgroundOptIn's initial true, and each change copies its state into that field.
        val checkBox = dialogLayout.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = if (remindMeLater) View.VISIBLE else View.GONE
        if (remindMeLater) {
            checkBox.setChecked(true)
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                backgroundOptIn = checkBox.isChecked()
            }
            checkBox.setText(translate("Remind Me Later"))
        }
        dialogLayout.findViewById<TextView>(R.id.background_info).text =
            getBackgroundMessage()
        builder.setPositiveButton(translate("Next")) { dialog, which ->
            controller.requestPermissionsWithCallback(
                requestCode,
                permissions,
                callback
            )
        }.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? ->
            finish(
                3
            )
        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Final step for background access. On API 30+, Open requests ACCESS_BACKGROUND_LOCATION and
     * falls back to the app details screen if that is denied. Below 30, Open goes to that screen
     * directly. Skip reports 2 and cancelling reports 3.
     */
    internal fun showBackgroundSettingsDialog(activity: Activity) {
        val title = translate("Location permission required")
        val details = translate("Enable location access in YoWindow system settings.")
        val dialogLayout =
            View.inflate(activity, R.layout.alert_background_location, null)
        val builder =
            AlertDialog.Builder(activity)
        // The rationale prefix is shown only when foreground access was not just granted in
        // showLocationRationale.
        var message = ""
        if (!backgroundGranted) {
            message = rationaleText + " "
        }

        message += details
        var styleStart = 0
        var styleEnd = 0
        // Appends the system's label for the background option and records its bounds. For
        // example, with a 40-character message and a 17-character label, styleStart is 41 (just
        // past the joining space) and styleEnd is 58.
        if (Build.VERSION.SDK_INT >= 30) {
            val option =
                ActivityProvider.ActivityContext.getContext().packageManager.backgroundPermissionOptionLabel
            styleStart = message.length + 1
            styleEnd = styleStart + option.length
            message = "$message $option"
        }
        val styledMessage: SpannableString = SpannableString(message)
        if (Build.VERSION.SDK_INT >= 30) {
            // Applies the style only over the option label range computed above, so the rest of
            // the message stays plain.
            styledMessage.setSpan(StyleSpan(1), styleStart, styleEnd, 33)
        }
        builder
            .setMessage(styledMessage)
            .setTitle(title)
            .setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
            .setCancelable(true)
            .setView(dialogLayout)
        dialogLayout.findViewById<TextView>(R.id.background_info).text =
            getBackgroundMessage()
        val checkBox = dialogLayout.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = if (remindMeLater) View.VISIBLE else View.GONE
        if (remindMeLater) {
            checkBox.setChecked(true)
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                backgroundOptIn = checkBox.isChecked()
            }
            checkBox.setText(translate("Remind Me Later"))
        }
        builder
            .setNegativeButton(translate("Skip")) { dialog, which -> finish(2) }
            .setPositiveButton(
                translateFormat("Open {0}", settingsTitle())
            ) { dialog, which ->
                if (Build.VERSION.SDK_INT < 30) {
                    openAppSettings(activity)
                    return@setPositiveButton
                }

                controller.requestPermissionsWithCallback(
                    requestCode,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    object : PermissionCallback() {
                        override fun onResult(grantResults: IntArray) {
                            // An empty result is treated as cancelled (3).
                            if (grantResults.size == 0) {
                                finish(3)
                                return
                            }

                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                finish(1)
                            } else {
                                // A refusal sends the user to the app details screen, so
                                // background access can still be granted there.
                                openAppSettings(activity)
                            }
                        }
                    }
                )
            }.setOnCancelListener(DialogInterface.OnCancelListener { dialog -> finish(3) })
            .create()
            .show()
    }

    /**
     * Reports 3 right after launching the screen, because this class does not observe what the
     * user does in system settings.
     */
    internal fun openAppSettings(activity: Activity) {
        activity.startActivity(DeviceUtils.getAppDetailsIntent(activity))
        finish(3)
    }

    fun release() {
    }

    // 1 = granted, 2 = declined, 3 = cancelled or left to the system settings
    internal fun finish(code: Int) {
        // The code is stored before dispatch, so a listener calling getResultCode sees the new
        // value.
        resultReceived = true
        resultCode = code
        finishedEvent.dispatch()
    }

    /**
     * Text for the shared background info view. A free license appends a note that the data also
     * supports ads.
     */
    private fun getBackgroundMessage(): String {
        var message =
            translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        if (YoModel.licenseManager.isFree()) {
            message = "$message ${translate("This data is also used to support ads.")}"
        }

        return message
    }

    /**
     * Each dialog and permission check reads the controller's activity at the time of the call.
     */
    internal fun getActivity(): Activity {
        return controller.getActivity()
    }

    fun getResultCode(): Int {
        return resultCode
    }

    companion object
}
