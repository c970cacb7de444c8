/*
 * Keeps a live wallpaper engine's landscape, location, sound and render mode in step with the
 * shared app model. Options, location manager, home location, random landscape and widget
 * selection events all lead into updateLandscape, which works out ids on the main thread and then
 * posts to the GL thread. There, selectLocationAndLandscape chooses between starting a
 * SelectLocationTask, starting an OpenLandscapeTask or doing nothing. onGlPreloaded must run on
 * the GL thread first: it sets glReady, subscribes listeners and hides the wait screen, whose done
 * callback runs setupHomeLocation. dispose sets disposed, and each posted action checks that flag
 * before touching state.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import audio.AudioController
import v4.AppContext
import v4.Logger
import landscape2.OpenLandscapeTask
import app.options.WallpaperOptions
import app.core.Action
import app.core.Clock
import app.core.Log2
import app.core.ActivityProvider
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import f5.AndroidSoundManager
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import app.startup.Host
import app.startup.MomentChangeEvent
import app.telemetry.CrashReporting
import waitscreen.WaitScreen
import app.main.SelectLocationTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

class WallpaperController {

    val engine: Wallpaper.WallpaperEngine

    private var homeLocationSet = false

    /**
     * True once the GL preload has finished.
     */
    private var glReady = false
    /**
     * Set only by dispose; posted actions check it because they can run after disposal.
     */
    private var disposed = false
    /**
     * Read only in onGlPreloaded, which replays the pause handling that onPause2 skipped before
     * glReady was true.
     */
    private var paused = false
    /**
     * Stays null until createBackgroundUpdater is called; until then the ?. calls on it do
     * nothing.
     */
    private var backgroundUpdater: BackgroundUpdater? = null
    /**
     * First assigned in setupHomeLocation. selectLocationAtomically reads it before reassigning
     * it, so that setup must already have run.
     */
    private lateinit var locationInfo: LocationInfo
    /**
     * While non-null, its landscapeId counts as the current landscape in place of the one on
     * screen. Its finish callback clears it.
     */
    private var landscapeTask: OpenLandscapeTask? = null
    /**
     * While non-null, landscape-only switches are skipped, because the location task picks its own
     * landscape.
     */
    private var selectLocationTask: SelectLocationTask? = null
    /**
     * Null means "#home". Set from widget selection events.
     */
    private var locationId: String? = null
    val audioController: AudioController = AudioController()

    /** The engine's sounds; updateAudioVolume keeps their volume at the wallpaper's sound option. */
    val soundManager: SoundManager = SoundPoolFactory.createPool(AndroidSoundManager(ActivityProvider.context, "sound"))
    /**
     * Starts true, so the first updateAnimationMode2 does something only when the wallpaper is not
     * dynamic. true selects continuous rendering; false renders only on request.
     */
    private var animationMode = true

    constructor(engine: Wallpaper.WallpaperEngine) {
        this.engine = engine
        if (debug) Logger.debug("WallpaperController()")
    }

    /**
     * The finished flag is ignored, so home setup runs however the wait screen ends.
     */
    private val waitScreenDoneCallback: WaitScreen.DoneCallback = object : WaitScreen.DoneCallback {
        override fun onDone(finished: Boolean) {
            setupHomeLocation()
        }
    }

    /**
     * Any location manager change re-checks the landscape without force.
     */
    private val locationManagerListener: ObjectEventListener<DataEvent> = object : ObjectEventListener<DataEvent> {
        override fun onEvent(event: DataEvent) {
            updateLandscape(false)
        }
    }

    /**
     * Works out the "#home" landscape id on the thread that delivers the event, then applies it on
     * the GL thread, where the view and the task fields are used.
     */
    private val homeLocationListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(event: Event) {
            val fullId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            engine.glThreadController.postAction(object : Action {
                override fun run() {
                    applyLandscapeId(fullId)
                }
            })
        }
    }

    /**
     * Added to the wait screen's start signal. It does nothing.
     */
    private val noOpListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {}
    }

    /**
     * Asks for a frame when the wait screen finishes, so the result shows even in when-dirty
     * render mode.
     */
    private val renderListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            engine.glView.requestRender()
        }
    }

    /**
     * Only deltas flagged home lead to an update. disposed is checked again inside the posted
     * action, because dispose may run in between.
     */
    private val homeDeltaListener: ObjectEventListener<DataEvent> = object : ObjectEventListener<DataEvent> {
        override fun onEvent(event: DataEvent) {
            if (disposed) return
            val delta = event.data as LocationDelta
            if (delta.home) {
                Clock.mainThreadInstance().postAction(object : Action {
                    override fun run() {
                        if (disposed) return
                        updateLandscape(false)
                    }
                })
            }
        }
    }

    /**
     * Held as a single value so that hasListenerFor and remove match the same instance that add
     * registered.
     */
    private val randomSwitchCallback: () -> Unit = {
        Log2.info("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateLandscape(false)
    }

    /**
     * Unlike the other listeners, an event after dispose is not ignored: it is logged and then
     * thrown.
     */
    private val optionsChangeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (disposed) {
                Logger.error("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            refreshWallpaper()
        }
    }

    /**
     * Runs on the GL thread. The event's moment is always applied to the moment model. A location
     * change starts only when the widget name matches neither the shown location's id nor its
     * resolvedId.
     */
    private val locationSelectListener: ObjectEventListener<MomentChangeEvent> = object : ObjectEventListener<MomentChangeEvent> {
        override fun onEvent(momentChangeEvent: MomentChangeEvent) {
            engine.glThreadController.execute {
                var model = engine.glModel.momentModel
                model.moment.assign(momentChangeEvent.moment)
                model.invalidateAll()
                model.apply()
                val location = engine.glModel.location
                val nameMatches = location.id == momentChangeEvent.widgetName || location.resolvedId == momentChangeEvent.widgetName
                if (nameMatches) return@execute

                // Any running selection is cancelled before a new one is requested.
                // replaceExisting is false, so the wait screen is shown without replacing.
                selectLocationTask?.cancel()
                locationId = momentChangeEvent.widgetName
                selectLocationAtomically(momentChangeEvent.widgetName, false)
            }
        }
    }

    /**
     * Expects an already resolved id. Any id containing "#" is stored as a crash reporting key and
     * then rejected with an exception.
     */
    private fun applyLandscapeId(landscapeId: String) {
        var landscape = engine.view.screen.getLandscape()
        if(landscapeId.contains("#")) {
            CrashReporting.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        var id = checkNotNull(landscape.info).id
        // Because the elvis operator binds tighter than ==, the pending task's id is compared when
        // a task exists, and the shown id otherwise. A request for a landscape that is already
        // loading is dropped.
        if(landscapeTask?.landscapeId ?: id == landscapeId) return
        if(selectLocationTask != null) return
        selectLandscape(landscapeId, false)
    }

    /**
     * Runs on the GL thread. Example: the shown location is "a" with no task running, and "b" is
     * requested. selectLocationAtomically("b", force) runs and the method returns; the landscape
     * follows later through SelectLocationFinishListener. If the location already matches, only
     * the landscape is compared, and force is not passed on to it.
     */
    private fun selectLocationAndLandscape(locationId: String?, landscapeId: String, force: Boolean) {
        val id = engine.glModel.location.id
        val currentLocationId = selectLocationTask?.locationId ?: id
        if (currentLocationId != locationId) {
            selectLocationAtomically(locationId, force)
            return
        }
        val shownLandscapeId = checkNotNull(engine.view.screen.getLandscape().info).id
        val currentLandscapeId = landscapeTask?.landscapeId ?: shownLandscapeId
        val info = LandscapeInfo
        // Both ids go through LandscapeInfo.normalizeId, so two ids that normalize to the same
        // value count as one landscape and cause no reload.
        val normalizedCurrentId = info.normalizeId(currentLandscapeId)
        val normalizedRequestedId = info.normalizeId(landscapeId)
        if (normalizedCurrentId == normalizedRequestedId) return
        if (selectLocationTask != null) return
        selectLandscape(landscapeId, false)
    }

    /**
     * Attaches the wait screen and then moves to the main thread. There it resolves "#home",
     * failing if that gives null, and subscribes the home, location manager and delta listeners.
     * It then tells the widget selection controller about the current moment.
     */
    private fun setupHomeLocation() {
        if (disposed) return
        val lm = Host.model.locationManager
        val view = engine.view
        val waitScreenController = view.waitScreenController
        waitScreenController.startSignal.add(noOpListener)
        waitScreenController.finishSignal.add(renderListener)
        waitScreenController.attach()
        Clock.mainThreadInstance().post {
            if (disposed) return@post
            val id = checkNotNull(lm.resolveId("#home"))
            var info = LocationInfoCollection.get(id)
            info.onChange.add(homeLocationListener)
            locationInfo = info
            lm.onChange.add(locationManagerListener)
            engine.glModel.location.onChange.add(homeDeltaListener)
            val moment = engine.glModel.momentModel.moment
            Host.widgetSelectionController.update("#home", moment)
            homeLocationSet = true
            // updateRenderMode checks its thread, so it is posted to the GL thread.
            engine.glThreadController.execute {
                if (disposed) return@execute
                updateRenderMode()
            }
        }
    }

    /**
     * Must be called on the main thread, because updateAudioVolume checks for it. The animation
     * mode is touched only after preload, on the GL thread.
     */
    private fun refreshWallpaper() {
        updateAudioState()
        updateAudioVolume()
        updateLandscape(false)
        engine.glThreadController.post {
            if (disposed) return@post
            if (glReady) updateAnimationMode2()
            engine.view.screen.invalidate()
        }
    }

    private fun updateAudioState() {
        // Audio is active only when the wallpaper is dynamic and parallax is enabled.
        audioController.setActive(WallpaperOptions.isDynamic && WallpaperOptions.parallax.isEnabled)
        audioController.setParallaxEnabled(WallpaperOptions.parallax.isEnabled)
    }

    /**
     * Call only when glReady == true. Changes sleep mode of the landscape context:
     * released when dynamic, requested otherwise; then updates the render mode.
     */
    private fun updateAnimationMode2() {
        // Throws IllegalStateException if called before onGlPreloaded.
        check(glReady)
        val dynamic = WallpaperOptions.isDynamic
        // Only a change acts. Example: with animationMode true, isDynamic true returns at once.
        // isDynamic false sets the mode to false, calls resume, subscribes the updater and
        // switches to when-dirty rendering.
        if (animationMode == dynamic) return
        animationMode = dynamic
        val guiController = engine.view.screen.landscapeController
        if (dynamic) {
            Logger.debug("updateAnimationMode() before releaseSleep()")
            guiController.pause()
        } else {
            Logger.debug("updateAnimationMode() before requestSleep()")
            guiController.resume()
        }
        val backgroundUpdater = this.backgroundUpdater
        // The background updater is subscribed only in non-dynamic mode.
        backgroundUpdater?.setSubscribed(!dynamic)
        updateRenderMode()
    }

    private fun updateRenderMode() {
        // Fails if the calling thread has no registered controller, and checkThread enforces that
        // thread.
        val threadController = checkNotNull(ThreadControllerRegistry.getCurrentController())
        threadController.checkThread()
        val view = engine.glView
        // A frame is always requested afterwards, so the new mode takes effect visibly.
        view.setRenderMode(if (animationMode) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        view.requestRender()
    }

    /**
     * The main-thread part keeps the random subscription in step. It exists only while the
     * landscape is "#random" and the engine is not paused. The id is resolved before posting. On
     * the GL thread the request is dropped until glReady; the refreshWallpaper call from
     * onGlPreloaded runs it again.
     */
    private fun updateLandscape(force: Boolean) {
        // Shadows the field so the posted lambda keeps this snapshot.
        val locationId = locationId ?: "#home"
        val manager = YoModel.landscapeManager
        val landscapeId = manager.findLandscapeIdForLocationId(locationId)
        val randomController = manager.randomController
        var isSubscribedRandom = randomController.onSwitch.hasListenerFor(randomSwitchCallback)
        if ("#random" == landscapeId && !engine.isPaused) {
            if (!isSubscribedRandom) {
                randomController.onSwitch.add(randomSwitchCallback)
            }
            randomController.seeCurrent()
        } else {
            if (isSubscribedRandom) randomController.onSwitch.remove(randomSwitchCallback)
        }
        var fullId = manager.resolveLandscapeId(landscapeId)
        engine.glThreadController.post {
            if (disposed) return@post
            if (!glReady) {
                return@post
            }
            selectLocationAndLandscape(locationId, fullId, force)
        }
    }

    /**
     * Listeners added in onGlPreloaded, or later, are removed only if glReady is true. The home
     * listeners are removed only if setupHomeLocation assigned locationInfo. Both tasks are
     * cancelled and cleared.
     */
    fun dispose() {
        if (debug) Logger.debug("WallpaperController.dispose()")
        disposed = true
        val backgroundUpdater = this.backgroundUpdater
        if (glReady) {
            Host.widgetSelectionController.changeEvent.remove(locationSelectListener)
            YoModel.options.onChange.remove(optionsChangeListener)
            backgroundUpdater?.unsubscribe()
        }
        audioController.setActive(false)
        landscapeTask?.cancel()
        landscapeTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        if (glReady) {
            Host.model.locationManager.onChange.remove(locationManagerListener)
        }
        if (this::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLocationListener)
            engine.glModel.location.onChange.remove(homeDeltaListener)
        }
        var randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasListenerFor(randomSwitchCallback)) {
            randomController.onSwitch.remove(randomSwitchCallback)
        }
    }

    fun onGlPreloaded() {
        // Set first so that the updateAnimationMode2 call at the end passes its check.
        glReady = true
        Host.widgetSelectionController.changeEvent.add(locationSelectListener)
        val threadController = engine.glThreadController
        // Must be called on the GL thread.
        threadController.checkThread()
        val guiController = engine.view.screen.landscapeController
        // A pause that came before preload skipped the landscape controller in onPause2, so that
        // step is repeated here.
        if (paused) {
            Log2.info("glAfterPreload(), before requestSleep() because paused")
            guiController.resume()
        }
        threadController.execute {
            engine.view.waitScreenController.getWaitScreen().hide(waitScreenDoneCallback)
        }
        // Taken before posting, so the main-thread action uses the location current at preload.
        val capturedLocationId = locationId ?: "#home"
        // On the main thread: refreshes everything, starts listening to option changes and
        // subscribes to random switches when they apply.
        Clock.mainThreadInstance().post {
            if (disposed) return@post
            refreshWallpaper()
            YoModel.options.onChange.add(optionsChangeListener)
            val manager = YoModel.landscapeManager
            val landscapeId = manager.findLandscapeIdForLocationId(capturedLocationId)
            val randomController = manager.randomController
            if (landscapeId == "#random" && !engine.isPaused) {
                randomController.seeCurrent()
                if (!randomController.onSwitch.hasListenerFor(randomSwitchCallback)) {
                    randomController.onSwitch.add(randomSwitchCallback)
                }
            }
        }
        // The first call compares against the initial animationMode of true.
        updateAnimationMode2()
    }

    /**
     * Audio is silenced, because updateAudioVolume sets the volume to 0 while the engine is
     * paused. GL work is posted only while the renderer is alive. The random subscription is
     * dropped, so switches stop while hidden.
     */
    fun onPause2() {
        paused = true
        audioController.setActive(false)
        updateAudioVolume()
        var wallpaperView = engine.view
        // Render mode and landscape context are touched only while the surface is not disposed.
        if (!wallpaperView.renderer.isDisposed()) {
            engine.glThreadController.execute {
                updateRenderMode()
                if (glReady) {
                    var guiController = engine.view.screen.landscapeController
                    if(debug)  Logger.debug("onPause() before requestSleep()")
                    guiController.resume()
                }
            }
        }
        var randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasListenerFor(randomSwitchCallback)) {
            randomController.onSwitch.remove(randomSwitchCallback)
        }
    }

    /**
     * Landscape and render work run only if there is no load task or it has finished, and the
     * renderer is not disposed. updateLandscape subscribes to random switches again when they
     * apply.
     */
    fun onResume2() {
        paused = false
        updateAudioState()
        updateAudioVolume()
        if ((YoModel.loadTask?.isFinished ?: true) && !engine.view.renderer.isDisposed()) {
            updateLandscape(false)
            engine.glThreadController.post {
                updateRenderMode()
                if (glReady) {
                    var guiController = engine.view.screen.landscapeController
                    if(debug) Logger.debug("onResume() before releaseSleep()")
                    guiController.pause()
                }
            }
        }
    }

    /**
     * Main thread only. Example: an option volume of 0.5 with the engine paused gives 0. The sound
     * manager is unpaused only while the engine is not paused.
     */
    fun updateAudioVolume() {
        Clock.mainThreadInstance().checkThread()
        var volume = WallpaperOptions.sound.getVolume()
        val isPaused = engine.isPaused
        if (isPaused) volume = 0f
        engine.soundManager.manager.setVolume(volume)
        if (!engine.isPaused) {
            engine.soundManager.setPaused(false)
        }
    }

    /** The host has loaded the options: the sound now follows them. */
    fun notifyReady() {
        // Nothing is done after dispose.
        if (disposed) return
        updateAudioState()
        updateAudioVolume()
    }

    fun createBackgroundUpdater() {
        backgroundUpdater = BackgroundUpdater(this)
    }

    /**
     * Cancels any pending landscape load and shows the new task on the wait screen, passing force
     * on. On finish the task disposes itself and clears landscapeTask. Callers in this class reach
     * it on the GL thread.
     */
    fun selectLandscape(landscapeId: String, force: Boolean) {
        landscapeTask?.cancel()
        var guiController = engine.view.screen.landscapeController
        var landscapeNest = guiController.nest
        var task = OpenLandscapeTask(landscapeNest, landscapeId)
        var onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                task.dispose()
                landscapeTask = null
            }
        }
        task.onFinishCallback = onFinishCallback
        engine.view.waitScreenController.showForTask(task, force)
        this.landscapeTask = task
    }

    /**
     * A null id is logged and ignored. Otherwise there are two hops. On the main thread the home
     * listener moves to the new location's info. On the GL thread a SelectLocationTask is created,
     * shown and stored, after any running one is cancelled. A preferred landscape is set only for
     * "#home".
     */
    fun selectLocationAtomically(locationId: String?, replaceExisting: Boolean) {
        if (locationId == null) {
            Logger.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        var view = engine.view
        var uiThread = Clock.mainThreadInstance()
        uiThread.post {
            if (disposed) return@post
            locationInfo.onChange.remove(homeLocationListener)
            var id = checkNotNull(Host.model.locationManager.resolveId(locationId))
            locationInfo = LocationInfoCollection.get(id)
            locationInfo.onChange.add(homeLocationListener)
            var preferredLandscapeId: String? = if ("#home" == locationId) YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home") else null
            engine.glThreadController.post {
                if (disposed) return@post
                val location = engine.glModel.location
                val screen = view.screen
                var task = SelectLocationTask(location, screen.landscapeController.nest, locationId)
                task.preferredLandscapeId = preferredLandscapeId
                engine.view.waitScreenController.showForTask(task, replaceExisting)
                selectLocationTask?.let {
                    Logger.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId)
                    it.cancel()
                }
                selectLocationTask = task
                task.onFinishCallback = SelectLocationFinishListener()
            }
        }
    }

    /**
     * Clears selectLocationTask only if it still refers to this finished task, because a newer
     * task may have replaced it. Cancelled or failed tasks stop there. Otherwise the landscape is
     * updated with force on the main thread. checkThread expects finish on the GL thread.
     */
    inner class SelectLocationFinishListener : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            var selectLocationTask = e.task as SelectLocationTask
            if(selectLocationTask === this@WallpaperController.selectLocationTask) {
                this@WallpaperController.selectLocationTask = null
            }
            if (selectLocationTask.isCancelled || selectLocationTask.error != null) return
            engine.glThreadController.checkThread()
            Clock.mainThreadInstance().postAction(object : Action {
                override fun run() {
                    if (disposed) return
                    updateLandscape(true)
                }

            })
        }

    }

    companion object {
        /**
         * When true, the constructor, dispose and the pause and resume paths log debug lines.
         */
        @JvmField
        var debug = false
    }
}
