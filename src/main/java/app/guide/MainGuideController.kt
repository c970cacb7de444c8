/*
 * Picks which guide to show on the main screen and chains guides one after another.
 * showIntroGuide, showPromoGuide and showSaleGuide each walk an ordered list of conditions, start
 * the first guide whose condition holds and return true, or return false when none applies.
 * onFirstGuideCompleted tries the intro guide and otherwise goes on to showNextGuide, which tries
 * a promo, then the inspector tutorial, then pending guides. The intro guide's result listener
 * dismisses it and continues the same chain. The class also builds simple alert dialogs on the
 * main fragment's activity, which mainFragment reaches through the window.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import alarms.AlarmRepository
import app.android.AlarmUtils
import app.android.DeviceUtils
import app.core.ActivityProvider
import app.debug.MainFragment
import app.guide2.GuideController
import app.guide2.Guide
import app.guide2.LandscapeGuide
import app.guide2.OpenAnyLandscapeGuide
import app.guide2.PhotoLandscapeGuide
import app.guide2.RadarButtonGuide
import app.guide2.SberPublishGuide
import app.guide2.TimerGuide
import app.guide2.WaterOnPhotoGuide
import i18n.Strings
import app.main.YoWindow
import app.options.NotificationOptions
import app.resources2.MenuIds
import app.telemetry.Analytics
import app.text.TextFormat
import app.time.TimeUtils
import app.quasarel.QuasaRelBase as AndroidWindow
import rs.lib.mp.event.ObjectEventListener
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

class MainGuideController(win: YoWindow): GuideController(win) {

    /**
     * Attached once, only to the intro guide; it clears currentGuide after dismissing, and a guide
     * whose finish was requested ends the chain here instead of moving on to showNextGuide.
     */
    private val resultListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            handleGuideResult(e as Guide)
        }

        fun handleGuideResult(guide: Guide) {
            val finishRequested = guide.finishRequested
            guide.dismiss()
            currentGuide = null
            if (finishRequested) return
            showNextGuide()
        }
    }

    /**
     * Starts the photo landscape guide for a matching remote promo event at most once: the feature
     * is marked seen right after starting, so later calls return false, as they do when the event
     * is off or has another id.
     */
    private fun tryShowRustorePromo(): Boolean {
        val rc = YoModel.remoteConfig

        if (!rc.isRustorePromoEvent()
            || rc.getRustorePromoEventId() != "rustore_authored_landscape") return false

        if (GeneralOptions.wasFeatureSeen("rustore_authored_landscape")) return false

        startGuide(PhotoLandscapeGuide(this).also {
            it.launchOnStart = true
        })
        GeneralOptions.markFeatureSeen("rustore_authored_landscape")
        return true
    }

    override fun onFirstGuideCompleted() {
        if (showIntroGuide()) return
        showNextGuide()
    }

    private fun showNextGuide() {
        if (tryShowRustorePromo()) return

        // The inspector tutorial comes before pending guides only while it is unfinished and the
        // inspector panel is hidden.
        if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible){
            startInspectorGuide()
            return
        }

        showPendingGuide()
    }

    override fun showIntroGuide(): Boolean {
        // Only the notification-permission guide gets resultListener; when it is not needed, the
        // result of the promo attempt is returned instead.
        val guide = if (TemperatureNotificationGuide.shouldAskNotificationPermission()) {
            TemperatureNotificationGuide(this)
        } else return tryShowRustorePromo()
        guide.events.addOnceListener(resultListener)
        startGuide(guide)
        return true
    }

    override fun showPromoGuide(): Boolean {
        if (PaymentBackSoonGuide.shouldShowGuide()) {
            startGuide(PaymentBackSoonGuide(this).also {
                it.launchOnStart = true
            })
            return true
        }
        // The external-storage state is logged on every call that gets past the payment guide,
        // even when no alert follows.
        val onExternalStorage = DeviceUtils.isOnExternalStorage(ActivityProvider.getContext())
        val properties = HashMap<String, Any?>()
        properties["action"] = TextFormat.formatBoolean(onExternalStorage)
        Analytics.logEvent("externalStorage", properties)

        if (GeneralOptions.toShowExternalStorageAlert && onExternalStorage) {
            startGuide(ExternalStorageGuide(this))
            return true
        }

        val homeId = YoModel.locationManager.resolveHomeId()

        val newLandscapeIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId)
        // With notifications disabled, the landscapes are marked notified so the same list does
        // not trigger this check again.
        if (newLandscapeIds.isNotEmpty()) {
            val notificationsAreEnabled = NotificationOptions.isEnable
            if (notificationsAreEnabled) {
                startGuide(NewLandscapesGuide(this))
                return true
            }else {
                LocationLandscapeUtil.markAllLandscapesNotified(homeId)
            }
        }

        val newLandscapesNotificationPending = GeneralSettings.isNewLandscapesNotificationPending
        // Same pattern for the pending flag: with notifications off the flag is cleared instead of
        // staying pending.
        if (newLandscapesNotificationPending) {
            val notificationsAreEnabled = NotificationOptions.isEnable
            if (notificationsAreEnabled) {
                val guide = NewLandscapesGuide(this)
                guide.setOpenWelcomeDialog(true)
                startGuide(guide)
                return true
            }else {
                GeneralSettings.isNewLandscapesNotificationPending = false
            }
        }

        val installVersionCode = GeneralOptions.installVersionCode
        // Guides gated on installVersionCode are offered only to installs below the given code,
        // and only while the matching seen or offered flag is unset.
        if (installVersionCode < 1306 && !GeneralOptions.wasFeatureSeen("unlimitedRadar") && YoModel.remoteConfig.getBoolean("show_radar_button")) {
            startGuide(RadarButtonGuide(this))
            return true
        }

        if (installVersionCode < 1335 && !GeneralOptions.wasFeatureSeen("waterOnPhoto")) {
            startGuide(WaterOnPhotoGuide(this))
            return true
        }

        if (LocationInfoCollection.get(homeId).isRussia && Strings.isRussianLocale() && YoModel.remoteConfig.getString("sber_publish_url") != "" &&
            !GeneralOptions.wasFeatureSeen("sberPublish")) {
            startGuide(SberPublishGuide(this))
            return true
        }

        // Uses <= so an install at the boundary code still qualifies, unlike the strict < checks
        // around it.
        if (installVersionCode <= 1344 && YoModel.store == Store.RUSTORE) {
            if (!GeneralOptions.isRuSubscriptionOffered) {
                startGuide(RuStoreSubscriptionGuide(this))
                return true
            }
        }

        if (installVersionCode < 1078 && !GeneralOptions.wasOpenAnyLandscapeSeen) {
            startGuide(OpenAnyLandscapeGuide(this))
            return true
        }

        return false
    }

    override fun showSaleGuide(): Boolean {
        // Order sets priority: the first matching check starts its guide and returns, so the
        // migration and update checks run only when every earlier one fails.
        if (tryShowOceanUpdateGuide()) return true
        val daylight = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).isDaylight(TimeUtils.now())
        if (!GeneralOptions.wasPhotoLandscapeMade && YoModel.isAuthorLandscapesSupported) {
            val no = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
            // A next-offer count of -1 turns the offer off; otherwise, with a next offer of 5,
            // session count 4 skips and 5 shows the guide, and only while it is daylight at home.
            if (no != -1L) {
                val count = GeneralSettings.activitySessionCount
                if (count >= no && daylight) {
                    startGuide(PhotoLandscapeGuide(this))
                    return true
                }
            }
        }

        val activity = mainFragment.requireActivity()
        if (BackgroundLocationGuide.isBackgroundLocationGuideNeeded(activity)) {
            startGuide(BackgroundLocationGuide(this))
            return true
        }

        val context = mainFragment.requireContext()

        if (AlarmClockGuide.shouldShowGuide(context) && YoModel.isAlarmClockSupported) {
            startGuide(AlarmClockGuide(this))
            return true
        }

        val no = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
        val offer = TemperatureMissingGuide.isNotificationOfferAvailable()
        if (offer) {
            if (no != -1L) {
                val launchCount = GeneralSettings.activitySessionCount
                if (launchCount >= no) {
                    startGuide(TemperatureMissingGuide(this))
                    return true
                }
            }

        }

        // check exact alarm permission
        if (YoModel.isAlarmClockSupported && !AlarmUtils.canScheduleExactAlarms2(mainFragment.requireContext())) {
            // Queries all alarms; the guide starts only if at least one is enabled while exact
            // alarms cannot be scheduled.
            val list = AlarmRepository.queryAlarms(mainFragment.requireContext().contentResolver, null, arrayOf<String?>(null), null)
            val hasExactAlarms = list.any { it.enabled }
            if (hasExactAlarms) {
                startGuide(ExactAlarmGuide(this))
                return true
            }
        }

        // check if authored landscapes should be migrated
        if (AndroidQMigrationGuide.isMigrationNeeded(mainFragment.requireContext())) {
            startGuide(AndroidQMigrationGuide(this))
            return true
        }

        // Without an update controller the update check is skipped, which keeps
        // FlexibleAppUpdateGuide.onLaunch from reaching its null-controller throw.
        if (mainFragment.appUpdateController != null) {
            if (FlexibleAppUpdateGuide.isUpdateNeeded()) {
                startGuide(FlexibleAppUpdateGuide(this))
                return true
            }
        }

        return false
    }

    /**
     * Shows the alert and completes at once, so the chain does not wait for the dialog to be
     * answered.
     */
    private inner class ExternalStorageGuide(host: MainGuideController): TimerGuide(host) {

        override fun onLaunch() {
            showExternalStorageAlert()
            complete()
        }
    }

    private fun tryShowOceanUpdateGuide() : Boolean {
        val featureId = "com.yowindow.ocean" + "-update"
        if (GeneralOptions.wasFeatureSeen(featureId)) return false
        val installVersionCode = GeneralOptions.installVersionCode
        // Only installs at version code 1045 or lower see this guide, and it returns false once
        // featureId is marked seen.
        if (installVersionCode > 1045) return false
        val guide = LandscapeGuide(this, "com.yowindow.ocean", "ocean_promo_512")
        val dialog = guide.view
        dialog.positiveLabel = Strings.get("Updated")
        val landscapeInfo = LandscapeInfoCollection.getOrNull("com.yowindow.ocean") as LandscapeInfo
        val name = checkNotNull(landscapeInfo.manifest.name)
        dialog.title = Strings.get(name) + " - " + Strings.get("Updated")
        dialog.message = "\ud83d\udc33\u26f5\ud83d\udef3\ufe0f " + Strings.get("Fish and ships")
        guide.featureId = featureId
        startGuide(guide)
        return true
    }

    private fun showExternalStorageAlert() {
        val view = View.inflate(mainFragment.activity, MenuIds.menu01, null)
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        // Checked by default, so pressing OK untouched keeps the alert enabled; unchecking it
        // stores false and showPromoGuide stops offering it.
        checkBox.isChecked = true
        checkBox.text = Strings.get("Show again")
        val builder = AlertDialog.Builder(mainFragment.activity)
        val s = Strings.get("YoWindow installed on an external storage.")
        builder.setMessage(Strings.get("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(view).setCancelable(true).setTitle(s).setPositiveButton("OK") { di, i -> saveExternalStorageAlertSetting(checkBox, di, i) }
        builder.create().show()
    }

    private fun saveExternalStorageAlertSetting(checkBox: CheckBox, di: DialogInterface, i: Int) {
        // Only the OK button saves the choice; cancelling the dialog leaves the stored flag as it
        // was.
        GeneralOptions.toShowExternalStorageAlert = checkBox.isChecked
    }

    fun showOpenDialog(title: String?, message: String?, url: String?) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton(Strings.get("Open")) { di, i ->
            openRequestedItem(this, url, di, i) }
        builder.create().show()
    }

    private fun openRequestedItem(controller: MainGuideController, url: String?, di: DialogInterface, i: Int) {
        // A null url returns without opening anything.
        controller.mainFragment.linkOpener.open(url ?: return, false)
    }

    fun showUpdateDialog(title: String?) {
        val message = Strings.get("You need to update YoWindow")
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setMessage(message)
            .setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title).setPositiveButton(Strings.get("Update")) {
                    di, i -> openStoreRatePageFromDialog(this, di, i)
            }
        builder.create().show()
    }

    private fun openStoreRatePageFromDialog(controller: MainGuideController, di: DialogInterface, i: Int) {
        YoModelHelper.openStoreRatePage(controller.mainFragment.requireActivity())
    }

    /**
     * Relies on the window being the platform window class whose fragment is a MainFragment;
     * either cast throws otherwise.
     */
    val mainFragment: MainFragment
        get() = (win as AndroidWindow).fragment as MainFragment
}
