/*
 * Coordinates one landscape window's life: start and stop, pause and resume, background and
 * foreground, the end of preloading and disposal, turning each into event dispatches and pause
 * requests on the landscape play controller. Model and settings changes arrive on the Clock
 * thread, go through resolveLocationAndLandscape, and are posted to the GL thread, where
 * glAtomicResolveSelectedLocationAndLandscape starts at most one SelectLocationTask or
 * OpenLandscapeTask. Preloading ends in onPreloadFinish, which builds the controllers and
 * listeners and then posts afterPreload to the GL thread; that replays the pause count and starts
 * content. Pause requests, the native window counter and the content-started flag are shared
 * between both threads, and subclasses fill in the abstract do* hooks. glView and
 * glThreadController must be set before most methods run, and opening a location or landscape
 * throws until preloading is done.
 */
package app.main

import app.core.Action
import app.log3.AppLog
import core.Build
import app.core.Clock
import app.telemetry.CrashReporting
import landscape.settings.FootballGame
import app.theme.App
import guide.Gate
import app.guide2.GuideController
import app.guide2.TutorialHudSwipeController
import app.guide2.TutorialTimeSwipeController
import app.tablet.Hud
import kotlin.math.abs
import landscape2.OpenLandscapeTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Moment
import sensor.AccelerometerController
import app.sound.SoundManager
import app.time.TimeUtils
import app.core.MainThread
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.PritaVanResult
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * Subclasses supply the platform parts: native windows, ads, the guide and info controllers, and
 * the do* hooks that this class calls at fixed points in the lifecycle.
 */
abstract class YoWindow(clientItem: String) {
    val clientItem: String = clientItem
    /**
     * Every dispatch in this class passes no argument, so listeners read the window's own fields
     * (mode, isCloudy, nativeWindowCounter, surface size) to learn what changed.
     */
    val lifecycleEvent = EventDispatcher2()
    val soundEvent = EventDispatcher2()
    val preloadEvent = EventDispatcher2()
    val hudChangeEvent = EventDispatcher2()
    val startEvent = EventDispatcher2()
    val stopEvent = EventDispatcher2()
    val resumeEvent = EventDispatcher2()
    val pauseEvent = EventDispatcher2()
    val modeChangeEvent = EventDispatcher2()
    val goLiveEvent = EventDispatcher2()
    val nativeWindowOpenEvent = EventDispatcher2()
    val nativeWindowCloseEvent = EventDispatcher2()
    val resetToHomeEvent = EventDispatcher2()
    val surfaceChangeEvent = EventDispatcher2()
    val bannerEvent = EventDispatcher2()
    val cloudyChangeEvent = EventDispatcher2()

    /**
     * Read once in afterPreload, where a nonzero localDay or localTime sets the moment and cancels
     * a pending go-live.
     */
    var launchArgs: LaunchArgs? = null

    lateinit var glView: App
    lateinit var soundManager: SoundManager
    var isContentSetUp = false
    /**
     * Set by onPreloadFinish after the editor, accelerometer and game controllers exist; dispose
     * checks it to know which listeners it must remove.
     */
    var isMainStarted = false
        private set
    /**
     * Set on the GL thread in afterPreload. Until then changePauseCount only counts, and
     * openLandscape, atomicSelectLocation and selectLandscape throw.
     */
    var isPreloaded = false
        private set
    var isSoundEnabled = false
    var appState = 1
    /**
     * Must be changed on the GL thread, and assigning the current value dispatches nothing.
     */
    var mode = UiMode.REGULAR
        set(value) {
            glThreadController.checkThread()
            if (field == value) {
                return
            }
            field = value
            modeChangeEvent.dispatch()
        }
    /**
     * Starts true, so content is started only after onStart; startContent and stopContent follow
     * this flag once preloading is done.
     */
    var isStopped = true
        private set
    /**
     * Starts true; while set, the sound volume is 0, random landscape switching is not followed,
     * and high accuracy location is not requested.
     */
    var isPaused = true
        private set
    /**
     * Each feature is built on first access and keeps this window; two of them come from the
     * abstract factories below.
     */
    val windowFeature: TutorialTimeSwipeController by lazy { TutorialTimeSwipeController(this) }
    val landscapeFeature: Gate by lazy { Gate(this) }
    val locationFeature: TutorialHudSwipeController by lazy { TutorialHudSwipeController(this) }
    val inspectorTutorial: app.guide2.InspectorTutorial by lazy { app.guide2.InspectorTutorial(this) }
    val guideFeature: GuideController by lazy { createGuideFeature() }
    val infoController: ReportComposer by lazy { createInfoController() }
    val storeShotsController: app.debug.StoreShotsController by lazy { app.debug.StoreShotsController(this) }
    val videoCaptureController: app.debug.VideoCaptureController by lazy { app.debug.VideoCaptureController(this) }

    /**
     * Pause requests for the landscape play controller,
     * applied to it once the preload is done
     */
    private var pauseCount = 1

    /**
     * startContent and stopContent throw if this is already in the state they would set, so each
     * caller checks it first.
     */
    private var contentStarted = false
    /**
     * While true, afterPreload leaves a pending go-live for exitBackground to apply.
     */
    private var inBackground = false
    var isDisposed = false
        private set
    var preloadTask: StartupController? = null
    var isPreloadStarted = false
    var isGlReady = false
    /**
     * Methods that post to it return early while isGlReady is false, since posting needs this to
     * be set.
     */
    lateinit var glThreadController: ThreadController
    val threadController: ThreadController get() = glThreadController
    /**
     * At most one at a time: openLandscape returns the running task for the same id, cancels one
     * for another id, and the finish callback clears the field only if it still holds that task.
     */
    var openLandscapeTask: OpenLandscapeTask? = null
    /**
     * While set, location changes are not re-resolved by the location listener, and the GL-side
     * resolve waits for it to finish.
     */
    protected var locationTask: SelectLocationTask? = null
    var tutorialAtlas: AtlasRegionMap? = null
    lateinit var nativeUi: host.AppHost
    lateinit var editLandscapeController: EditLandscapeController
    lateinit var accelerometerController: AccelerometerController
    var popupAd: NativePopupAdController? = null
    lateinit var gameController: GameLauncher
    /**
     * beforeNativeWindowOpen adds one and afterNativeWindowClosed removes one, each normally with
     * one pause request or release.
     */
    var nativeWindowCounter = 0
        private set
    /**
     * Recorded even before GL is ready, so the latest size is known later.
     */
    var surfaceWidth = 0
        private set
    var surfaceHeight = 0
        private set
    /**
     * Set by exitBackground after more than a minute away, consumed once by goLiveIfPending, and
     * cleared when launch args give a day or time.
     */
    private var goLivePending = false
    /**
     * Only updateCloudy assigns this, always from a post to the Clock thread.
     */
    var isCloudy = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            cloudyChangeEvent.dispatch()
        }
    var lastSelectedId: String? = null

    protected abstract fun createInfoController(): ReportComposer
    protected abstract fun createGuideFeature(): GuideController

    /**
     * Requests high accuracy location as soon as the location manager runs, but only while the
     * window is not paused; the onStart listener covers a manager that starts later.
     */
    init {
        val model = YoModel
        if (model.locationManager.isStarted) {
            if (!isPaused) {
                startHighAccuracy()
            }
        } else {
            model.locationManager.onStart.add { _: Any? ->
                if (!isPaused) {
                    startHighAccuracy()
                }
            }
        }
    }

    /**
     * Any options change re-checks whether parallax should be on.
     */
    private val settingsListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateParallax()
        }
    }

    /**
     * Added to the window's location in afterPreload. A change to the home or the info of the
     * location triggers a resolve on the Clock thread, unless a location task is already running.
     * Disposal is checked again after the post, because the window can be disposed before the
     * block runs.
     */
    private val locationListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (this@YoWindow.isDisposed) {
                return
            }
            val delta = (value as DeltaEvent).delta as LocationDelta
            if ((delta.home || delta.info) && this@YoWindow.locationTask == null) {
                Clock.threadController.post {
                    if (!this@YoWindow.isDisposed) {
                        this@YoWindow.resolveLocationAndLandscape(true)
                    }
                }
            }
        }
    }

    /**
     * Every moment change re-reads the clouds to update isCloudy.
     */
    private val momentListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@YoWindow.updateCloudy()
        }
    }

    /**
     * Added only after the first render that follows preload, by addHudListener.
     */
    private val hudListener: Hud.Listener = object : Hud.Listener {
        override fun onChange(value: Boolean) {
            this@YoWindow.handleHudChange()
        }
    }

    /**
     * Registered in onPreloadFinish; resolves without light preparation.
     */
    internal fun onLandscapeManagerChange() {
        AppLog.i("onLandscapeManagerChange()")
        resolveLocationAndLandscape(false)
    }

    /**
     * Subscribed only while the selected landscape is "#random" and the window is not paused;
     * every switch of the random controller resolves again.
     */
    private val randomListener: () -> Unit = {
        AppLog.i("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        this.resolveLocationAndLandscape(false)
    }

    /**
     * Finish callback for each SelectLocationTask made by atomicSelectLocation. It clears
     * locationTask only when that field still holds this task, because a newer task may have
     * replaced it. On success it requests a frame and commits the normalized id as the selected
     * location on the Clock thread.
     */
    private val homeListener: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === this@YoWindow.locationTask) {
                this@YoWindow.locationTask = null
            }
            // A cancelled or failed task leaves the selection unchanged.
            if (!task.isCancelled && task.error == null) {
                this@YoWindow.glView.renderer.requestFrame()
                val locationId = LocationId.normalizeId(task.locationId)
                Clock.threadController.post {
                    val locationManager = YoModel.locationManager
                    locationManager.selectLocation(locationId, true)
                    locationManager.apply()
                }
            }
        }
    }

    private val accelerometerListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    /**
     * Applies the result of the screen opened by openPritaVan. Code 14 opens a surprise and
     * returns; codes 15 to 19 open a native image source or an editor page and then continue to
     * the common handling. That part stores the chosen landscape for the location, updates the
     * seen and reload flags, may ask to bind the landscape to the geolocation, and resolves again.
     */
    private fun handleOrganizerResult(result: PritaVanResult) {
        val model = YoModel
        val landscapeManager = model.landscapeManager

        when (result.resultCode) {
            14 -> {
                // The surprise opens on the GL thread and is skipped if that thread's controller
                // is disposed.
                glThreadController.post {
                    if (glThreadController.isDisposed()) return@post
                    glView.landscapeContainer.landscape.openSurprise(result.surpriseId)
                }
                return
            }

            15 -> openNativeWindow(host.AppHost.ImageSource.Camera)
            16 -> openNativeWindow(host.AppHost.ImageSource.Gallery)
            17 -> {
                val editLandscapeController: EditLandscapeController = this.editLandscapeController
                // When the page edit finishes, the screen reopens, and its result comes back here.
                editLandscapeController.editPage(editLandscapeController.horizonPage) { _, _ ->
                    this@YoWindow.openPritaVan()
                }
            }

            18 -> {
                val editLandscapeController: EditLandscapeController = this.editLandscapeController
                editLandscapeController.editPage(editLandscapeController.panPage) { _, _ ->
                    this@YoWindow.openPritaVan()
                }
            }

            19 -> {
                val editLandscapeController: EditLandscapeController = this.editLandscapeController
                editLandscapeController.editPage(
                    editLandscapeController.skyEdgePage,
                    result.landscapeId
                ) { _, _ ->
                    this@YoWindow.openPritaVan()
                }
            }
        }

        val locationId = model.locationManager.selectedId
        val selectedLandscapeId = result.selectedLandscapeId
        val landscapeId = landscapeManager.getSelectedLandscapeId()
        val bindingId = GeoLandscapeBinding.read(locationId)
        // Falls back to the landscape already selected when the result names none.
        val id = selectedLandscapeId ?: landscapeId
        var toPromptBinding = false
        // Only the home location with geolocation on can lead to the binding prompt.
        if ((locationId == "#home") && model.locationManager.isGeoLocationEnabled) {
            val isLandscapeChange = (selectedLandscapeId != null) && (landscapeId != selectedLandscapeId)
            val isBindingChange = bindingId != result.geoLandscapeBinding
            // The gap between prompts is 60000 ms in debug builds and 300000 ms otherwise.
            val bindingPromptTimeout: Long = if (Build.DEBUG) {
                60 * 1000L
            } else {
                5 * 60 * 1000L
            }
            val now = TimeUtils.currentTimeMillis()
            val options = UiOptions
            val bindingTimeout = now - options.getLastGeoLandscapeBindingRequestTimestamp()
            // Example: last request at 1000000 ms and now at 1200000 ms gives 200000, which is
            // under 300000, so there is no prompt in a release build; in a debug build it is over
            // 60000, so there is one.
            var isBindingTimeout = bindingTimeout > bindingPromptTimeout
            // On the first time the stamp is set now and no prompt is shown, so the earliest
            // prompt comes one gap later.
            if (TimeUtils.isUnset(options.getLastGeoLandscapeBindingRequestTimestamp())) {
                // nothing requested yet
                options.setLastGeoLandscapeBindingRequestTimestamp(TimeUtils.currentTimeMillis())
                isBindingTimeout = false
            }
            // Prompts only when the user picked a different landscape, left the binding as it was,
            // and the gap has passed.
            toPromptBinding = isLandscapeChange && !isBindingChange && isBindingTimeout
            AppLog.i("bindingPromptTimeout=$bindingTimeout, isLandscapeChange=$isLandscapeChange, isBindingChange=$isBindingChange, isBindingTimeout=$isBindingTimeout, toPromptBinding=$toPromptBinding")
        }
        // The landscape is saved before any prompt; a binding chosen in the prompt is applied
        // later by applyGeoLandscapeBinding.
        selectLandscapeForLocation(id, result.geoLandscapeBinding)

        if (selectedLandscapeId != null) {
            val resolvedId = landscapeManager.resolveLandscapeId(selectedLandscapeId)
            GeneralOptions.wasAnyLandscapeSelected = true
            if (NativeLandscapeIds.isNative(resolvedId)) {
                GeneralOptions.seenLandscapes.setNativeLandscapeSeen(resolvedId)
            }
        }

        // The flag makes the next resolve reopen this landscape even when its id has not changed.
        if (result.isLandscapeModified) {
            val landscapeInfo = LandscapeInfoCollection.getOrNull(id)
            if (landscapeInfo != null) {
                landscapeInfo.isReloadPending = true
            }
        }
        // Skipped when a prompt, an unlock, a newly created landscape or a running guide comes
        // next.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated && guideFeature.currentGuide == null) {
            afterLandscapeSelected()
        }
        resolveLocationAndLandscape(true)
        // The prompt path returns without refresh; applyGeoLandscapeBinding refreshes once the
        // user picks, and a null choice changes nothing.
        if (toPromptBinding) {
            val viewModel = GeoLandscapeBindingDialogViewModel(locationId)
            viewModel.selectedId.value = result.geoLandscapeBinding
            nativeUi.showLandscapeBinding(viewModel) { selectedId: String? -> selectedId?.let { this@YoWindow.applyGeoLandscapeBinding(it) } }
            return
        }
        refresh()
    }

    /**
     * Registered in onPreloadFinish; changes of other kinds are ignored.
     */
    internal fun onLocationManagerChange(e: Event?) {
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (delta.all || delta.lastGeoLocation || delta.home || delta.selection) {
            resolveLocationAndLandscape(true)
        }
    }

    private fun releaseHighAccuracy() {
        YoModel.locationManager.geoLocationMonitor.releaseHighAccuracy()
    }

    private fun startHighAccuracy() {
        YoModel.locationManager.geoLocationMonitor.requestHighAccuracy()
    }

    /**
     * Parallax stays off in test mode, whatever the option says.
     */
    private fun updateParallax() {
        accelerometerController.setEnabled(GeneralOptions.parallax.isEnabled && !Build.TEST_MODE)
    }

    /**
     * Selects the home location and commits it, then tells listeners.
     */
    private fun resetToHome() {
        AppLog.i("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        resetToHomeEvent.dispatch()
    }

    fun refresh() {
        doRefresh()
    }

    /**
     * The HUD change is dispatched on the Clock thread, and not at all if the window was disposed
     * before the block runs.
     */
    private fun handleHudChange() {
        Clock.threadController.post {
            if (this.isDisposed) return@post

            this.hudChangeEvent.dispatch()
        }
    }

    /**
     * Counterpart of beforeNativeWindowOpen and must run on the Clock thread. A count below zero
     * is reported to crash reporting and reset to 0 instead of throwing. The pause is released
     * only when GL is ready and doReport is true, so doReport should be false when the matching
     * open passed needPause false.
     */
    fun afterNativeWindowClosed(doReport: Boolean = true) {
        if (logEnabledStatic) {
            AppLog.i("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + nativeWindowCounter)
        }
        Clock.threadController.checkThread()
        nativeWindowCounter--
        if (nativeWindowCounter < 0) {
            CrashReporting.setIntKey("nativeWindowCounter", nativeWindowCounter)
            CrashReporting.recordException(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        nativeWindowCloseEvent.dispatch()
        // Before GL is ready, the counter changes but no pause is released.
        if (!isGlReady) return
        glThreadController.post {
            if (this.isDisposed) return@post
            if (doReport) {
                changePauseCount(-1)
            }
        }
    }

    /**
     * Runs on the GL thread, posted by onPreloadFinish. It starts the screen with the task,
     * replays the pauses counted so far, applies the launch time, disposes the task, adds the
     * location and moment listeners, then asks the Clock thread to resolve and start content.
     */
    private fun afterPreload() {
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (task.isCancelled) {
            AppLog.i("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        isPreloaded = true
        glView.start(task)
        glView.waitScreenController.getWaitScreen().hide(null)
        // Runs once the screen exists (its landscape container) and before the task is disposed.
        afterMainStarted()
        val playController = glView.landscapeContainer.playController

        // catch up with pause count
        for (i in 0 until pauseCount) {
            playController.requestPause()
        }
        doAfterPreload()

        // A localDay or localTime of 0 means it was not given; either one cancels a pending
        // go-live so the launch time is not replaced by now.
        val args = launchArgs
        if (args != null) {
            val moment: Moment = getModel().momentModel.moment
            if (args.localDay != 0L) {
                moment.setLocalDay(args.localDay)
                goLivePending = false
            }
            if (args.localTime != 0L) {
                moment.setLocalTimeMs(args.localTime)
                goLivePending = false
            }
            moment.dispatchChange()
        }
        this.onPreloadApplied()
        task.dispose()
        preloadTask = null

        // Added only here, which is why dispose removes them only when isPreloaded is set.
        getModel().location.onChange.addListener(locationListener)
        getModel().momentModel.onChange.addListener(momentListener)
        updateCloudy()
        preloadEvent.dispatch()

        glView.renderer.requestFrame()
        // Content starts on the Clock thread, where startContent checks it must run. It is skipped
        // if the window stopped in the meantime; onStart then starts it later.
        Clock.threadController.post {
            if (this.isDisposed) return@post

            this.resolveLocationAndLandscape(false)
            if (!this.isStopped && !this.contentStarted) {
                this.startContent()
            }
        }
        // In the background, the go-live waits for exitBackground.
        if (!this.inBackground) {
            this.goLiveIfPending()
        }
        addHudListener()
    }

    /**
     * Runs on the GL thread. It compares the target of a running location task, or else the
     * model's location id, with the selected id: a different location starts atomicSelectLocation;
     * the same location with a task running does nothing more. Otherwise it reopens the landscape
     * only when asked to reload or when the normalized ids differ.
     */
    private fun glAtomicResolveSelectedLocationAndLandscape(locationId: String?, landscapeId: String, reloadPending: Boolean, lightPrepare: Boolean) {
        val id = getModel().location.id
        val task = locationTask
        val isSameLocation = (if (task != null) task.locationId else id) == locationId
        if (!isSameLocation) {
            this.atomicSelectLocation(locationId, lightPrepare)
            return
        }
        if (locationTask != null) {
            return
        }
        var currentLandscapeId = glView.landscapeContainer.landscape.requireInfo().id
        val lt = openLandscapeTask
        // The landscape being opened counts as the current one, so a request for it does not start
        // a second open.
        if (lt != null) {
            currentLandscapeId = lt.landscapeId
            AppLog.i("Landscape taken from openLandscapeTask(), landscapeId=" + lt.landscapeId)
        }
        val needLandscapeSwitch = reloadPending || LandscapeInfo.normalizeId(currentLandscapeId) != LandscapeInfo.normalizeId(landscapeId)
        AppLog.i("glAtomicResolveSelectedLocationAndLandscape() needLandscapeSwitch=$needLandscapeSwitch, reloadPending=$reloadPending, currentLandscapeId=$currentLandscapeId, landscapeId=$landscapeId")
        if (needLandscapeSwitch) {
            this.openLandscape(landscapeId, lightPrepare)
        }
    }

    /**
     * The HUD listener is added after the next render rather than at once, and not at all if the
     * window is disposed by then.
     */
    private fun addHudListener() {
        glView.renderer.postAfterRender(object : Action {
            override fun run() {
                if (this@YoWindow.isDisposed) return
                this@YoWindow.glView.screen.hud.addListener(hudListener)
            }
        })
    }

    /**
     * One-shot: the flag is cleared before going live, so repeated calls go live at most once per
     * pending request.
     */
    private fun goLiveIfPending() {
        if (this.goLivePending) {
            this.goLivePending = false
            getModel().momentModel.momentController.goLive()
        }
    }

    /**
     * This must alternate with stopContent; calling either twice in a row throws. Releasing one
     * pause here balances the initial pauseCount of 1, or the 1 added by stopContent.
     */
    private fun startContent() {
        Clock.threadController.checkThread()
        if (contentStarted) throw IllegalStateException("Check failed.")
        this.contentStarted = true
        if (logEnabledStatic) {
            AppLog.i("YoWindow.startContent()")
        }
        accelerometerController.setRunning(true)
        doStartContent()
        // Every change to the pause count in this class is made from a post to the GL thread.
        glThreadController.post {
            if (this.isDisposed) return@post
            this.changePauseCount(-1)
            this.getModel().setAutoUpdate(true)
        }
    }

    /**
     * Positive offsets request pauses and negative ones release them. Before preload only the
     * count changes, and afterPreload replays it. Example: changePauseCount(-1) after preload
     * calls releasePause once and moves pauseCount from 1 to 0.
     */
    internal fun changePauseCount(offset: Int) {
        if (isPreloaded) {
            val playController = glView.landscapeContainer.playController
            val n = abs(offset)
            for (i in 0 until n) {
                if (offset > 0) {
                    playController.requestPause()
                } else {
                    playController.releasePause()
                }
            }
        }
        // Example: after preload, with pauseCount 1, an offset of 2 calls requestPause twice and
        // leaves pauseCount at 3; an offset of 0 changes nothing.
        pauseCount += offset
    }

    private fun stopContent() {
        Clock.threadController.checkThread()
        if (!contentStarted) throw IllegalStateException("Check failed.")
        this.contentStarted = false
        if (logEnabledStatic) {
            AppLog.i("YoWindow.stopContent()")
        }
        accelerometerController.setRunning(false)
        glThreadController.post {
            if (this.isDisposed) return@post
            if (logEnabledStatic) {
                AppLog.i("YoWindow.stopContent(), before requestPause()")
            }
            this.changePauseCount(1)
            this.getModel().setAutoUpdate(false)
        }
        // Unlike startContent, the subclass hook runs after the GL post is queued.
        doStopContent()
    }

    /**
     * Stamps the request time, so the next prompt comes at least one gap later, then stores the
     * binding with the selected landscape.
     */
    private fun applyGeoLandscapeBinding(geoBindingId: String) {
        UiOptions.setLastGeoLandscapeBindingRequestTimestamp(TimeUtils.currentTimeMillis())
        selectLandscapeForLocation(YoModel.landscapeManager.getSelectedLandscapeId(), geoBindingId)
        refresh()
    }

    /**
     * The volume is 0 while paused and the saved option otherwise; soundManager must be set, which
     * holds once isMainStarted is set.
     */
    private fun updateSoundVolume() {
        val volume = SoundOptions.volume
        val value: Float = if (isPaused) {
            0f
        } else {
            volume
        }
        soundManager.manager.setVolume(value)
    }

    /**
     * Marks the window disposed, so blocks posted earlier stop when they run, then cancels the
     * three tasks and removes only the listeners that were added, using isPreloaded and
     * isMainStarted, before the subclass hook.
     */
    fun dispose() {
        if (this@YoWindow.isGlReady) this@YoWindow.glThreadController.dispose()
        this@YoWindow.isDisposed = true
        this@YoWindow.preloadTask?.cancel()
        this@YoWindow.preloadTask = null
        this@YoWindow.locationTask?.cancel()
        this@YoWindow.locationTask = null
        this@YoWindow.openLandscapeTask?.cancel()
        this@YoWindow.openLandscapeTask = null
        val model = YoModel
        val randomController = model.landscapeManager.randomController
        if (randomController.onSwitch.hasListenerFor(randomListener)) {
            randomController.onSwitch.remove(randomListener)
        }
        if (this@YoWindow.isPreloaded) {
            getModel().location.onChange.removeListener(locationListener)
            getModel().momentModel.onChange.removeListener(momentListener)
        }
        if (this@YoWindow.isMainStarted) {
            if (editLandscapeController.isOpen) {
                editLandscapeController.dispose()
            }
            model.locationManager.onChange.remove(::onLocationManagerChange)
            model.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.onChange.removeListener(accelerometerListener)
            accelerometerController.setRunning(false)
            model.options.onChange.removeListener(settingsListener)
        }
        onDispose()
    }

    protected abstract fun afterMainStarted()

    protected abstract fun doHandleHomeButtonPress()

    protected abstract fun doCreateBannerController(): BannerController?

    fun isNativeWindowOpen(): Boolean {
        return this.nativeWindowCounter > 0
    }

    abstract fun isLandscapeLoaded(): Boolean

    protected abstract fun openNativeWindow(aPage: host.AppHost.ImageSource)

    protected abstract fun createNativePopupAdController(): NativePopupAdController?

    open fun onDispose() {
    }

    protected abstract fun doAfterPreload()

    /** Makes a fresh [preloadTask] for the window; the caller starts it. */
    protected abstract fun onLoadFailed()

    fun requestReload() {
        onLoadFailed()
    }

    /** Logs what the GL surface reports in debug builds. */
    fun getDebugListener(): (String) -> Unit = { message -> AppLog.i("YoWindow.gl: $message") }

    /**
     * The surprise opens on the GL thread, unless its controller is already disposed.
     */
    fun openSurprise(name: String) {
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post

            glView.landscapeContainer.landscape.openSurprise(name)
        }
    }

    protected abstract fun doRefresh()

    protected abstract fun doPause()

    fun handleHomeButtonPress() {
        doHandleHomeButtonPress()
    }

    abstract fun afterLandscapeSelected()

    protected abstract fun doResume()

    protected abstract fun doStartContent()

    protected abstract fun doStopContent()

    /**
     * Starts a game only if none is running, on the GL thread.
     */
    fun openGame() {
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post

            if (gameController.game == null) {
                val widget = FootballGame(glView)
                gameController.startGame(widget)
            }
        }
    }

    /**
     * A second call only logs a warning. Dropping the random listener stops following random
     * switches until a resolve after resume adds it back.
     */
    fun pause() {
        if (logEnabledStatic) {
            AppLog.i("App.pause()")
        }
        if (this.isPaused) {
            AppLog.w("App.pause(), already paused")
            return
        }
        this@YoWindow.isPaused = true
        val model = YoModel
        if (model.locationManager.isStarted) {
            this@YoWindow.releaseHighAccuracy()
        }
        if (this@YoWindow.isMainStarted) {
            this@YoWindow.updateSoundVolume()
        }
        val randomController = model.landscapeManager.randomController
        if (randomController.onSwitch.hasListenerFor(randomListener)) {
            randomController.onSwitch.remove(randomListener)
        }
        this@YoWindow.pauseEvent.dispatch()
        this@YoWindow.doPause()
    }

    /**
     * A second call logs a warning but still runs the rest. After preload, the resolve here
     * subscribes to random switches again now that the window is not paused, and the pending
     * go-live runs on the GL thread.
     */
    fun resume() {
        if (logEnabledStatic) {
            AppLog.i("App.resume()")
        }
        if (!this.isPaused) {
            AppLog.w("App.resume(), already resumed")
        }
        this@YoWindow.isPaused = false
        if (YoModel.locationManager.isStarted) {
            this@YoWindow.startHighAccuracy()
        }
        this@YoWindow.resumeEvent.dispatch()
        if (this@YoWindow.isMainStarted) {
            this@YoWindow.updateSoundVolume()
        }
        if (this@YoWindow.isPreloaded) {
            this@YoWindow.glThreadController.post { this@YoWindow.goLiveIfPending() }
            this@YoWindow.resolveLocationAndLandscape(false)
        }
        this@YoWindow.doResume()
    }

    /**
     * Must run on the Clock thread; the HUD height and the event follow on the GL thread once GL
     * is ready.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        Clock.threadController.checkThread()
        surfaceWidth = width
        surfaceHeight = height

        if (!isGlReady) return

        glThreadController.post {
            if (this::glView.isInitialized) {
                glView.screen.hud.setSurfaceHeight(height)
            }
            this.surfaceChangeEvent.dispatch()
        }
    }

    /**
     * Also restarts the preload task's launch-stuck timer; before preload, afterPreload starts
     * content instead.
     */
    fun onStart() {
        if (logEnabledStatic) {
            AppLog.i("App.onStart()")
        }
        if (!isStopped) {
            AppLog.w("App.onStart(), already started")
        }
        isStopped = false
        startEvent.dispatch()
        preloadTask?.startLaunchStuckTimer()
        if (isPreloaded && !isDisposed && !contentStarted) {
            startContent()
        }
    }

    val momentContext: MomentModelHolder get() = getModel()

    /** What kind of window this is: 2 for the daydream's (client item "daydream"), 1 for the app's. */
    fun getWindowType(): Int = if (clientItem == "daydream") 2 else 1

    /** The window's location and moment, as a property. */
    val model: MomentModelHolder
        @JvmName("modelHolder") get() = getModel()

    /** Dispatched when the window resumes. */
    val onResume: EventDispatcher2
        get() = resumeEvent

    /**
     * Needs glView to be set.
     */
    fun getModel(): MomentModelHolder {
        return glView.clientItemState
    }

    /**
     * Stops the launch-stuck timer and, once preloaded, the content.
     */
    fun onStop() {
        if (logEnabledStatic) {
            AppLog.i("App.onStop()")
        }
        if (isStopped) {
            AppLog.w("App.onStop(), already stopped")
        }
        isStopped = true
        stopEvent.dispatch()
        preloadTask?.stopLaunchStuckTimer()
        if (isPreloaded && !isDisposed && contentStarted) {
            stopContent()
        }
    }

    /**
     * Each result is handled here first, then passed to the caller's callback.
     */
    fun openPritaVan(
        landscapeView: String? = null,
        geoLandscapeBinding: Map<*, *>? = null,
        callback: ((PritaVanResult) -> Unit)? = null
    ) {
        nativeUi.showTvOrMainLoad(landscapeView, geoLandscapeBinding) { res ->
            handleOrganizerResult(res)
            callback?.invoke(res)
        }
    }

    protected fun onPreloadApplied() {
    }

    /**
     * Only "partlyCloudy", "fair" and "mostlyCloudy" count as cloudy. The value is read on the
     * calling thread and assigned on the Clock thread.
     */
    fun updateCloudy() {
        if (glThreadController.isDisposed()) {
            return
        }
        val value = getModel().momentModel.weather.sky.clouds.value
        val cloudy = value == "partlyCloudy" || value == "fair" || value == "mostlyCloudy"
        Clock.threadController.post { this.isCloudy = cloudy }
    }

    fun getMomentController(): MomentController {
        return getModel().momentModel.momentController
    }

    /**
     * Created on first use; if the factory returns null, the next call tries again.
     */
    fun requirePopupAd(): NativePopupAdController? {
        var result: NativePopupAdController?
        result = this.popupAd
        if (result == null) {
            result = createNativePopupAdController()
            this.popupAd = result
        }
        return result
    }

    /**
     * Runs on the Clock thread. For a main geolocation the landscape goes into the geo binding
     * store; otherwise it is saved on the resolved city's info, and the location manager is
     * invalidated and applied.
     */
    fun selectLandscapeForLocation(landscapeId: String, geoLandscapeBinding: String?) {
        Clock.threadController.checkThread()
        val location = getModel().location
        val id = location.requireMainInfo().id
        if (location.isMainGeoLocation) {
            GeoLandscapeBinding.write(id, landscapeId, geoLandscapeBinding)
        } else {
            val locationManager = YoModel.locationManager
            val info = LocationInfoCollection.get(locationManager.resolveCityId(id))
            info.setLandscapeId(landscapeId)
            info.apply()
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    /**
     * Allowed only while the counter is 0; sets it to value and requests that many pauses on the
     * GL thread.
     */
    fun initNativeWindowCounter(value: Int) {
        val counter = nativeWindowCounter
        if (counter != 0) {
            CrashReporting.setIntKey("myNativeWindowCounter", counter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }

        nativeWindowCounter = value
        nativeWindowOpenEvent.dispatch()
        glThreadController.post {
            if (this.isDisposed) return@post
            this.changePauseCount(value)
        }
    }

    /**
     * Returns early when the task was cancelled, the window disposed, or the task failed,
     * reporting only the failure. Otherwise it builds the editor, accelerometer and game
     * controllers, registers the model listeners and posts afterPreload to the GL thread.
     */
    fun onPreloadFinish() {
        AppLog.i("YoWindow.afterPreload()")
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (logEnabledStatic) {
            AppLog.i("YoWindow.onPreloadFinish()")
        }
        if (task.isCancelled) {
            if (logEnabledStatic) {
                AppLog.i("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }
        if (isDisposed) return
        val error = task.error
        if (error != null) {
            AppLog.w("Preload task finished with an error, error=$error")
            CrashReporting.setStringKey("error", error.toString())
            CrashReporting.recordException(IllegalStateException("Preload task finished with an error"))
            return
        }
        isMainStarted = true
        editLandscapeController = EditLandscapeController(this)
        accelerometerController = AccelerometerController()
        accelerometerController.onChange.addListener(accelerometerListener)
        accelerometerController.setRunning(!isStopped)
        gameController = GameLauncher(glView)
        val model = YoModel
        model.locationManager.onChange.add(::onLocationManagerChange)
        model.landscapeManager.onChange.add(::onLandscapeManagerChange)
        model.options.onChange.addListener(settingsListener)
        updateParallax()
        if (isStopped && contentStarted) {
            stopContent()
        }
        updateSoundVolume()
        doRefresh()
        glThreadController.post {
            if (this.isDisposed) return@post
            this.afterPreload()
        }
    }

    /**
     * The timestamp lets exitBackground measure how long the app was away.
     */
    fun enterBackground() {
        inBackground = true
        GeneralSettings.appPauseTimestamp = TimeUtils.currentTimeMillis()
    }

    /**
     * Throws before preload; the same id returns the running task instead of starting another.
     */
    fun openLandscape(landscapeId: String, lightPrepare: Boolean): OpenLandscapeTask {
        if (!isPreloaded) {
            throw IllegalStateException("still preloading")
        }

        val currentTask = this.openLandscapeTask
        if (currentTask != null) {
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }
            currentTask.cancel()
        }

        val viewer = glView.landscapeContainer.viewer
        val task = OpenLandscapeTask(viewer, landscapeId)
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (this@YoWindow.openLandscapeTask === task) {
                    this@YoWindow.openLandscapeTask = null
                }
            }
        }
        task.start()
        glView.waitScreenController.showForTask(task, lightPrepare)
        this.openLandscapeTask = task
        return task
    }

    /**
     * Example: 90000 ms away only sets a pending go-live; 180000 ms also resets to home. Both
     * tests are strict, so exactly 120000 ms does not reset. The timestamp is then zeroed so it
     * cannot count twice.
     */
    fun exitBackground() {
        inBackground = false
        val now = TimeUtils.currentTimeMillis()
        if (!TimeUtils.isUnset(GeneralSettings.appPauseTimestamp)) {
            if (now - GeneralSettings.appPauseTimestamp > 2 * 60 * 1000L) {
                this.resetToHome()
            }
            if (now - GeneralSettings.appPauseTimestamp > 60 * 1000L) {
                goLivePending = true
            }
            GeneralSettings.appPauseTimestamp = 0L
        }
        if (this.isPreloaded) {
            glThreadController.post { this.goLiveIfPending() }
        }
    }

    /**
     * Runs on the GL thread after preload; a null id or the current id does nothing. A previous
     * location task is cancelled and its finish is ignored by homeListener. The time bar resets
     * now and gets the new id on the Clock thread.
     */
    fun atomicSelectLocation(locationId: String?, lightPrepare: Boolean) {
        glThreadController.checkThread()
        if (!isPreloaded) {
            throw IllegalStateException("still preloading")
        }

        if (locationId == null) {
            AppLog.w("atomicSelectLocation(), locationId=null, skipped")
            return
        }

        val location = this.getModel().location
        if (location.id == locationId) {
            return
        }

        val viewer = this.glView.landscapeContainer.viewer
        val task = SelectLocationTask(location, viewer, locationId)
        this.locationTask?.cancel()

        this.locationTask = task
        task.onFinishCallback = this.homeListener
        val timeMachine = this.glView.screen.timeBarController.getViewOrCreate()
        timeMachine.reset()
        Clock.threadController.post {
            if (this.isDisposed) return@post

            timeMachine.setLocationId(locationId)
        }
        this.glView.waitScreenController.showForTask(task, lightPrepare)
    }

    /** Shows the landscape the selection and the editor ask for, reloading one marked for reload. */
    fun updateLandscape(lightPrepare: Boolean) = resolveLocationAndLandscape(lightPrepare)

    /**
     * Runs on the Clock thread and does nothing in globe debug or test mode. It finds the
     * landscape for the selected location, tracks random switching, lets an open editor override
     * the id, and takes the reload flag, then posts the switch to the GL thread.
     */
    fun resolveLocationAndLandscape(lightPrepare: Boolean) {
        Clock.threadController.checkThread()

        if (Build.DEBUG_GLOBE || Build.TEST_MODE) {
            return
        }

        val model = YoModel
        val locationId = model.locationManager.selectedId
        val landscapeManager = model.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)

        val randomController = landscapeManager.randomController
        val isSubscribed = randomController.onSwitch.hasListenerFor(randomListener)
        if (landscapeId == "#random" && !isPaused) {
            if (!isSubscribed) {
                randomController.onSwitch.add(randomListener)
            }
            randomController.seeCurrent()
        } else if (isSubscribed) {
            randomController.onSwitch.remove(randomListener)
        }

        var resolvedId = landscapeManager.resolveLandscapeId(landscapeId)
        // While the editor is open, its landscape stays on screen whatever the selection says.
        if (editLandscapeController.isOpen) {
            val openedId = editLandscapeController.openedLandscapeId
            if (openedId != null) {
                resolvedId = openedId
            }
        }
        val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedId)
        var reloadPending = false
        if (landscapeInfo != null) {
            reloadPending = landscapeInfo.isReloadPending
            // The flag is cleared here, so each reload request is taken once.
            if (reloadPending) {
                landscapeInfo.isReloadPending = false
            }
        }
        if (!isGlReady) return
        run {
            // The id is copied into a val so the posted block uses the value it had at post time.
            val selectedId = resolvedId
            glThreadController.post {
                if (this.isDisposed) return@post

                glAtomicResolveSelectedLocationAndLandscape(locationId, selectedId, reloadPending, lightPrepare)
            }
        }
    }

    /**
     * Runs on the main thread after preload; a null id does nothing. The choice is stored on the
     * location first, then the open is queued on the GL thread.
     */
    fun selectLandscape(landscapeId: String?, lightPrepare: Boolean) {
        MainThread.check()
        if (!isPreloaded) {
            throw IllegalStateException("still preloading")
        }
        if (landscapeId == null) {
            return
        }
        getModel().location.mainSelectLandscape(landscapeId)
        glThreadController.enqueue(object : Action {
            override fun run() {
                if (this@YoWindow.isDisposed) return

                this@YoWindow.openLandscape(landscapeId, lightPrepare)
            }
        })
    }

    /**
     * Must run on the Clock thread. Example: with the counter at 0, one call makes it 1 and, with
     * needPause, adds one pause on the GL thread; the matching afterNativeWindowClosed brings both
     * back.
     */
    fun beforeNativeWindowOpen(needPause: Boolean = true) {
        if (logEnabledStatic) {
            AppLog.i("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter)
        }
        Clock.threadController.checkThread()
        nativeWindowCounter++
        nativeWindowOpenEvent.dispatch()
        glThreadController.post {
            if (logEnabledStatic) {
                AppLog.i("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (this.isDisposed) return@post
            if (needPause) {
                changePauseCount(1)
            }
        }
    }

    /**
     * In edit mode the editor handles back on the Clock thread; in regular mode the navigator goes
     * back only when it can; any other mode throws.
     */
    fun onBackAction() {
        val currentMode = mode
        if (currentMode == UiMode.EDIT_LANDSCAPE) {
            Clock.threadController.post { this.editLandscapeController.onBackAction() }
        } else {
            if (currentMode != UiMode.REGULAR) {
                throw IllegalStateException("Unexpected")
            }
            val navigator = glView.landscapeContainer.navigator
            if (navigator.canGoBack()) {
                navigator.goBack()
            }
        }
    }

    fun createBannerController(): BannerController? {
        return doCreateBannerController()
    }

    enum class UiMode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    /**
     * logEnabledStatic gates the info logs written by the lifecycle methods in this class.
     */
    companion object {
        @JvmField
        var debugFlagsStatic: Boolean = false

        @JvmField
        var logEnabledStatic: Boolean = true
    }
}
