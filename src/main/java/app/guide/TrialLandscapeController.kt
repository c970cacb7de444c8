/*
 * Runs a guide step for one trial landscape, choosing what to show from the landscape's stored
 * trial state when enabled. When the trial has run out, a dialog lets the user watch a reward,
 * pick another landscape or give this one up. Giving it up swaps in a fixed default landscape for
 * the current location and the geolocation settings. Otherwise it shows either an unlocked
 * snackbar for a rewarded trial or an intro dialog with the days left. Both complete the guide
 * when dismissed, unless finishing was already requested.
 */
package app.guide

import app.debug.MainFragment
import app.guide2.Guide
import i18n.Strings
import app.startup.Host
import app.telemetry.CrashReporting
import app.core.Clock
import app.core.Log2
import app.quasarel.QuasaRelBase as AndroidWindow
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.PritaVanResult

class TrialLandscapeController(host: MainGuideController, private val landscapeId: String) : Guide(host) {
    @JvmField
    var trialPending = false

    private fun showTrialOverDialog() {
        val window = window as AndroidWindow
        val mainFragment = window.fragment as MainFragment
        // Throws if the landscape has no local info; the info is captured once and reused by all
        // callbacks below.
        val info: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) ?: error("Required value was null.")

        val dialog = window.nativeUi.createPhotoSource(Strings.translate("Landscape trial period is over"), null, 1)
        dialog.unlocked = true
        dialog.unlockLabel = Strings.translate("Unlock landscape")
        dialog.purchase()
        dialog.setHint(Strings.hintText(3))
        dialog.rewardedCallback = { result ->
            // these result ids put the default landscape back instead of extending the trial
            if (result.id == 6 ||
                    result.id == 2 ||
                    result.id == 5) {
                replaceTrialLandscape()
            } else {
                // Any other result extends the trial: trial mode is updated from whether the ad
                // was watched, the trial timestamp restarts at now, and the unlocked snackbar
                // follows.
                LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, result.wasAdWatched())
                info.trialTimestamp = Clock.now()
                info.apply()
                showUnlockedDialog()
            }
        }
        dialog.active = false
        dialog.canSkip = false
        dialog.purchasable = true
        dialog.secondaryLabel = Strings.translate("Select a landscape")
        // Dismissing opens the landscape picker, with the dialog's purchase state turned off while
        // the picker is open.
        dialog.dismissAction = {
            dialog.onPurchaseChanged(false)
            Log2.info("notifyTrialIsOver(), before native-window open")
            mainFragment.onBeforeNativeWindowOpen2()
            mainFragment.mainWindow.openPritaVan(callback = { result: PritaVanResult ->
                if (result.selectedLandscapeId == null) {
                    // When no landscape is chosen, the purchase state is restored and the dialog
                    // stays as before.
                    dialog.onPurchaseChanged(true)
                } else {
                    // When a landscape is chosen with zero trial days left, the trial timestamp
                    // and rewarded flag are cleared in memory before the dialog refreshes; they
                    // are not applied here.
                    if (info.trialDaysCounter == 0) {
                        info.trialTimestamp = 0
                        info.isRewardedTrial = false
                    }
                    dialog.update()
                }
                mainFragment.onAfterNativePopupClosed2()
            })
        }
        // The unlock handler gives the landscape up the same way as the result ids above.
        dialog.unlockHandler = {
            replaceTrialLandscape()
        }
        dialog.unlock {
        }
    }

    private fun showTrialDialog() {
        val info: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)!!

        val title: String
        val subtitle: String?
        if (info.hasManifest) {
            title = Strings.translate(info.manifest.name ?: error("Required value was null."))
            subtitle = info.manifest.coverId
        } else {
            // A missing manifest is reported but does not stop the dialog; the title becomes a
            // question mark and no subtitle is set.
            CrashReporting.instance.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            title = "?"
            subtitle = null
        }
        val message = Strings.format("\"{0}\" landscape is a part of Full Version.", title) + " " + Strings.translate("However, you can try it now.")
        val dialog = window.nativeUi.createPhotoSource(title, message, 1)
        dialog.unlockLabel = Strings.translate("Unlock landscape")
        dialog.actionLabel = Strings.translate("All the landscapes available in Full Version of YoWindow")
        dialog.purchasable = false

        dialog.subtitle = subtitle
        dialog.daysLeft = info.trialDaysCounter
        dialog.unlock {
        }
        // Any event from the dialog completes the guide, unless finishRequested is already set.
        dialog.dispatcher.addListener(ObjectEventListener<Any?> {
            if (finishRequested) return@ObjectEventListener
            complete()
        })
    }

    private fun showUnlockedDialog() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)!!
        val landscapeName: String
        if (info.hasManifest) {
            landscapeName = Strings.translate(info.manifest.name ?: error("Required value was null."))
        } else {
            CrashReporting.instance.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            landscapeName = "?"
        }

        val snack = window.nativeUi.createSnackbar()
        snack.setText(Strings.format("Landscape \"{0}\" unlocked.", landscapeName))
        snack.setDuration(Strings.durationText(3))
        // The guide completes when the snackbar finishes, unless finishRequested is already set.
        snack.onFinish {
            if (finishRequested) return@onFinish
            complete()
        }
        snack.show()
    }

    private fun replaceTrialLandscape() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)!!
        // Trial state is reset only once no trial days remain; these fields are not applied in
        // this method.
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = 0
            info.isRewardedTrial = false
        }

        val geoLocationInfoCollection = Host.model.locationManager
        val controller = window.momentContext.location
        val windowModel = controller.mainInfo ?: error("Required value was null.")
        val loc = windowModel.resolveCityInfo()
        // The current location's landscape is replaced only if it is this trial landscape; a delta
        // with all set is requested before the window model is applied.
        if (loc.getLandscapeId() == landscapeId) {
            loc.setLandscapeId("com.yowindow.village")
            loc.apply()
            val delta = windowModel.requestDelta()
            delta.all = true
            windowModel.apply()
        }
        val geoLocationInfo = geoLocationInfoCollection.geoLocationInfo
        // The geolocation settings are checked on their own, independently of the location above.
        if (geoLocationInfo.landscapeId == landscapeId) {
            geoLocationInfo.landscapeId = "com.yowindow.village"
            geoLocationInfo.apply()
        }
        // The collection is applied whether or not anything changed.
        geoLocationInfoCollection.apply()
    }

    /**
     * Example: a trialDaysCounter of 0 shows the trial-over dialog even for a rewarded trial; a
     * positive counter with isRewardedTrial shows the unlocked snackbar, otherwise the intro
     * dialog.
     */
    override fun onEnable() {
        val info: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)!!
        if (info.trialDaysCounter == 0) {
            showTrialOverDialog()
        } else if (info.isRewardedTrial) {
            showUnlockedDialog()
        } else {
            showTrialDialog()
        }
    }
}
