/*
 * Runs the app launch as a composite task: once the model load finishes, it picks the first
 * location and resolves a landscape for it. The location comes from launch arguments, the saved
 * selection, a server download or geolocation. Separately, initialize builds the GL stage, the
 * wait screen and glPreloadTask, which holds the stage bundle, the UI atlas screen and a
 * location-selection gate. Location and GL readiness can arrive in either order, and the
 * landscapeRequested and isGlReady flags make onLocationKnown run from whichever arrives second.
 * onLocationKnown selects the location and adds the landscape load to glPreloadTask. A launch
 * timer reports a stuck launch unless it is stopped first, and subclasses supply the stage and the
 * location task.
 */
package app.main

import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.theme.App
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.task.Task2
import app.flags.AppBuildInfo
import json.jsonOf
import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.LandscapeFactory
import landscape2.LandscapeTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiAtlasLoader
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ModelLoadTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import scene.SceneFactory
import app.time.TimeUtils
import app.time.Timer
import app.landscape.ui2.ControlTheme
import app.landscape.ui2.PixiResourceScreen
import waitscreen.LocationWaitPage
import waitscreen.WaitScreenController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

abstract class StartupController(val win: YoWindow) : CompositeTask() {
    /**
     * When true, startLaunchStuckTimer does nothing, so the stuck check is skipped for that path.
     */
    protected var wasPreloaded = false
    lateinit var locationId: String
    lateinit var launchStuckTimer: Timer
    /**
     * Child of this composite that is marked done only from the landscape finish callback, on the
     * main thread. It is replaced by a new instance on every loadLocationLandscape call.
     */
    protected lateinit var mainLoadLandscapeTask: NoOpTask
    lateinit var landscapeId: String

    var contextConfigurator: ((LandscapeContext) -> Unit)? = null
    /**
     * Set once loadLocationLandscape has chosen a landscape. initialize reads it to call
     * onLocationKnown itself when the location was known before the GL side existed.
     */
    private var landscapeRequested = false
    private var landscapeLoadTask: LandscapeTask? = null
    /**
     * Gate inside glPreloadTask. It is started when created and marked done in
     * finishLocationSelection, right after the landscape task has been added.
     */
    private lateinit var glWaitLocationSelection: NoOpTask
    lateinit var uiAtlasTask: PixiResourceScreen
    private lateinit var glPreloadTask: CompositeTask
    lateinit var landscapeContext: LandscapeContext
    /**
     * Makes onLocationKnown run its work once; a second call is reported to crash reporting and
     * ignored.
     */
    private var locationKnownCalled = false

    /**
     * Calls glOnUiLoadFinish only when the UI atlas screen ended without cancellation or error and
     * this controller is unfinished. Otherwise the stage gets no UI root and no start event is
     * dispatched from here.
     */
    private val uiLoadFinishListener = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (isFinished || task.isCancelled || task.error != null) {
                Log2.info("glOnUiLoadFinish() skipped")
                return
            }
            glOnUiLoadFinish()
        }
    }

    /**
     * Called from initialize with win.clientItem. The result becomes win.glView, which every later
     * glView access reads.
     */
    protected abstract fun createStage(locationId: String): App

    /**
     * A null result makes onFirstLocationMissing continue at once with no location info; a
     * non-null task is added as a child of this composite.
     */
    protected abstract fun createLocationTask(): Task?

    protected fun createGeoLocationTask(): Task {
        val locationManager = YoModel.locationManager
        val monitor = locationManager.geoLocationMonitor
        // The high-accuracy request is released again by geoLocationListener when this task's
        // finish signal fires.
        monitor.requestHighAccuracy()
        val geo = GeoLocationRequestTask(monitor)
        geo.fastDetection = true
        geo.onFinishSignal.addListener(geoLocationListener)
        // Timeout is 5000 ms by default and 20000 ms when appState is 3.
        geo.timeoutMs = 5000
        if (win.appState == 3) {
            geo.timeoutMs = 20000
        }
        return geo
    }

    /**
     * Throws until loadLandscape has stored a landscape task.
     */
    val landscape: Landscape get() {
        val task = landscapeLoadTask ?: throw IllegalStateException("Required value was null.")
        return task.landscape
    }

    /**
     * Releases high accuracy on every finish, cancelled or not. A cancelled task stops there.
     * Otherwise geolocation stays on only when no fixed home is defined, and the detected info,
     * which may be null, goes to onFirstLocationKnown.
     */
    private val geoLocationListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) = onGeoLocationFinished(value)

        private fun onGeoLocationFinished(e: TaskEvent) {
            val locationManager = YoModel.locationManager
            val monitor = locationManager.geoLocationMonitor
            monitor.releaseHighAccuracy()
            fun onGeoLocationAutoDetectFinish(e: TaskEvent) {
                val task = e.task as GeoLocationRequestTask
                if (task.isCancelled) return
                Log2.info("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=" + locationManager.isGeoLocationAvailable)

                locationManager.isGeoLocationOn = !locationManager.isFixedHomeDefined()
                locationManager.updateGeoLocationWatching()

                onFirstLocationKnown(task.locationInfo)
            }
            onGeoLocationAutoDetectFinish(e)
        }
    }

    /**
     * Reached from initialize or from a GL-thread post in loadLocationLandscape, whichever happens
     * second. The flag turns any repeat into a reported error instead of a second landscape load.
     */
    private fun onLocationKnown() {
        if (isFinished) return
        if (locationKnownCalled) {
            CrashReporting.reportError(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationKnownCalled = true

        val waitScreen = win.glView.waitScreenController.getWaitScreen()
        // The overlay is updated only if it already is a LocationWaitPage. glOnUiLoadFinish
        // selects the location again when it builds the overlay.
        val overlay = waitScreen.findOverlay() as? LocationWaitPage
        overlay?.selectLocation(locationId)

        val task = win.momentContext.location
        // The selection completes asynchronously, so finishLocationSelection runs later and is
        // skipped if the controller has finished by then.
        task.select(locationId) {
            if (isFinished) return@select
            finishLocationSelection()
        }
    }

    /**
     * Builds the GL side. isGlReady is set first, so a later loadLocationLandscape posts
     * onLocationKnown to the GL thread instead of relying on the check at the end of this method.
     */
    fun initialize() {
        win.isGlReady = true

        val app = createStage(win.clientItem)
        win.glView = app

        val stage = app.stage
        stage.name = "App stage"
        stage.setBackgroundColor(0x117EB1)

        this.uiAtlasTask = createUiAtlasTask()

        val landscapeContext = LandscapeContext(app.renderer, win.momentContext.momentModel, win.soundManager.manager)
        this.landscapeContext = landscapeContext
        landscapeContext.overlay = this.uiAtlasTask
        landscapeContext.eggHunt = EggHuntModel(EggHuntOptions.jsonString)
        // Runs after overlay and eggHunt have been assigned, so a configurator can replace them.
        contextConfigurator?.let { it(landscapeContext) }
        GeneralOptions.glAutoDetectShowWaterOnPhotoLandscapes()
        val waitScreenController = WaitScreenController(app.renderer)
        waitScreenController.name = "WaitScreenController.App"
        app.waitScreenController = waitScreenController
        val waitScreen = waitScreenController.getWaitScreen()
        waitScreen.setBottomPadding(win.surfaceHeight)
        stage.addChild(waitScreen)
        waitScreen.isVisible = true
        waitScreenController.attach()

        // glPreloadTask groups the stage bundle, the UI atlas screen and the location gate; the
        // landscape task is added to it later by loadLandscape.
        glPreloadTask = CompositeTask()
        val glPreloadTask = glPreloadTask
        glPreloadTask.name = "glPreloadTask"
        val stagePreloadTask = stage.sceneState.bundleTask
        glPreloadTask.add(stagePreloadTask)

        this.uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(this.uiAtlasTask)
        glWaitLocationSelection = NoOpTask()
        val glWaitLocationSelection = glWaitLocationSelection
        glWaitLocationSelection.name = "glLocationSelectedTask"
        glPreloadTask.add(glWaitLocationSelection)
        // Stays running until finishLocationSelection marks it done, which happens only after a
        // landscape task has been queued.
        glWaitLocationSelection.start()
        this.add(glPreloadTask)

        // Covers the case where loadLocationLandscape ran before GL was ready and therefore posted
        // nothing.
        if (landscapeRequested) {
            onLocationKnown()
        }
    }

    /**
     * Throws a RuntimeException carrying both the requested and resolved ids when the selector has
     * no LocationInfo.
     */
    private fun finishLocationSelection() {
        val ms = win.momentContext
        val locationSelector = ms.location
        if (locationSelector.info == null) {
            var error = "LocationInfo is null"
            error += ", locationId=${locationSelector.id}, resolvedLocationId=${locationSelector.resolvedId}"
            throw RuntimeException(error)
        }

        val role = win.appState
        val landscapeContext = landscapeContext

        // Egg hunt is on only when the day passes isNotableDate(4), the context is visible,
        // appState is neither 2 nor 3, and neither debug flag is set.
        landscapeContext.eggHunt.isEnabled = landscapeContext.momentModel.day.isNotableDate(4) && landscapeContext.isVisible() && role != 3 && role != 2 && !DebugFlags.forceNoEgg && !DebugFlags.forceNoTutorial

        // A native id with no registered builder falls back to the manager's default landscape id.
        if (NativeLandscapeIds.isNative(landscapeId) && landscapeContext.builderRegistry.getBuilder(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
        }
        loadLandscape(landscapeId, false)
        // The gate is completed only after loadLandscape has added its task, so glPreloadTask
        // still runs during that check.
        glWaitLocationSelection.done()
    }

    /**
     * Launch arguments with a location id take priority and skip the rest. Otherwise, for example,
     * a selectedId of "#home" with no fixedHomeId counts as a first run and goes to
     * onFirstLocationMissing.
     */
    private fun selectInitialLocation() {
        val locationManager = YoModel.locationManager
        val momentWrap = win.launchArgs
        if (momentWrap != null) {
            val pendingLocationId = momentWrap.locationId
            if (pendingLocationId != null) {
                downloadLocationInfo(pendingLocationId)
                return
            }
        }
        // With appState 2, "#home" is selected before selectedId is read.
        if (win.appState == 2) {
            locationManager.selectLocation("#home", true)
        }
        val id = locationManager.selectedId
        val isFirstRun = "#home" == id && locationManager.fixedHomeId == null
        if (isFirstRun) {
            onFirstLocationMissing()
            return
        }
        loadLocationLandscape(id)
    }

    /**
     * Starts the stuck timer only if it is not running and the window is not stopped. It then
     * records the info, which may be null, and always loads "#home".
     */
    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished) return
        if (!launchStuckTimer.isRunning && !win.isStopped) {
            launchStuckTimer.start()
            launchStuckTimer.resume()
        }

        val locationManager = YoModel.locationManager
        Log2.info("onFirstLocationKnown(), " + if (info == null) "info=null" else "location: ${info.formatTitleWithSubtitle()}, id=${info.id}")
        locationManager.addFirstAutoDetectedLocation(info)
        locationManager.apply()

        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)
        // Read after apply, so the event reflects whether the detected location became the fixed
        // home.
        val typeKey = if (locationManager.fixedHomeId != null) "geo_location_found" else "geo_location_not_found"
        analytics.logEvent(typeKey, null)

        analytics.logEvent("geo_location_result", hashMapOf("found" to jsonOf(locationManager.fixedHomeId != null)))
        analytics.logEvent("geo_location_enabled", hashMapOf("result" to jsonOf(locationManager.isGeoLocationEnabled)))
        loadLocationLandscape("#home")
    }

    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        Log2.info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocationInfo)
        // An IP detect task is started only when no IP info exists and none is pending.
        if (locationManager.ipLocationInfo == null && !locationManager.isIpLocationDetectTaskPending) {
            val ipTask = locationManager.startIpLocationDetectTask()
            // The IP task becomes a child only for appState 3 and only while it is still running.
            if (win.appState == 3 && ipTask.isRunning) {
                this.add(ipTask, true)
            }
        }
        val task = createLocationTask()
        if (task == null) {
            onFirstLocationKnown(null)
        } else {
            this.add(task, true)
        }
    }

    /**
     * Picks the location and landscape ids, then starts the landscape load directly or through
     * onLocationKnown, depending on GL readiness.
     */
    protected fun loadLocationLandscape(locationId: String) {
        Clock.mainThreadInstance().clear()
        this.locationId = locationId
        val appDestroyTimestamp = GeneralSettings.appDestroyTimestamp
        // more than two minutes after the app was destroyed the home location is shown
        if (appDestroyTimestamp != 0L && TimeUtils.now() - appDestroyTimestamp > 1000 * 120) {
            // For example, if the app was destroyed at T and this runs at T+180000 ms, 180000 is
            // greater than 120000, so "#home" is selected and saved. A zero timestamp skips the
            // check.
            this.locationId = "#home"
            YoModel.locationManager.selectLocation(this.locationId, true)
            YoModel.locationManager.apply()
        }
        landscapeRequested = true
        // A fresh restartable watcher is created on each call, and the field always points to the
        // newest one.
        mainLoadLandscapeTask = NoOpTask()
        val mainLoadLandscapeTask = mainLoadLandscapeTask
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        this.add(mainLoadLandscapeTask)
        this.mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        val foundLandscapeId = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // "#random" tells the random controller the current landscape is seen before the id is
        // resolved.
        if (foundLandscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }

        val resolvedId = landscapeManager.resolveLandscapeId(foundLandscapeId)
        landscapeId = resolvedId

        // When GL is not ready, nothing is posted and initialize calls onLocationKnown through
        // landscapeRequested.
        if (win.isGlReady) {
            win.glThreadController.post {
                if (isFinished) return@post
                onLocationKnown()
            }
        }
    }

    /**
     * Clears the GL thread queue, then adds the landscape task to glPreloadTask. The check
     * requires glPreloadTask to be running, so this must follow initialize.
     */
    fun loadLandscape(landscapeId: String, isLocationChangeLoad: Boolean) {
        win.glThreadController.clear()

        val landscapeTask = LandscapeFactory.create(landscapeContext, landscapeId)

        val onLandscapeLoadFinish = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val failError = landscapeTask.error
                if (failError != null) {
                    Log2.error("${landscapeId}, Landscape load error: ${failError.message}")
                }
                // Startup calls pass false, so the context stays disabled after the first load.
                // Only a successful location-change load enables it.
                landscapeContext.enabled = isLocationChangeLoad && landscapeTask.isSuccess
                val mainThread = Clock.mainThreadInstance()
                // The watcher is completed on the main thread, and only if this controller is
                // unfinished and the watcher was not cancelled.
                mainThread.post {
                    if (isFinished) {
                        return@post
                    }
                    if (!mainLoadLandscapeTask.isCancelled) {
                        mainLoadLandscapeTask.done()
                    }
                }
                // The task is disposed right after the completion post is queued, not after it
                // runs.
                landscapeTask.dispose()
            }
        }

        landscapeTask.onFinishCallback = onLandscapeLoadFinish
        this.landscapeLoadTask = landscapeTask
        check(glPreloadTask.isRunning)
        this.glPreloadTask.add(landscapeTask, true)
    }

    /**
     * Installs the UI atlas as stage root with a ControlTheme, shows the wait overlay, and
     * schedules the start event.
     */
    private fun glOnUiLoadFinish() {
        val app = this.win.glView
        val waitScreen = app.waitScreenController.getWaitScreen()
        val uiLoadTask = this.uiAtlasTask
        if (uiLoadTask.isCancelled) {
            return
        }
        val uiAtlas = uiLoadTask.getUiAtlas()
        val stage = app.stage
        stage.root = uiAtlas
        val validator = stage.uiManager
        validator.root = ControlTheme(validator)
        val wait = waitScreen.ensureOverlay()
        // locationId is lateinit and may still be unset if the UI loads before a location is
        // chosen.
        if (this::locationId.isInitialized) {
            wait.selectLocation(this.locationId)
        }
        waitScreen.setContent(wait)

        // Throws when no thread controller is registered.
        val threadController = Clock.threadController() ?: throw IllegalStateException("Required value was null.")
        threadController.deferrer.scheduleApply()

        stage.setBackgroundColor(0x000)
        // The start event waits for the renderer to run this runnable, then hops to the main
        // thread, and is skipped if the window was disposed meanwhile.
        app.renderer.postRunnable(object : Runnable {
            override fun run() {
                Clock.mainThreadInstance().post {
                    if (!win.isDisposed) {
                        win.startEvent.dispatch()
                    }
                }
            }
        })
    }

    /**
     * The returned screen is the UI load task itself and carries the tutorial atlas load as a
     * child.
     */
    private fun createUiAtlasTask(): PixiResourceScreen {
        val app = this.win.glView
        val renderer = app.renderer
        val sceneFactory = SceneFactory
        val defaultDpi = UiAtlasLoader.getDefaultDpi()
        val layer = sceneFactory.createLayer(defaultDpi)
        val background = sceneFactory.createBackground(defaultDpi)
        val loadTasks = PixiResourceScreen(renderer, layer, background)
        loadTasks.name = "App.uiLoadTask"
        val atlasTask = TextureAtlasLoadTask(renderer, "ui/tutorial", 2)
        atlasTask.setOnFinishCallbackFun {
            if (atlasTask.isSuccess) {
                // The tutorial atlas is published to the window only on success. On failure
                // tutorialAtlas is left unchanged.
                win.tutorialAtlas = checkNotNull(atlasTask.atlas)
            }
        }
        loadTasks.add(atlasTask)
        return loadTasks
    }

    /**
     * Hook for subclasses, called right after selectInitialLocation.
     */
    protected open fun onLoadReady() {}

    fun startLaunchStuckTimer() {
        if (!this.wasPreloaded) {
            this.launchStuckTimer.start()
            this.launchStuckTimer.resume()
        }
    }

    fun stopLaunchStuckTimer() {
        this.launchStuckTimer.stop()
    }

    /** True while the launch waits for the user to answer the location permission request. */
    var locationPending = false
        private set

    /** The wait for the user does not count as a stuck launch: the timer runs again once it ends. */
    fun setLocationPending(value: Boolean) {
        locationPending = value
        // Ending the wait resumes the timer only while the window is not stopped.
        if (value) stopLaunchStuckTimer() else if (!win.isStopped) startLaunchStuckTimer()
    }

    /**
     * win.onPreloadFinish runs on every finish, whether or not the timer needed stopping.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isStarted) {
            launchStuckTimer.stop()
        }
        win.onPreloadFinish()
    }

    override fun doInit() {
        super.doInit()
        // Fires after 60000 ms, or after 5000 ms when shortLaunchTimeout is set.
        val timer = Timer(if (DebugFlags.shortLaunchTimeout) 5000L else 60000L, 1)
        // reports a launch that has not finished when the timer fires, except on the listed devices
        val stuckListener = object : ObjectEventListener<Timer> {
            override fun onEvent(value: Timer) = onTimerEvent(value)

            private fun onTimerEvent(e: Timer) {
                Log2.info("host=" + this@StartupController)
                // The listener removes itself, so a single timer event reports at most once.
                timer.timerEvent.removeListener(this)

                val manufacturer = AppBuildInfo.manufacturer
                val model = AppBuildInfo.model
                val isSkipCheck = "TrendMicro" == manufacturer || "vivo X9" == model
                if (!isSkipCheck && !DebugFlags.skipStuckCheck) {
                    CrashReporting.reportError(IllegalStateException("Launch stuck"))
                }
            }
        }
        timer.timerEvent.addListener(stuckListener)
        // A paused window leaves the timer created but not resumed.
        if (!win.isPaused) {
            timer.resume()
        }
        launchStuckTimer = timer
        // Location selection starts only when the model load finishes, through startLoading.
        val modelLoadTask = ModelLoadTask(YoModel.loadTask)
        modelLoadTask.setOnFinishCallbackFun { startLoading() }
        this.add(modelLoadTask)
    }

    override fun doStart() {
        super.doStart()
        if (YoWindow.debugFlagsStatic) {
            Log2.info("Window.preload(), role=" + win.appState)
        }
        // A second start is reported and returns before marking anything, leaving the first
        // preload in charge.
        if (win.isPreloadStarted) {
            CrashReporting.reportError(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        win.isPreloadStarted = true
    }

    private fun startLoading() {
        selectInitialLocation()

        this.onLoadReady()
    }

    /**
     * resolveId must succeed or this throws. The requested id is selected, and treated specially
     * only when it is "#home", before any download happens.
     */
    private fun downloadLocationInfo(requestedLocationId: String) {
        val locationManager = YoModel.locationManager
        val stabId = locationManager.resolveId(requestedLocationId) ?: throw IllegalStateException("Required value was null.")
        locationManager.selectLocation(requestedLocationId, "#home" == requestedLocationId)
        locationManager.apply()
        val info = LocationInfoCollection.getOrNull(stabId)
        // Cached info skips the server request entirely.
        if (info != null) {
            loadLocationLandscape(requestedLocationId)
            return
        }
        val request = ServerLocationInfoRequest(stabId)
        request.clientItem = "app"
        val infoDownloadTask = LocationInfoDownloadTask(request)
        infoDownloadTask.onFinishSignal.addOnceListener(locationDownloadListener)
        this.add(infoDownloadTask, true)
    }

    /**
     * On cancellation or error, it falls back to the manager's selectedId, which
     * downloadLocationInfo already set to the requested id. On success, it selects info.id, which
     * may differ from the requested id.
     */
    private val locationDownloadListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) = onDownloadFinished(value)

        private fun onDownloadFinished(e: TaskEvent) {
            val task = e.task as LocationInfoDownloadTask
            val locationManager = YoModel.locationManager
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled || task.error != null) {
                loadLocationLandscape(locationManager.selectedId)
                return
            }
            val info = task.info ?: throw IllegalStateException("Required value was null.")
            val requesterLocationId = info.id
            locationManager.selectLocation(requesterLocationId)
            loadLocationLandscape(requesterLocationId)
        }
    }
}
