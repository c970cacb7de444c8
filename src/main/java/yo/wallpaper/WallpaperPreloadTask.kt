/*
 * Coordinates wallpaper startup as a composite task whose children stay open until the host
 * finishes loading and the GL surface exists. Whichever of those two events comes second schedules
 * glAfterHostReady2 on the GL thread controller, and a flag keeps that step to one run. That step
 * builds a second composite, preloadTasks, which holds the UI atlas load, the scene bundle and
 * optional geolocation. It also holds started no-op tasks that act as latches: glReadyTask stays
 * open until location selection finishes, and locationKnownTask until the landscape load ends.
 * When preloadTasks finishes, finishListener installs the UI atlas, keeps the loaded landscape and
 * calls engine.loadLandscape.
 */
package yo.wallpaper

import app.core.Clock
import app.core.Log2
import app.landscape.ui2.ControlTheme
import flags.DpiFlag
import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.LandscapeFactory
import landscape2.LandscapeTask
import app.options.WallpaperOptions
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DensityUtils
import rs.lib.mp.pixi.UiAtlasLoader
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import scene.SceneFactory
import app.scene.WeatherStage
import app.startup.Host
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.TimeUtils
import v4.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine): CompositeTask() {

    /**
     * Started and added in doInit and marked done at the end of onHostReady, so this task cannot
     * finish before the host has loaded.
     */
    private lateinit var hostReadyTask: NoOpTask
    private var preloadTasks: CompositeTask? = null
    private var uiAtlas: UiAtlasLoader? = null
    private var glReadyTask: NoOpTask? = null
    private var locationKnownTask: NoOpTask? = null
    private var landscapeLoadTask: LandscapeTask? = null
    /**
     * Non-null only until the first onGlSurfaceCreated call, which marks it done and clears it; a
     * null value is how a repeated call is detected.
     */
    private var surfaceCreatedTask: Task2? = null

    private var isHostReady = false
    /**
     * Set when glAfterHostReady2 starts; both the host-ready and surface-created paths check it,
     * both before posting and inside the post.
     */
    var isGlAfterHostReadyDone = false
        private set
    /**
     * Last location passed to onLocationKnown; callers copy it into a local before posting, so the
     * GL step uses the value from posting time.
     */
    private var locationId: String? = null
    /**
     * Resolved from the location in onLocationKnown; preloadLandscape throws if it is still null,
     * so a location must be known before landscape loading starts.
     */
    private var preloadLandscapeId: String? = null
    var landscape: Landscape? = null

    private val finishListener: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // The callback is detached first, so later finish events of preloadTasks are ignored
            // even when the method returns early below.
            val preloadTasks = preloadTasks ?: throw IllegalStateException("Required value was null.")
            preloadTasks.onFinishCallback = null
            if (engine.isDestroyed) {
                return
            }
            // A cancelled preload leaves rendering stopped and the atlas uninstalled.
            if (event.task.isCancelled) {
                return
            }
            engine.view.startRendering()
            val fullScreenParams: MutableMap<String, Any> = HashMap()
            // Full screen is reported as the opposite of the shift option.
            fullScreenParams["value"] = !WallpaperOptions.shift.isEnabled
            Analytics.logEvent("wallpaper_full_screen", fullScreenParams)
            val darkGlassParams: MutableMap<String, Any> = HashMap()
            val darkGlass = WallpaperOptions.isDarkGlass
            darkGlassParams["value"] = darkGlass.toString()
            Analytics.logEvent("wallpaper_dark_glass", darkGlassParams)
            val uiAtlas = uiAtlas ?: throw IllegalStateException("Required value was null.")
            // A loader without an atlas is fatal: an outOfMemory error tags crash reports with the
            // density name chosen by DpiFlag and rethrows the underlying OutOfMemoryError, and any
            // other failure becomes an IllegalStateException.
            if (uiAtlas.atlas == null) {
                val exception = uiAtlas.error ?: RsError("error", "Unknown error")
                if ("outOfMemory" == exception.errorId) {
                    CrashReporting.setStringKey("source", "UiAtlas load error")
                    CrashReporting.setStringKey("uiDpiId", DensityUtils.INSTANCE.getDensityNames()[DpiFlag.index()])
                    throw (exception.cause as OutOfMemoryError)
                } else {
                    throw IllegalStateException("uiAtlas is null")
                }
            }
            WeatherStage.instance.uiAtlas = uiAtlas.getUiAtlas()
            WeatherStage.instance.uiManager.root = ControlTheme(WeatherStage.instance.uiManager)
            preloadTasks.remove(uiAtlas)
            // The loaded landscape moves to the public field, and the load task reference is
            // dropped so doFinish has nothing left to cancel.
            landscape = (landscapeLoadTask ?: throw IllegalStateException("Required value was null.")).landscape
            landscapeLoadTask = null
            engine.loadLandscape()
        }
    }

    private val locationListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The cast holds because this listener is only attached to the GeoLocationRequestTask
            // created in glPreload.
            val task = value.task as GeoLocationRequestTask
            val locationManager = Host.model.locationManager
            locationManager.addFirstAutoDetectedLocation(task.locationInfo)
            locationManager.apply()
            // The detected location becomes home, so startup continues as if home had been known
            // from the start.
            onLocationKnown("#home")
        }
    }

    private fun glOnLocationKnown(locationId: String) {
        Logger.error("Wallpaper.glOnLocationKnown(), locationId=$locationId, isPreview=${engine.isPreview}")
        if (engine.isDestroyed) {
            return
        }
        // Acts as a latch: started at once and added to preloadTasks, it keeps that composite open
        // until the landscape load callback marks it done.
        val locationKnownTask = NoOpTask()
        locationKnownTask.start()
        preloadTasks?.add(locationKnownTask) ?: throw IllegalStateException("Required value was null.")
        this.locationKnownTask = locationKnownTask

        Clock.getInstance().post {
            if (engine.isDestroyed) {
                return@post
            }
            Log2.info("Wallpaper, selecting location, locationId=$locationId, isPreview=${engine.isPreview}")
            // Selection completes asynchronously; finishGlPreload runs from its callback unless
            // the engine was destroyed in the meantime.
            engine.glModel.location.select(locationId) {
                if (!engine.isDestroyed) {
                    finishGlPreload()
                }
            }
        }
    }

    private fun glPreload(locationId: String?) {
        Log2.info("Wallpaper.glPreload()")
        val renderer = engine.view.renderer
        // Kept separate from this composite so it can start on its own thread controller; it joins
        // this task later, wrapped in a DeferredTask.
        val preloadTasks = CompositeTask()
        this.preloadTasks = preloadTasks
        val dpi = UiAtlasLoader.getDefaultDpi()
        val uiAtlas = UiAtlasLoader(renderer, SceneFactory.createLayer(dpi), SceneFactory.createBackground(dpi))
        this.uiAtlas = uiAtlas
        preloadTasks.add(uiAtlas, false, "successive")

        // glReadyTask latch, released only by finishGlPreload.
        val task = NoOpTask()
        task.start()
        preloadTasks.add(task)
        glReadyTask = task

        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            // With no known location, geolocation is requested through a Clock post, and its task
            // is wrapped in a DeferredTask before joining preloadTasks.
            Clock.getInstance().post {
                if (engine.isDestroyed) {
                    return@post
                }
                engine.showLocationPermissionIfNeeded()
                val locationManager = Host.model.locationManager
                val locationTask = GeoLocationRequestTask(locationManager.geoLocationMonitor)
                locationTask.fastDetection = true
                locationTask.onFinishSignal.add(locationListener)
                preloadTasks.add(DeferredTask(locationTask, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }

        preloadTasks.add(WeatherStage.instance.sceneState.bundleTask)

        preloadTasks.onFinishCallback = finishListener
        val threadController = preloadTasks.threadController
        Log2.info("Before glPreloadTask.start()")
        // Joining this composite is skipped if this task has already finished, for example when
        // cancelled; the start is posted to preloadTasks' own controller and skipped if it is
        // already running.
        Clock.getInstance().post {
            Log2.info("Before main/add(glPreloadTask)")
            if (!isFinished) {
                add(DeferredTask(preloadTasks, "glPreload-thread-switch"))
            }
            threadController.post {
                if (!preloadTasks.isRunning) {
                    preloadTasks.start()
                }
            }
        }
    }

    private fun finishGlPreload() {
        if (isCancelled) return
        // Pending deferred work is flushed before the model's date is read.
        ThreadControllerRegistry.getCurrentDeferrer().flush()
        if (TimeUtils.isNaN(engine.glModel.momentModel.day.date)) {
            CrashReporting.recordException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        // The landscape load begins before glReadyTask is released, so preloadTasks then waits
        // only on locationKnownTask and its other loads.
        preloadLandscape()
        (glReadyTask ?: throw IllegalStateException("Required value was null.")).done()
    }

    private fun onHostReady() {
        isHostReady = true
        engine.registerListeners()
        val fixedHomeId = Host.model.locationManager.fixedHomeId
        // A fixed home makes the location known before the GL step is scheduled, so the locationId
        // copied below already holds "#home".
        if (fixedHomeId != null) {
            onLocationKnown("#home")
        }

        val locationId = locationId
        // When the renderer is not active, onGlSurfaceCreated schedules the GL step instead.
        if (engine.view.renderer.isActive) {
            engine.glThreadController.postDeferred {
                if (engine.isDestroyed) return@postDeferred
                if (isGlAfterHostReadyDone) return@postDeferred
                glAfterHostReady2(locationId)
            }
        }
        Clock.getInstance().post {
            engine.controller.notifyReady()
        }
        hostReadyTask.done()
    }

    private fun onLocationKnown(locationId: String) {
        Log2.info("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // For "#random", the random controller's seeCurrent is called before the id is resolved.
        if (landscapeId == "#random") {
            val controller = landscapeManager.randomController
            controller.seeCurrent()
        }
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        // A repeated call with the same location only resolves the landscape id again.
        if (this.locationId != locationId) {
            this.locationId = locationId
            if (engine.view.renderer.isRenderAllowed) {
                engine.glThreadController.postDeferred {
                    if (engine.isDestroyed) return@postDeferred
                    // glReadyTask is only set after glPreload has run; before that, glPreload
                    // receives the location id directly.
                    if (glReadyTask != null) {
                        glOnLocationKnown(locationId)
                    }
                }
            }
        }
    }

    private fun preloadLandscape() {
        val context: LandscapeContext = engine.landscapeContext
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        Log2.info("Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        // Its finish callback releases locationKnownTask, which lets preloadTasks finish.
        val landscapeLoadTask = LandscapeFactory.create(context, landscapeId).apply {
            onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    Log2.info("Wallpaper, LandscapeLoadTask.onFinish()")
                    val locationKnownTask = locationKnownTask ?: throw IllegalStateException("Required value was null.")
                    if (!locationKnownTask.isFinished) {
                        locationKnownTask.done()
                        this@WallpaperPreloadTask.locationKnownTask = null
                    }
                }
            }
        }
        val waitScreen = engine.view.waitScreenController.getWaitScreen().getOverlay()
        // If a wait-screen overlay is showing, it switches to the location on a Clock post.
        if (waitScreen != null) {
            val locationId = context.location.id ?: throw IllegalStateException("Required value was null.")
            Clock.getInstance().post {
                if (engine.isDestroyed) {
                    return@post
                }
                waitScreen.selectLocation(locationId)
            }
        }
        this.landscapeLoadTask = landscapeLoadTask
        landscapeLoadTask.start()
    }

    private fun glAfterHostReady2(locationId: String?) {
        Log2.info("Wallpaper.glAfterHostReady()")
        // A second call is fatal, which is why every caller checks the flag first.
        if (isGlAfterHostReadyDone) throw IllegalStateException("glAfterHostReady() called for the second time")
        isGlAfterHostReadyDone = true
        engine.initScene()
        glPreload(locationId)
    }

    fun onGlSurfaceCreated() {
        if (surfaceCreatedTask == null) {
            Logger.warn("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if(isCancelled) return
        // Marking this latch done does not finish this task, because hostReadyTask must also be
        // done.
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        val locationId = locationId
        engine.glThreadController.post {
            if (isCancelled) return@post
            // If the host is not ready yet, onHostReady schedules the GL step later.
            if (!isHostReady) return@post
            if (isGlAfterHostReadyDone) return@post
            glAfterHostReady2(locationId)
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // On cancel, clearing glReadyTask stops onLocationKnown from calling glOnLocationKnown; a
        // running landscape load is cancelled on the GL thread controller, but only while the
        // renderer is active.
        if (isCancelled) {
            glReadyTask = null
            if (engine.view.renderer.isActive) {
                engine.glThreadController.post {
                    landscapeLoadTask?: return@post
                    if (landscapeLoadTask!!.isRunning) {
                        landscapeLoadTask!!.cancel()
                    }
                    landscapeLoadTask = null
                }
            }
        }
    }
    
    override fun doInit() {
        Log2.info("WallpaperPreloadTask.doInit(), engine=$engine")
        // Both latches are added before Host.startLoading, so its callback always finds
        // hostReadyTask initialised.
        hostReadyTask = NoOpTask()
        add(hostReadyTask)
        val surfaceCreatedTask = NoOpTask()
        surfaceCreatedTask.name = "Surface Created"
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask
        hostReadyTask.start()
        Host.startLoading {
            if (isCancelled) {
                return@startLoading
            }
            onHostReady()
        }
    }
}
