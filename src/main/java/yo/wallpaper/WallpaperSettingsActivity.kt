/*
 * Hosts the wallpaper settings screen: SettingsFragment fills its switches from WallpaperOptions
 * and writes them back, committing with YoModel.options.apply(), when it pauses. Choosing a
 * landscape goes through openPritaVan with request code 1, and the activity's onActivityResult
 * routes that code to handleLandscapeSelected. A picked id is either saved for the home location
 * at once or, when it resolves to a content: URI, first imported by a LandscapeImportTask behind a
 * modal progress dialog. The import's finish listener posts to the main handler to close the
 * dialog and save the result. Preference values are re-read on every onStart, and titles are set
 * from createPreferences.
 */
package yo.wallpaper

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.activity.BaseHostActivity
import app.core.Action
import app.log3.AppLog
import i18n.Strings
import app.options.WallpaperOptions
import app.base2.DeviceProfile
import app.base2.LandscapeIntents
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.PathUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.settings.BasePreferenceFragment
import app.startup.Host
import app.landscape.transfer.LandscapeImportTask
import v4.AppContext
import v4.Logger
import yo.app.R
import yo.host.ui.options.AboutActivity
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

open class WallpaperSettingsActivity : BaseHostActivity(Host.startupGate, android.R.id.content) {

    /**
     * Import in flight for a content: landscape; the finish listener ignores events while this is
     * null.
     */
    private var landscapeLoadTask :LandscapeImportTask? = null

    /**
     * Null whenever no dialog is up, which showProgressDialog checks so a second dialog is never
     * stacked on the first.
     */
    private var progressDialog: ProgressDialog? = null

    // geo landscape binding returned by the landscape organizer
    private var geoLandscapeBinding: String? = null

    /**
     * Unsubscribes itself first so it acts once per import, then posts the dialog dismissal and
     * the save to the main handler so both run there together.
     */
    private val landscapeLoadListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val landscapeTask = landscapeLoadTask
            if (landscapeTask == null) return

            landscapeTask.onFinishSignal.remove(this)
            // A null result, such as a failed import, still dismisses the progress dialog;
            // saveHomeLandscape writes nothing for it.
            val landscapeId = landscapeTask.result
            AppContext.getInstance().getMainHandler().post {
                dismissProgressDialog()
                saveHomeLandscape(landscapeId)
            }
        }
    }

    /**
     * A null intent is logged and a non-OK result dropped. The binding extra is read only when a
     * landscape id came back, so a missing id leaves the previous geoLandscapeBinding in place.
     */
    private fun handleLandscapeSelected(resultCode: Int, intent: Intent?) {
        if (intent == null) {
            Logger.warn("onPritaVanFinish(), intent is null, skipped")
            return
        }

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        val landscapeId = intent.getStringExtra("selectedLandscapeId")
        if (landscapeId != null) {
            geoLandscapeBinding = intent.getStringExtra("extra_geo_landscape_binding")
        }
        loadLandscape(landscapeId)
    }

    /**
     * Ids that resolve to a content: URI must be imported first, so they go through
     * LandscapeImportTask and are saved later by landscapeLoadListener. Any other id is saved at
     * once, as received rather than resolved, and the fragment refreshed. Example: a content: id
     * shows the progress dialog and returns, while a plain id is written and the summary updated
     * immediately.
     */
    private fun loadLandscape(landscapeId: String?) {
        val id = YoModel.landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        if (id != null && PathUtils.hasScheme(id) && id.startsWith("content:")) {
            // need to load the landscape first
            val landscapeTask = LandscapeImportTask(id)
            landscapeLoadTask = landscapeTask
            landscapeTask.onFinishSignal.add(landscapeLoadListener)
            showProgressDialog()
            landscapeTask.start()
        } else {
            saveHomeLandscape(landscapeId)
            // Relies on createFragment producing a SettingsFragment; throws if no fragment is
            // attached yet.
            val f = currentFragment?:throw IllegalStateException("Required value was null.")
            (f as SettingsFragment).refreshPreferenceValues()
        }
    }

    /**
     * cancel() also dismisses the dialog; clearing the field lets the next import show a fresh
     * one.
     */
    private fun dismissProgressDialog() {
        progressDialog?.cancel()
        progressDialog = null
    }
    /**
     * Binds the landscape to the home location with the last geo binding from the picker, which
     * may be null; a null landscape id writes nothing.
     */
    private fun saveHomeLandscape(landscapeId: String?) {
        val location = Host.model.locationManager.resolveHomeId()
        if (landscapeId != null) {
            GeoLandscapeBinding.write(location, landscapeId, geoLandscapeBinding)
        }
    }

    /**
     * Indeterminate and not cancelable, so the user cannot back out of it until
     * landscapeLoadListener dismisses it.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply {
                setMessage(Strings.localize("Please wait..."))
                setCancelable(false)
                setIndeterminate(true)
                show()
            }
        }
    }

    override fun initHostContent(bundle: Bundle?) {
        // Volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        title = Strings.localize("Wallpaper")
    }

    override fun createFragment(bundle: Bundle?): SettingsFragment {
        return SettingsFragment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results arriving before isAsyncReady() is true are dropped; request code 1 is the one
        // openPritaVan uses.
        if (!isAsyncReady()) return
        when (requestCode) {
            1 -> handleLandscapeSelected(resultCode, data)
        }
    }

    /**
     * Mirrors WallpaperOptions into switches: refreshPreferenceValues reads options into the UI,
     * applyPreferencesToSettings writes the UI back on pause, and inApp decides which action
     * entries stay on screen.
     */
    class SettingsFragment : BasePreferenceFragment() {
        private var selection: LandscapeSelection? = null
        /**
         * Pending manifest download for a remote landscape; while non-null no second load starts,
         * and manifestListener clears it.
         */
        private var manifestLoadTask: Task2? = null
        /**
         * Taken from the activity intent's inApp extra in createPreferences, before the title
         * setup is handed off.
         */
        private var inApp = false

        /**
         * Set once the preference values have been shown; they are written
         * back to the options in [onPause]
         */
        private var settingsChanged = false

        /**
         * Unsubscribes and clears manifestLoadTask before anything else so a later refresh can
         * start a new load; a failed load leaves the summary as it was. Throws if the field was
         * already cleared when the event arrives.
         */
        private val manifestListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = manifestLoadTask ?: throw IllegalStateException("Required value was null.")
                task.onFinishSignal.remove(this)
                manifestLoadTask = null
                if (!task.isSuccess) return
                refreshPreferenceValues()
            }
        }

        /**
         * Every switch but full_screen is required and throws when absent; full_screen may have
         * been removed by setupPreferenceTitles, so it is optional. Options are committed once
         * with YoModel.options.apply() after all fields are set.
         */
        private fun applyPreferencesToSettings() {
            val preference = findPreference<SwitchPreferenceCompat>("enable_animations")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.setDynamic(preference.isChecked)

            val preference2 = findPreference<SwitchPreferenceCompat>("parallax_effect")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.parallax.isEnabled = preference2.isChecked

            val preference3 = findPreference<SwitchPreferenceCompat>("darkGlass")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.setDarkGlass(preference3.isChecked)

            val preference4 = findPreference<SwitchPreferenceCompat>("darkStatusBarBackground")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.setDarkStatusBarBackground(preference4.isChecked)

            val preference5 = findPreference<SwitchPreferenceCompat>("centered")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.setCentered(preference5.isChecked)

            val pf = findPreference<SwitchPreferenceCompat>("fix_position")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.setLock(pf.isChecked)

            val preference6 = findPreference<SwitchPreferenceCompat>("full_screen")
            preference6?.let {
                // Inverted mapping: a checked full_screen switch gives shift.isEnabled false, an
                // unchecked one true.
                WallpaperOptions.shift.isEnabled = it.isChecked.not()
            }

            val preference7 = findPreference<SwitchPreferenceCompat>("show_weather")
                    ?: throw IllegalStateException("Required value was null.")
            WallpaperOptions.inspector.isVisible = preference7.isChecked

            findPreference<SoundPreference>("sound")?.let {
                // Progress is divided by 100, e.g. 40 becomes 0.4f; the preview is stopped because
                // this runs from onPause.
                WallpaperOptions.sound.setVolume(it.currentProgress / 100f)
                it.stopSoundPreview()
            }?:throw IllegalStateException("Required value was null.")


            YoModel.options.apply()
        }

        /**
         * Removes entries by context: with inApp false, set_as_wallpaper goes and vote and about
         * stay; with inApp true, set_as_wallpaper stays and vote and about go. Vote is also
         * removed whenever YoModel.toAvoidStoreLinking is set.
         */
        private fun setupPreferenceTitles() {
            val group = findPreference<Preference>("root") as PreferenceScreen

            // Click listeners are set here for vote, about, landscape and enable_animations;
            // set_as_wallpaper gets its listener in onResume.
            val preference = findPreference<Preference>("set_as_wallpaper") ?: throw IllegalStateException("Required value was null.")
            preference.setTitle(Strings.localize("Set As Wallpaper"))
            if (!this.inApp) {
                group.removePreference(preference)
            }

            val preference2 = findPreference<Preference>("vote") ?: throw IllegalStateException("Required value was null.")
            preference2.setTitle(Strings.localize("Vote!"))
            preference2.setSummary(Strings.localize("Vote for YoWindow, thank you") + " :)")
            preference2.setOnPreferenceClickListener(this)
            if (this.inApp || YoModel.toAvoidStoreLinking) {
                group.removePreference(preference2)
            }

            val aboutPref= findPreference<Preference>("about") ?: throw IllegalStateException("Required value was null.")
            aboutPref.setTitle(Strings.localize("About"))
            aboutPref.setOnPreferenceClickListener(this)
            if (this.inApp) {
                group.removePreference(aboutPref)
            }

            val landscapePref= findPreference<Preference>("landscape") ?: throw IllegalStateException("Required value was null.")
            landscapePref.setTitle(Strings.localize("Landscape"))
            landscapePref.setOnPreferenceClickListener(this)

            val dynamicPreference = findPreference<Preference>("enable_animations") ?:throw IllegalStateException("Required value was null.")
            dynamicPreference.setTitle(Strings.localize("Enable animations"))
            dynamicPreference.setSummary(Strings.localize("No animation - almost no battery power consumed."))
            dynamicPreference.setOnPreferenceClickListener(this)

            val preference5 = findPreference<Preference>("parallax_effect") ?: throw IllegalStateException("Required value was null.")
            preference5.setTitle(Strings.localize("Parallax effect"))
            preference5.setSummary(Strings.localize("An illusion of 3D space when you tilt the device"))

            val preference6 = findPreference<Preference>("darkGlass") ?: throw IllegalStateException("Required value was null.")
            preference6.setTitle(Strings.localize("Dark glass"))
            preference6.setSummary(Strings.localize("App icons are easy to see"))

            val preference7 = findPreference<Preference>("darkStatusBarBackground") ?: throw IllegalStateException("Required value was null.")
            preference7.setTitle(Strings.localize("Dark background under Status Bar"))

            val preference8 = findPreference<Preference>("centered") ?: throw IllegalStateException("Required value was null.")
            preference8.setTitle(Strings.localize("Centered"))

            val fixPositionPref = findPreference<Preference>("fix_position") ?: throw IllegalStateException("Required value was null.")
            fixPositionPref.setTitle(Strings.localize("Fix position"))

            val preference10 = findPreference<Preference>("full_screen") ?: throw IllegalStateException("Required value was null.")
            preference10.setTitle(Strings.localize("Full Screen"))
            // full_screen is removed when DeviceProfile.getDensity() returns -1, which is why the
            // read and write paths treat it as optional.
            if (DeviceProfile.getDensity() == -1) {
                group.removePreference(preference10)
            }

            // Unlike the other entries, a missing sound category is skipped rather than thrown on.
            findPreference<Preference>("sound_category")?.setTitle(Strings.localize("Sound"))

            val preference12 = findPreference<Preference>("show_weather") ?: throw IllegalStateException("Required value was null.")
            preference12.setTitle(Strings.localize("Show weather"))
        }

        private fun refreshSummaries() {
            refreshPreferenceValues()
        }

        /**
         * Opens the picker for the home location, limited to this app's package, and starts it
         * from the activity so the result reaches the activity's onActivityResult under request
         * code 1. Throws when the home location id cannot be resolved.
         */
        private fun openPritaVan() {
            val locationId = Host.model.locationManager.resolveId("#home") ?: throw IllegalStateException("Required value was null.")
            val intent = LandscapeIntents.landscapePickIntent(locationId)
            intent.setPackage(requireActivity().packageName)
            intent.putExtra("openEnabled", true)
            requireActivity().startActivityForResult(intent, 1)
        }

        override fun createPreferences(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            // Must be set before setupPreferenceTitles runs, since it decides which entries are
            // removed.
            inApp = requireActivity().intent.getBooleanExtra("inApp", false)
            Host.startLoading((object : Action {
                override fun run() {
                    setupPreferenceTitles()
                }

            }))
        }

        /**
         * Marks settings as changed, then copies WallpaperOptions into each switch. The landscape
         * summary is the localized manifest name when one is known; otherwise it stays empty, and
         * for an http id without a manifest a LandscapeManifestLoadTask is started so
         * manifestListener can run this method again.
         */
        fun refreshPreferenceValues() {
            settingsChanged = true
            val dynamicPreference = findPreference<Preference>("enable_animations") as SwitchPreferenceCompat
            dynamicPreference.setChecked(WallpaperOptions.isDynamic)

            val pref1 = findPreference<Preference>("landscape")
            Host.model.locationManager.resolveId("#home")

            val resolveId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            val landscapeInfo = LandscapeInfoCollection.getOrNull(resolveId)

            var landscapeTitle = ""
            selection = LandscapeSelection(resolveId, false)

            if (landscapeInfo!= null && landscapeInfo.hasManifest) {
                val titleStr = landscapeInfo.manifest.name?.let { Strings.localize(it) }
                if (titleStr != null) {
                    landscapeTitle = titleStr
                }
            } else if (resolveId.startsWith("http") || resolveId.startsWith("https")) {
                // While a manifest load is pending this returns from the whole method, leaving the
                // landscape summary and the remaining switches untouched until manifestListener
                // refreshes.
                if (manifestLoadTask != null) return

                val task = LandscapeManifestLoadTask(resolveId)
                task.onFinishSignal.add(manifestListener)
                manifestLoadTask = task
                task.start()
            }
           pref1?.setSummary(landscapeTitle)?:throw IllegalStateException("Required value was null.")

            findPreference<SwitchPreferenceCompat>("parallax_effect")?.setChecked(WallpaperOptions.parallax.isEnabled)?: throw IllegalStateException("Required value was null.")
            findPreference<SwitchPreferenceCompat>("darkGlass")?.setChecked(WallpaperOptions.isDarkGlass)?: throw IllegalStateException("Required value was null.")
            findPreference<SwitchPreferenceCompat>("darkStatusBarBackground")?.setChecked(WallpaperOptions.isDarkStatusBarBackground)?: throw IllegalStateException("Required value was null.")
            findPreference<SwitchPreferenceCompat>("centered")?.setChecked(WallpaperOptions.isCentered)?: throw IllegalStateException("Required value was null.")
            findPreference<SwitchPreferenceCompat>("fix_position")?.setChecked(WallpaperOptions.isLock)?: throw IllegalStateException("Required value was null.")
            // Inverse of the write in applyPreferencesToSettings; skipped silently when
            // full_screen was removed.
            findPreference<SwitchPreferenceCompat>("full_screen")?.setChecked(WallpaperOptions.shift.isEnabled.not())
            // Volume times 100, truncated by toInt: 0.4 gives 40, 0.257 gives 25.
            findPreference<SoundPreference>("sound")?.setSavedProgress((WallpaperOptions.sound.getVolume() * 100).toInt())?: throw IllegalStateException("Required value was null.")

            findPreference<SwitchPreferenceCompat>("show_weather")?.setChecked(WallpaperOptions.inspector.isVisible)
                    ?: throw IllegalStateException("Required value was null.")
        }

        /**
         * Keys compare case-insensitively. Vote, about and landscape open other screens and return
         * false; only set_as_wallpaper returns true, after finishing the activity with result code
         * 7.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            if ("vote".equals(key, ignoreCase = true)) {
                val productRatePageUrl = StoreUtil.getProductRatePageUrl()
                val intent = Intent("android.intent.action.VIEW")
                intent.setData(Uri.parse(productRatePageUrl))
                try {
                    startActivity(intent)
                } catch (e1: ActivityNotFoundException) {
                    val fallbackIntent = Intent("android.intent.action.VIEW")
                    fallbackIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"))
                    try {
                        startActivity(fallbackIntent)
                    } catch (ignore: ActivityNotFoundException) {
                        Logger.error(e1)
                    }
                }
            } else if ("about".equals(key, ignoreCase = true)) {
                val aboutIntent = Intent(getActivity(), AboutActivity::class.java)
                // CLEAR_TOP makes an AboutActivity already in the task come forward with the
                // activities above it cleared.
                aboutIntent.flags = aboutIntent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(aboutIntent)
            } else if ("landscape".equals(key, ignoreCase = true)) {
                openPritaVan()
            }
            //exit settings
            return if ("set_as_wallpaper".equals(key, ignoreCase = true)) {
                requireActivity().setResult(7)
                requireActivity().finish()
                true
            } else {
                false
            }
        }

        override fun onDestroyView() {
            val task = manifestLoadTask
            // Cancels any pending manifest load before the view goes away.
            task?.cancel()
            super.onDestroyView()
        }

        override fun onPause() {
            // Writing only after values were loaded keeps switches that never showed
            // WallpaperOptions from overwriting them.
            if (settingsChanged) {
                applyPreferencesToSettings()
            }
            super.onPause()
        }

        override fun onResume() {
            super.onResume()
            val preference = findPreference<Preference>("set_as_wallpaper")
            // The only place set_as_wallpaper gets its click listener; the safe call covers the
            // entry having been removed when not in app.
            preference?.setOnPreferenceClickListener(this)
        }

        override fun onStart() {
            AppLog.info("WallpaperSettingsActivity.onStart()")
            super.onStart()
            // Re-reads values on every start, so returning from the picker or another screen shows
            // the current options.
            Host.startLoading((object : Action {
                override fun run() {
                    refreshSummaries()
                }

            }))
        }

        /**
         * Holds the home landscape id resolved in refreshPreferenceValues, which always passes
         * hasBinding as false.
         */
        private class LandscapeSelection(
            private val landscapeId: String,
            private val hasBinding: Boolean
        )
    }

    companion object
}
