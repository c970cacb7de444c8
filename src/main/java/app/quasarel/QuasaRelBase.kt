/*
 * Binds an Android fragment, view and GL stage to the shared YoWindow logic, handling ads, guides,
 * refreshing stale weather and counting down landscape trial days. Host startup goes through
 * onHostReady, which runs the subclass's initializeHost, then onHostLoaded, which fires
 * hostLoadedEvent. After preload, doAfterPreload applies volume, license listening, weather
 * refresh, one-time data upgrades and the splash ad, then marks content as set up before draining
 * focusRequests and firing readyEvent. Work moves between threads: model-side steps go through
 * Clock.threadController, GL-side steps through glThreadController, and results come back through
 * Clock.queue().
 */
package app.quasarel

import app.activity.StoragePermissionWizard
import app.activity.Screen
import app.banner.BannerBinder
import app.bitmaps.BitmapManager
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.task.Task2
import app.debug.MainFragment
import app.debug.NotificationIntents
import app.main.LaunchArgs
import app.main.CloseWindowIfIdleAction
import app.guide.MainGuideController
import app.guide.TrialLandscapeController
import app.guide2.GuideController
import i18n.Strings
import app.location2.WeatherShotController
import host.AppHost
import app.main.ReportComposer
import app.main.StartupController
import app.main.YoWindow
import yo.lib.mp.model.options.SoundOptions
import location.LocationRegistry
import app.promo.PromoController
import app.startup.Host
import app.storage.PermissionCallback
import app.telemetry.CrashReporting
import app.time.TimeUtils
import androidx.appcompat.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.lib.mp.event.EventDispatcher2
import screen.host.GlSurfaceStage
import yo.activity.MainActivity
import yo.app.WizardHost
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

/**
 * Subclasses supply initializeHost, requestPermissions and onSplashStateChanged; fragment must be
 * assigned before any member that reads it, such as hostActivity, doRefresh or the dialogs.
 */
abstract class QuasaRelBase(
    context: Context,
    val androidView: View,
    clientItem: String
) : YoWindow(clientItem) {
    /**
     * lateinit, so reading it before a subclass assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragment: Fragment
        protected set

    lateinit var container: ViewGroup
    private var hostLoaded = false
    /**
     * Read by doAfterPreload to decide on the splash ad; showSplashAd clears it, so one pending
     * request leads to at most one attempt.
     */
    var splashAdPending = false

    val context: Context = context
    val hostLoadedEvent = EventDispatcher2()
    /**
     * Drained in doAfterPreload right after isContentSetUp becomes true.
     */
    val focusRequests = FocusRequestQueue()
    /**
     * requireActivity throws IllegalStateException while the fragment is not attached to an
     * activity.
     */
    val hostActivity: Activity
        get() = fragment.requireActivity()
    private var sceneControllerOrNull: WeatherShotController? = null
    /**
     * Created on first read and cached in sceneControllerOrNull, so every later read returns the
     * same instance.
     */
    val sceneController: WeatherShotController
        get() {
            val result = this.sceneControllerOrNull ?: WeatherShotController(this).also {
                this.sceneControllerOrNull = it
            }
            return  result
        }
    private var overlayControllerOrNull: PromoController? = null
    /**
     * Same lazy pattern as sceneController: built on first read, then reused.
     */
    val overlayController: PromoController
        get()  {
            val result = this.overlayControllerOrNull ?: PromoController(this).also {
                this.overlayControllerOrNull = it
            }
            return result
        }
    /**
     * Set by initPanelController and disposed and nulled in onDispose.
     */
    private var panelController: BannerBinder? = null
    val readyEvent = EventDispatcher2()
    private var popupAdControllerOrNull: PopupAdController? = null
    /**
     * Reading this creates the controller, so onDispose and afterLandscapeSelected go through
     * popupAdControllerOrNull to avoid creating one only to dispose it or show it.
     */
    private val popupAdController: PopupAdController
        get()  {
            val result = popupAdControllerOrNull ?: PopupAdController(this).also {
                this.popupAdControllerOrNull = it
            }
            return result
        }
    // Until this time (ms) weather is not refreshed on user entrance
    private var adSuppressUntil = -1L

    /**
     * Completion passed both to the native popup dialog and to the own interstitial in
     * showSplashAd.
     */
    private val interstitialAction = NoOpCallback

    /**
     * Sets the superclass's nativeUi and launchArgs during construction, before any lifecycle
     * callback can read them.
     */
    init {
        nativeUi = WizardHost(this)
        launchArgs = LaunchArgs()
    }

    /**
     * Cast on every read; throws ClassCastException if glView is not a GlSurfaceStage.
     */
    val glSurfaceStage: GlSurfaceStage
        get() = glView as GlSurfaceStage

    protected abstract fun initializeHost()

    fun onHostReady() {
        initializeHost()
    }

    /**
     * Each call fires hostLoadedEvent again; listeners are not removed after firing.
     */
    fun onHostLoaded() {
        if (YoWindow.logEnabledStatic) Log2.info("YoWindow.onHostLoaded()")
        hostLoaded = true
        hostLoadedEvent.fire()
    }

    fun dispatchReady() {
        readyEvent.fire()
    }

    /**
     * Posted to the Clock queue, so the check runs after the rest of disposal; it only logs and
     * records the bitmap description as a crash key when debug flags are on and the host is no
     * longer active.
     */
    private fun checkBitmapLeaks() {
        Clock.queue().post {
            if (DebugFlags.enabled && !Host.instance.isActive && BitmapManager.hasBitmaps()) {
                Log2.info(
                    """
        BitmapManager...
        ${BitmapManager.describeBitmaps()}
        """.trimIndent()
                )
                CrashReporting.instance.setStringKey("items", BitmapManager.describeBitmaps())
                Log2.warning("YoWindow.dispose() Items left in BitmapManager")
            }
        }
    }

    /**
     * Discards the digest of every registered location, then calls apply() once after the loop to
     * commit all of them together.
     */
    private fun discardLocationDigests() {
        Log2.info("YoWindow.discardDigestsForAllLocations()...")
        for ((_, locationInfo) in LocationInfoCollection.getMap()) {
            val serverInfo = locationInfo.serverInfo
            Log2.info("digest discarded: " + serverInfo.id + ", " + serverInfo.name)
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    /**
     * The remote interval -1 turns this off, and an unknown download time skips it. A reload
     * happens only when the data's age is strictly greater than the interval: with an interval of
     * 600000 ms, data fetched 900000 ms ago reloads, while data fetched 300000 ms ago does not.
     */
    private fun refreshCurrentWeatherIfStale() {
        val intervalMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (intervalMs == -1L) return
        val weather = momentContext.momentModel.location.weather.current
        val now = TimeUtils.now()
        val downloadTime = weather.downloadGmt
        if (TimeUtils.isUnknown(downloadTime)) return
        if (intervalMs < now - downloadTime) {
            weather.loadWeather(false, 5 * 60_000L, false)
        }
    }

    /**
     * Same rule as the current-weather check, but keyed on "forecast" and measured from
     * downloadLongtermGmt.
     */
    private fun refreshForecastIfStale() {
        val intervalMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (intervalMs == -1L) return
        val weather = momentContext.momentModel.location.weather.forecast
        val now = TimeUtils.now()
        val downloadTime = weather.downloadLongtermGmt
        if (TimeUtils.isUnknown(downloadTime)) return
        if (intervalMs < now - downloadTime) {
            weather.loadWeather(false, 5 * 60_000L, false)
        }
    }

    /**
     * Does nothing while adSuppressUntil is set, that is, for five minutes after a notification
     * intent reached onNewIntent, until doResume clears it.
     */
    private fun refreshWeatherOnEntrance() {
        if (adSuppressUntil != -1L) return
        refreshCurrentWeatherIfStale()
        refreshForecastIfStale()
    }

    /**
     * Runs on every license change. The root stage refresh is posted to the GL thread and checks
     * isDisposed, because the window may be disposed before the action runs.
     */
    private fun refreshLicenseState() {
        updateLimitedDaysCount()
        glThreadController.postAction(object : app.core.Action {
            override fun run() {
                if (isDisposed) return
                glSurfaceStage.rootStage.refresh()
            }
        })
    }

    /**
     * showLandscapeGuide casts guideFeature to MainGuideController, which holds because this
     * factory returns one.
     */
    override fun createGuideFeature(): GuideController {
        return MainGuideController(this)
    }

    /**
     * checkNotNull throws IllegalStateException when the id is missing from
     * LandscapeInfoCollection.
     */
    private fun showLandscapeGuide(landscapeId: String, isTrial: Boolean) {
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val mainGuideController = guideFeature as MainGuideController
        val controller = TrialLandscapeController(mainGuideController, landscapeInfo.id)
        controller.trialPending = isTrial
        mainGuideController.startGuide(controller)
    }

    /**
     * The display timestamp is written first, whatever happens next. A loaded native splash wins.
     * Otherwise the own interstitial is shown only when the license cannot unlock for people, and
     * its buy-unlimited timestamp later makes shouldSkipSplashAd return true during the timeout.
     */
    private fun showSplashAd() {
        AdsSettings.INSTANCE.timestampPsiDisplay()
        splashAdPending = false

        if (YoModel.ad.nativeSplashOwner.isLoaded) {
            requirePopupAd()?.openDialog(interstitialAction)
            return
        }
        if (!YoModel.licenseManager.canUnlockForPeople) {
            popupAdController.showYoInterstitial { interstitialAction() }
            AdsSettings.INSTANCE.timestampPsiBuyUnlimited()
        }
    }

    /**
     * The count is read on the calling thread and captured, then written to the moment model on
     * the GL thread unless the window has been disposed.
     */
    private fun updateLimitedDaysCount() {
        val licenseManager = YoModel.licenseManager
        val limitedDaysCount = licenseManager.limitedDaysCount
        glThreadController.postAction {
            if (isDisposed) return@postAction
            momentContext.momentModel.weatherController.limitedDaysCount = limitedDaysCount
        }
    }

    /**
     * The buy-unlimited cooldown applies only when no native splash is loaded. Example: with a
     * timeout of 3600 s and the interstitial shown 1800000 ms ago, now < last + 3600000, so the
     * splash is skipped.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) return true
        if (appState == 1 && guideFeature.currentGuide != null) return true

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner
        if (!nativeSplashOwner.isLoaded) {
            val lastBuyTs = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
            val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            if (!TimeUtils.isUnknown(lastBuyTs) && TimeUtils.now() < lastBuyTs + (timeoutSec * 1000)) return true
        }
        return false
    }

    /**
     * The queue is flushed first so earlier posted work has run before setup. isContentSetUp is
     * set before focusRequests.drain() and readyEvent.fire(), so the drained requests and the
     * listeners see the content as ready.
     */
    override fun doAfterPreload() {
        Clock.queue().flush()
        if (appState == 2) {
            val volume = SoundOptions.volume
            // The sounds live on the main thread; this runs on the GL thread.
            Clock.threadController.post { soundManager.manager.setVolume(volume) }
        }
        updateLimitedDaysCount()
        YoModel.licenseManager.onChange.add(licenseChangeListener)
        // The weather lives on the model's thread; this runs on the GL thread.
        Clock.threadController.post { refreshWeatherOnEntrance() }
        val generalOptions = GeneralOptions
        // The flag is written before the digests are discarded, so this upgrade runs at most once
        // per install with a version code below 461.
        if (generalOptions.installVersionCode < 461 &&
            !generalOptions.werePhotoLandscapesUpgradedForYoWindow_2_4
        ) {
            generalOptions.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardLocationDigests()
        }
        // Same one-time gate as the previous upgrade, for installs with a version code below 535.
        if (generalOptions.installVersionCode < 535 &&
            !generalOptions.wereRegionsUpgradedForYoWindow_2_7
        ) {
            Log2.info("Upgrading regions")
            generalOptions.wereRegionsUpgradedForYoWindow_2_7 = true
            discardLocationDigests()
        }
        if (appState == 1) {
            // The popup ad controller is created and started here only in app state 1, unless
            // splash ads are disabled in debug options.
            if (!DebugOptions.isSplashAdsDisabled) popupAdController.start()
        }
        // A pending splash ad is not shown while the window is paused or stopped, or when
        // shouldSkipSplashAd returns true.
        if (splashAdPending && !isPaused && !isStopped && !shouldSkipSplashAd()) {
            showSplashAd()
        }
        // doResume and handleBackPressed read this flag to decide whether content work may run.
        isContentSetUp = true
        focusRequests.drain()
        readyEvent.fire()

        if (DebugFlags.enabled && DebugFlags.strict) {
            sceneController.startRepeat()
        }
    }

    /**
     * Replaces preloadTask with a new PreloadTask whose context configurator registers the
     * locations on the context it is given.
     */
    override fun onLoadFailed() {
        val startupController: StartupController = PreloadTask(this)
        startupController.contextConfigurator = { LocationRegistry.registerLocations(it) }
        this.preloadTask = startupController
    }

    override fun doCreateBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-0000000000000000/0000000000", context, androidView)
    }

    /**
     * Does nothing unless the fragment is a MainFragment; image sources other than Camera and
     * Gallery are ignored.
     */
    override fun openNativeWindow(imageSource: AppHost.ImageSource) {
        val mainFragment: MainFragment = fragment as? MainFragment ?: return
        if (imageSource == AppHost.ImageSource.Camera) {
            mainFragment.takePicture()
        } else if (imageSource == AppHost.ImageSource.Gallery) {
            mainFragment.openSaleImage()
        }
    }

    /**
     * Reads the current resources configuration on each call, so the result follows rotations.
     */
    override fun isLandscapeLoaded(): Boolean {
        val configuration: Configuration = context.resources.configuration
        return configuration.orientation == 1
    }

    /**
     * Throws ClassCastException if the fragment is not a MainFragment.
     */
    override fun createNativePopupAdController(): NativePopupAdController {
        return AndroidSimpleNativePopupAdController(fragment as MainFragment)
    }

    override fun createInfoController(): ReportComposer {
        return DeviceDebugInfo(this)
    }

    /**
     * If main never started, only the superclass cleanup runs. Otherwise GL-bound parts are
     * released only when GL is ready, the license listener is removed so later changes no longer
     * reach this window, and the bitmap leak check is queued before super.onDispose.
     */
    override fun onDispose() {
        if (YoWindow.logEnabledStatic) Log2.info("YoWindow.dispose(), this=$this")

        if (!isMainStarted) {
            super.onDispose()
            return
        }

        if (isGlReady) {
            momentContext.dispose()
        }
        // The running guide is dismissed, so none of its listeners outlives the window.
        guideFeature.dispose()
        panelController?.dispose()
        panelController = null

        popupAdControllerOrNull?.dispose()
        popupAdControllerOrNull = null

        // Superclass-held popup and atlas are nulled after disposal so later code sees them as
        // gone.
        popupAd?.dispose()
        popupAd = null
        tutorialAtlas?.dispose()
        tutorialAtlas = null

        YoModel.licenseManager.onChange.removeListener(licenseChangeListener)

        if (isGlReady) {
            glSurfaceStage.stop()
        }
        if (isSoundEnabled) {
            soundManager.dispose()
        }
        checkBitmapLeaks()
        super.onDispose()
    }

    /**
     * preloadTask must be set; checkNotNull throws otherwise. A missing UI atlas is only reported,
     * but a landscape without info throws with its disposed and initialised state.
     */
    override fun afterMainStarted() {
        val controller = checkNotNull(preloadTask)

        if (controller.uiAtlasTask.getUiAtlas() == null) {
            Log2.warning("uiAtlas is null")
            CrashReporting.instance.recordException(IllegalStateException("uiAtlas is null"))
        }

        val landscape = controller.landscape
        if (landscape.info == null) {
            throw IllegalStateException(
                "landscape.info is null, landscape=" + landscape +
                    ", landscape.isDisposed()=" + landscape.isDisposed +
                    ", landscape.isInitialised()=" + landscape.isInitialized()
            )
        }

        val landscapeLoader = glView.landscapeContainer.playController
        // The guide opens for a landscape change only while the fragment is a MainFragment.
        landscapeLoader.changeCallback = { landscapeId: String, isTrial: Boolean ->
            if (fragment is MainFragment) {
                showLandscapeGuide(landscapeId, isTrial)
            }
        }

        // The idle-close action hops through the GL thread before being queued on Clock, so it
        // runs after GL-side work that was already posted.
        glThreadController.post {
            Clock.queue().post(
                CloseWindowIfIdleAction(this@QuasaRelBase)
            )
        }
    }

    /**
     * Counts down trial days for a locked premium landscape. Example: counter 3 and timestamp 25
     * hours old gives counter 2, timestamp now and a notify unless the trial is rewarded. Only one
     * day is subtracted per call, however much time has passed.
     */
    override fun doRefresh() {
        if (glView.displayMode != 2 && fragment is MainFragment) {
            val model = YoModel
            val locationManager = model.locationManager
            val landscapeManager = model.landscapeManager
            val licenseManager = model.licenseManager
            val locationLandscapeId = landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
            // The "#random" selection gets no trial bookkeeping.
            if (locationLandscapeId == "#random") return
            val landscapeId = model.landscapeManager.resolveLandscapeId(locationLandscapeId)
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            if (landscapeInfo == null) {
                val crashReporting = CrashReporting.instance
                crashReporting.setStringKey("landscapeId", landscapeId)
                crashReporting.recordException(
                    IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped")
                )
                return
            }
            // Applies only to a free license with a premium landscape that is either non-native or
            // not covered by native permission, and only while landscape locking is enabled.
            if (licenseManager.isFree() && landscapeInfo.isPremium() &&
                (!landscapeInfo.isNative() || !licenseManager.allNativeLandscapesAllowed()) &&
                !DebugOptions.isLandscapesLockingDisabled
            ) {
                // An expired trial (counter 0 with a known timestamp) is left alone and shows no
                // guide.
                if (landscapeInfo.trialDaysCounter == 0 && !TimeUtils.isUnknown(landscapeInfo.trialTimestamp)) return
                var trialDaysCounter = landscapeInfo.trialDaysCounter
                var shouldNotify = false
                // A negative stored counter is reported and clamped to 0 before counting.
                if (trialDaysCounter < 0) {
                    CrashReporting.instance.recordException(IllegalStateException("trialDaysCounter is negative, fixed"))
                    trialDaysCounter = 0
                }
                val trialTimestamp = landscapeInfo.trialTimestamp
                val now = Clock.now()
                if (!TimeUtils.isUnknown(trialTimestamp)) {
                    // One trial day is used up per 24 hours
                    if (now - trialTimestamp > 86400000L && trialDaysCounter > 0) {
                        trialDaysCounter--
                        landscapeInfo.trialDaysCounter = trialDaysCounter
                        landscapeInfo.trialTimestamp = now
                        if (trialDaysCounter != 0 && !landscapeInfo.isRewardedTrial) {
                            shouldNotify = true
                        }
                    }
                } else {
                    // An unknown timestamp means a first visit: the guide is shown with isTrial
                    // true.
                    shouldNotify = true
                }
                // A timestamp in the future, for example after the clock moved back, is reset to
                // now so the 24-hour count starts again.
                if (TimeUtils.isUnknown(trialTimestamp) || trialTimestamp > now) {
                    landscapeInfo.trialTimestamp = now
                }
                landscapeInfo.trialDaysCounter = trialDaysCounter
                landscapeInfo.apply()
                // Reaching 0 always notifies, even for a rewarded trial.
                val notify = if (trialDaysCounter != 0) shouldNotify else true
                Log2.info(
                    (if (landscapeInfo.hasManifest) landscapeInfo.manifest.name else "?") +
                        ", oldTimestamp=" + TimeUtils.formatTime(trialTimestamp) +
                        ", trialDaysCounter=" + landscapeInfo.trialDaysCounter +
                        ", notify=" + notify
                )
                if (notify) {
                    showLandscapeGuide(landscapeId, TimeUtils.isUnknown(trialTimestamp))
                }
            }
        }
    }

    override fun doPause() {}

    /**
     * Asks for a popup only if a controller already exists; none is created here.
     */
    override fun afterLandscapeSelected() {
        popupAdControllerOrNull?.requestShow()
    }

    /**
     * Clears the suppression once its end time has passed, then refreshes weather only after
     * doAfterPreload has set up the content.
     */
    override fun doResume() {
        if (adSuppressUntil != -1L && TimeUtils.now() > adSuppressUntil) adSuppressUntil = -1L
        if (isContentSetUp) {
            refreshWeatherOnEntrance()
        }
    }

    /**
     * Pauses the GL surface and turns the renderer off; doStartContent turns it back on.
     */
    override fun doStopContent() {
        glSurfaceStage.glSurfaceView.onPause()
        glView.renderer.isActive = false
    }

    /**
     * The renderer is enabled at once, while ContentStartTask is queued through the GL thread and
     * skipped if the window was disposed meanwhile.
     */
    override fun doStartContent() {
        glView.renderer.isActive = true
        glThreadController.postAction {
            if (isDisposed) return@postAction
            Clock.queue().post(
                ContentStartTask(this@QuasaRelBase)
            )
        }
    }

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    abstract fun onSplashStateChanged(state: Int)

    /**
     * Kept as one field so the same reference added in doAfterPreload is removed in onDispose; it
     * is ignored after disposal.
     */
    private val licenseChangeListener: () -> Unit = {
        if (!isDisposed) {
            refreshLicenseState()
        }
    }

    /**
     * Every new intent clears the suppression; a Firebase notification sets it to now + 300000 ms,
     * delaying the entrance refresh of weather.
     */
    fun onNewIntent(intent: Intent) {
        adSuppressUntil = -1L
        if (NotificationIntents.isFirebaseNotification(intent)) {
            adSuppressUntil = TimeUtils.now() + 5 * 60_000L
        }
    }

    /**
     * True when no display has been recorded or the timeout has passed. Example: timeout 600 s and
     * last display 700000 ms ago gives now > last + 600000, so it is due.
     */
    fun isPsiDisplayDue(): Boolean {
        val now = TimeUtils.now()
        val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val lastDisplayTs = AdsSettings.INSTANCE.psiDisplayTimestamp
        return TimeUtils.isUnknown(lastDisplayTs) || now > lastDisplayTs + (timeoutSec * 1000)
    }

    /**
     * The callback gets true while a game runs, the edit controller's answer in edit mode, and
     * otherwise a result decided on the GL thread. That result comes back through the Clock queue:
     * true after leaving zoom, false when no zoom was active.
     */
    fun handleBackPressed(callback: (Boolean) -> Unit) {
        Clock.queue().flush()
        if (isContentSetUp && gameController.game != null) {
            callback(true)
            return
        }
        if (mode == YoWindow.UiMode.EDIT_LANDSCAPE) {
            val consumed = editLandscapeController.onBackAction()
            callback(consumed)
            return
        }
        glThreadController.postAction {
            val touchController = glView.landscapeContainer.playController.touchController
            if (touchController.isZoomActive()) {
                glView.landscapeContainer.navigator.goBack()
                Clock.queue().post(BooleanTrueCallback(callback))
            } else {
                Clock.queue().post(BooleanFalseCallback(callback))
            }
        }
    }

    /**
     * Extra panels are hidden while the MainActivity holds a wake lock, checked only outside app
     * state 2; the field is assigned after start().
     */
    fun initPanelController() {
        val panelController1 = BannerBinder(this)
        if (appState != 2 && fragment is MainFragment) {
            val activity = fragment.requireActivity()
            if (activity is MainActivity) {
                panelController1.setExtraHidden(activity.isWakeLockHeld)
            }
        }
        panelController1.start()
        panelController = panelController1
    }

    /**
     * One listener instance is subscribed to the resultEvent of every wizard started from the save
     * dialog.
     */
    private val saveListener = WizardFinishedListener()

    /**
     * Skip has no listener and only dismisses. Save casts the fragment to MainFragment and starts
     * the storage permission wizard at the save-landscape screen.
     */
    fun showSaveLandscapeDialog() {
        val builder = AlertDialog.Builder(fragment.requireContext())
        val title = Strings.localize("Would you like to save the landscape?")
        builder.setMessage(Strings.localize("Keep the landscape even if YoWindow is uninstalled."))
        builder.setTitle(title)
        builder.setNegativeButton(Strings.localize("Skip"), null as DialogInterface.OnClickListener?)
        builder.setPositiveButton(
            Strings.localize("Save") + "...",
            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                val mainFragment = fragment as MainFragment
                val controller = mainFragment.activityResultController
                val task = StoragePermissionWizard(fragment, controller)
                task.resultEvent.subscribe(saveListener)
                task.start(Screen.SAVE_LANDSCAPE)
            })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The read and the write of the lock state happen in the same posted action on the GL thread.
     */
    fun toggleLandscapeLock() {
        glThreadController.postAction {
            glSurfaceStage.landscapeContainer.playController.touchController.setLocked(
                !glSurfaceStage.landscapeContainer.playController.touchController.isLocked()
            )
        }
    }
}
