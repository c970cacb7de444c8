/*
 * Builds the notification settings screen as a preference fragment placed in the activity's
 * content view. createPreferences loads the XML and sets titles. Each onStart copies the current
 * NotificationOptions into the switches, then updateAlertPreferences shows warning rows and
 * enables or disables switches depending on whether notifications, and each mapped channel, are
 * allowed. User clicks, theme changes and onPause all run syncPreferencesToSettings, which writes
 * the switches back to NotificationOptions, notifies the ongoing notification and then applies the
 * options. On SDK 33 and up the disabled-notifications row requests the notification permission,
 * and the result reruns the alert update.
 */
package yo.host.ui.options

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.activity.BaseHostActivity
import app.android.DeviceUtils
import app.options.NotificationOptions
import app.settings.BasePreferenceFragment
import app.startup.Host
import app.storage.PermissionCallback
import id.PermissionUiController
import app.core.Log2
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.YoModel

class NotificationSettingsActivity : BaseHostActivity(Host.startupGate, android.R.id.content) {
    /**
     * The activity has no content of its own: the screen is the fragment from createFragment,
     * placed in the android.R.id.content container passed to the base class.
     */
    override fun initHostContent(savedInstanceState: Bundle?) {}

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return NotificationSettingsFragment()
    }

    class NotificationSettingsFragment : BasePreferenceFragment() {
        /**
         * Below SDK 29 the theme list and the "view" preference are shown; on newer versions both
         * stay hidden.
         */
        private val isLegacyNotificationApi = Build.VERSION.SDK_INT < 29
        /**
         * Keys are channel ids and values are preference keys. Each value also names a warning row
         * formed as "alert_" plus that key, so "umbrella" pairs with "alert_umbrella". All four
         * switches and their alert rows must exist in the XML, because the lookups cast without
         * null checks.
         */
        private val alertKeyMap = hashMapOf(
                Pair("landscapes", "enable_landscape_notification"),
                Pair("temperature_notification", "temperature_leap"),
                Pair("warnings", "umbrella"),
                Pair("prima", "show")
        )
        /**
         * Created with the fragment and released in onDestroy.
         */
        private val permissionHelper = PermissionUiController(this)

        override fun createPreferences(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.notification_settings)
            // This runs before the titles below are set; onStart runs it again after the values
            // are loaded.
            updateAlertPreferences()
            val p = findPreference<Preference>("root") as PreferenceScreen
            val pEnable = findPreference<Preference>("show") as Preference
            pEnable.title = Strings.translate("Ongoing notification")
            // On SDK 26 and up the "show" switch takes over the status bar temperature text,
            // because the separate status bar switch is removed below.
            if (Build.VERSION.SDK_INT >= 26) {
                pEnable.summary = Strings.translate("Temperature in Status Bar")
            }
            val pShowForecast = findPreference<Preference>("show_forecast") as Preference
            pShowForecast.title = Strings.translate("Weather forecast")
            if (YoModel.licenseManager.isFree()) {
                pShowForecast.summary = Strings.translate("Available in Full Version")
            }
            val pShowOnLockScreen = findPreference<Preference>("show_on_lock_screen") as Preference
            pShowOnLockScreen.title = Strings.translate("Show on Lock Screen")
            val pStatusBarTemperature = findPreference<Preference>("show_temperature_in_status_bar") as Preference
            pStatusBarTemperature.title = Strings.translate("Temperature in Status Bar")
            pStatusBarTemperature.summary = Strings.translate("Show temperature for \"Home\" location")
            if (Build.VERSION.SDK_INT >= 26) {
                // Once removed from its parent, later lookups of this key return null, which is
                // why the load and sync steps treat the switch as optional.
                checkNotNull(pStatusBarTemperature.parent).removePreference(pStatusBarTemperature)
            }

            val pAlerts = findPreference<Preference>("warnings") as Preference
            pAlerts.title = Strings.translate("Warnings")

            val pUmbrella = findPreference<Preference>("umbrella") as Preference
            pUmbrella.title = Strings.translate("Umbrella reminder")
            pUmbrella.summary = Strings.translate("Rain warning in the morning")

            val pTemperature = findPreference<Preference>("temperature_leap") as Preference
            pTemperature.title = Strings.translate("Sudden warming or cooling")

            val pNewLandscapes = findPreference<Preference>("enable_landscape_notification") as Preference
            pNewLandscapes.title = Strings.translate("New landscapes added")


            val prima = findPreference<Preference>("view") as Preference
            prima.title = Strings.translate("View")
            prima.isVisible = isLegacyNotificationApi

            setupThemePreference()
        }

        /**
         * Copies each switch, and the theme list, into NotificationOptions. Missing optional
         * preferences are skipped, and a theme list with no value leaves the stored theme
         * unchanged. Only "show" is cast as non-null and throws if absent.
         */
        private fun syncPreferencesToSettings() {
            val pEnable = findPreference<Preference>("show") as SwitchPreferenceCompat
            NotificationOptions.setEnable(pEnable.isChecked)
            val pLockScreen = findPreference<Preference>("show_on_lock_screen") as SwitchPreferenceCompat?
            if (pLockScreen != null) {
                NotificationOptions.setEnableOnLockScreen(pLockScreen.isChecked)
            }
            val pAlert = findPreference<Preference>("umbrella") as SwitchPreferenceCompat?
            if (pAlert != null) {
                NotificationOptions.rain.isEnabled = pAlert.isChecked
            }
            val pTemperature = findPreference<Preference>("temperature_leap") as SwitchPreferenceCompat?
            if (pTemperature != null) {
                NotificationOptions.valreFen.isEnabled = (pTemperature.isChecked)
            }
            val pPin = findPreference<Preference>("show_temperature_in_status_bar") as SwitchPreferenceCompat?
            if (pPin != null) {
                NotificationOptions.temperature.isEnabled = (pPin.isChecked)
            }
            val pShowForecast = findPreference<Preference>("show_forecast") as SwitchPreferenceCompat?
            if (pShowForecast != null) {
                NotificationOptions.setEnableForecast(pShowForecast.isChecked)
            }
            val pShowLandscapes = findPreference<Preference>("enable_landscape_notification") as SwitchPreferenceCompat?
            if (pShowLandscapes != null) {
                NotificationOptions.setEnableLandscapeNotifications(pShowLandscapes.isChecked)
            }
            val p = findPreference<Preference>("theme") as ListPreference?
            if (p != null && p.value != null) {
                NotificationOptions.theme = p.value
            }
            // The ongoing notification is told before the apply, once every option is set, so it
            // redraws with the new values and a notification switched off stops before the change
            // event.
            Host.ongoingNotificationController?.onOptionsUpdated()
            YoModel.options.apply()
        }

        /**
         * The global state is checked first. When notifications are off for the whole app, the
         * warning row and its action are shown, every mapped switch and the dependent switches are
         * disabled, and the method returns early. Otherwise each channel is checked on its own.
         */
        private fun updateAlertPreferences() {
            val activity = requireActivity()
            val areNotificationsEnabled = DeviceUtils.areNotificationsEnabled2(activity)
            val apNotificationsDisabled = findPreference<Preference>("notifications_disabled") as AlertPreference
            apNotificationsDisabled.isVisible = !areNotificationsEnabled
            if (!areNotificationsEnabled) {
                apNotificationsDisabled.setText(Strings.translate("Notifications disabled"))
                apNotificationsDisabled.setButtonText(Strings.format("Open {0}", Strings.translate("Notification Settings")))
                // On SDK 33 and up the button text set just above is replaced, because the click
                // requests the permission instead of opening system settings.
                if (Build.VERSION.SDK_INT >= 33) {
                    apNotificationsDisabled.setButtonText(Strings.translate("Enable notifications"))
                }
                apNotificationsDisabled.clickListener = {
                    if (Build.VERSION.SDK_INT >= 33) {
                        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                        // Request code 1 ties the result to permissionCallback;
                        // onRequestPermissionsResult forwards only codes the helper holds a
                        // callback for.
                        permissionHelper.requestPermissionsWithCallback(1, permissions, permissionCallback)
                    } else {
                        DeviceUtils.openNotificationSettings(requireActivity())
                    }
                    Unit
                }
            }
            for (prefKey in alertKeyMap.values) {
                val p = findPreference<Preference>(prefKey) as Preference
                p.isEnabled = areNotificationsEnabled
            }
            setDependentSwitchesEnabled(areNotificationsEnabled)
            if (!areNotificationsEnabled) return

            // For example, if notifications are on but the "warnings" channel is off,
            // "alert_umbrella" is shown with a link to that channel's settings and the "umbrella"
            // switch is disabled.
            for (channelId in alertKeyMap.keys) {
                val activity = requireActivity()
                val isChannelEnabled = DeviceUtils.areChannelNotificationsEnabled(activity, channelId)
                val prefKey = checkNotNull(alertKeyMap[channelId])
                val alertPreference = findPreference<Preference>("alert_$prefKey") as AlertPreference
                alertPreference.isVisible = !isChannelEnabled
                if (!isChannelEnabled) {
                    alertPreference.clickListener = {
                        DeviceUtils.openChannelSettings(requireActivity(), channelId)
                        Unit
                    }
                }
                val p = findPreference<Preference>(prefKey) as Preference
                p.isEnabled = isChannelEnabled
                // The channel behind "show" also governs the lock screen, forecast and status bar
                // switches, and this overrides the earlier global call with that channel's state.
                if (prefKey == "show") {
                    setDependentSwitchesEnabled(isChannelEnabled)
                }
            }

        }

        /**
         * Resets every warning row to hidden with its default text, and fills the switches from
         * NotificationOptions with this fragment as their click listener and the theme list's
         * change listener. Optional switches are skipped when absent.
         */
        private fun loadPreferenceValues() {
            (findPreference<Preference>("notifications_disabled") as AlertPreference).let {
                it.isVisible = false
            }
            for (prefKey in alertKeyMap.values) {
                val alertPreference = findPreference<Preference>("alert_$prefKey") as AlertPreference
                alertPreference.isVisible = false
                alertPreference.setText(Strings.translate("Notification disabled"))
            }

            val pEnable = findPreference<Preference>("show") as SwitchPreferenceCompat
            pEnable.isChecked = (NotificationOptions.isEnable)
            pEnable.onPreferenceClickListener = this

            val pShowOnLockScreen = findPreference<Preference>("show_on_lock_screen") as SwitchPreferenceCompat?
            if (pShowOnLockScreen != null) {
                pShowOnLockScreen.isChecked = NotificationOptions.isEnableOnLockScreen
                pShowOnLockScreen.onPreferenceClickListener = this
            }

            val pShowTemperatureInStatusBar = findPreference<Preference>("show_temperature_in_status_bar") as SwitchPreferenceCompat?
            if (pShowTemperatureInStatusBar != null) {
                pShowTemperatureInStatusBar.isChecked = NotificationOptions.temperature.isEnabled
                pShowTemperatureInStatusBar.onPreferenceClickListener = this
            }
            val pShowForecast = findPreference<Preference>("show_forecast") as SwitchPreferenceCompat?
            if (pShowForecast != null) {
                pShowForecast.isChecked = NotificationOptions.isEnableForecast
                pShowForecast.onPreferenceClickListener = this
            }
            val pUmbrella = findPreference<Preference>("umbrella") as SwitchPreferenceCompat?
            if (pUmbrella != null) {
                pUmbrella.isChecked = NotificationOptions.rain.isEnabled
                pUmbrella.onPreferenceClickListener = this
            }
            val pTemperature = findPreference<Preference>("temperature_leap") as SwitchPreferenceCompat?
            if (pTemperature != null) {
                pTemperature.isChecked = NotificationOptions.valreFen.isEnabled
                pTemperature.onPreferenceClickListener = this
            }
            val pTheme = findPreference<Preference>("theme") as ListPreference?
            if (pTheme != null) {
                pTheme.value = NotificationOptions.theme
                val listener = this
                pTheme.onPreferenceChangeListener = listener
                // The summary shows the entry label for the stored value, not the raw value.
                pTheme.summary = pTheme.entry
            }
            val pShowNewLandscapes = findPreference<Preference>("enable_landscape_notification") as SwitchPreferenceCompat?
            if (pShowNewLandscapes != null) {
                pShowNewLandscapes.isChecked = NotificationOptions.isEnableLandscapeNotifications
                val listener = this
                pShowNewLandscapes.onPreferenceClickListener = listener
            }

        }

        /**
         * These are labels only. ListPreference matches them by position to its entry values, so
         * their order must follow those values.
         */
        private fun getThemeEntries(): Array<CharSequence?> {
            return arrayOf(
                    Strings.translate("Default"),
                    Strings.translate("Day"),
                    Strings.translate("Night")
            )
        }

        /**
         * Missing preferences are skipped, so this still works on versions where the status bar
         * switch was removed.
         */
        private fun setDependentSwitchesEnabled(enabled: Boolean) {
            val itemIds = arrayOf("show_on_lock_screen", "show_forecast",
                    "show_temperature_in_status_bar")
            for (id in itemIds) {
                val p = findPreference<Preference>(id)
                p?.isEnabled = enabled
            }
        }

        private fun setupThemePreference() {
            val pTheme = findPreference<Preference>("theme") as ListPreference
            pTheme.title = Strings.translate("Theme")
            pTheme.entries = getThemeEntries()
            pTheme.dialogTitle = Strings.translate("Theme")
            // The default matters only when nothing is stored yet; loadPreferenceValues sets the
            // actual value on each start.
            pTheme.setDefaultValue(NotificationOptions.theme)
            pTheme.isVisible = isLegacyNotificationApi
        }

        /**
         * The value is set by hand before syncing so that entry and the sync both see the new
         * choice; returning true also lets the framework store it. Changes to anything other than
         * a list are accepted without a sync.
         */
        override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
            if (preference is ListPreference) {
                preference.value = value as String
                preference.summary = preference.entry
                syncPreferencesToSettings()
            }
            return true
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            // Toggling "show" enables or disables the lock screen, forecast and status bar
            // switches to match its new state before everything is saved.
            if ("show".equals(preference.key, ignoreCase = true)) {
                setDependentSwitchesEnabled((preference as SwitchPreferenceCompat).isChecked)
            }
            syncPreferencesToSettings()
            return true
        }

        override fun onDestroy() {
            super.onDestroy()
            permissionHelper.release()
        }

        /**
         * Saving on pause also covers any switch state that no click handler synced.
         */
        override fun onPause() {
            syncPreferencesToSettings()
            super.onPause()
        }

        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String?>,
            grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Requests not made through the helper are handled by super alone. requireNoNulls
            // throws if the system passes a null permission name.
            if (!permissionHelper.hasCallback(requestCode)) return

            permissionHelper.onRequestPermissionsResult(requestCode, permissions.requireNoNulls(), grantResults)
        }

        private fun openAppNotificationSettings() {
            val activity = requireActivity()
            DeviceUtils.openNotificationSettings(activity)
        }

        /**
         * Runs on every return to the screen, so changes made in system settings show up. The
         * values load first and hide all alert rows, then the alert update shows only those still
         * needed.
         */
        override fun onStart() {
            super.onStart()
            requireActivity().setTitle(Strings.translate("Notifications"))
            loadPreferenceValues()
            updateAlertPreferences()
        }

        private val permissionCallback = object: PermissionCallback() {
            override fun onResult(grantResults: IntArray) {
                // The alert rows are refreshed first, whatever the result, so the screen matches
                // the new permission state.
                updateAlertPreferences()
                Host.ongoingNotificationController?.onPermissionChanged()
                // Android returns an empty array when the request was cancelled, so the user is
                // sent to the app's notification settings instead.
                if (grantResults.isEmpty()) {
                    Log2.i("onPostNotificationPermissionCallback(), grantResults are empty")
                    openAppNotificationSettings()
                    return
                }
                val resultCode = grantResults[0]
                Log2.i("onPostNotificationPermissionCallback(), resultCode=$resultCode")
                // When denied, send the user to the app notification settings instead
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    openAppNotificationSettings()
                }
            }
        }

        companion object
    }
}
