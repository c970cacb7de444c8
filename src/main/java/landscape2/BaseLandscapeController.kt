/*
 * Binds a LandscapeView2 to app-wide state: start puts a landscape into the view and hooks the
 * view's landscape changes, the presenter's pose events and option changes, and stop unhooks them.
 * Work that touches the model is posted to Clock.threadController, while view settings run through
 * the view's own thread controller. The landscape field follows the view's current landscape so
 * its stateChanged listener can be moved on each change. Subclasses hear of the old landscape
 * through onLandscapeChanged and of the new one through onLandscapeAttached. The posted settings
 * and open-count tasks check disposing, which stop sets first.
 */
package landscape2

import app.telemetry.CrashReporting
import app.core.Clock
import app.core.Log2 as Log
import landscape.LandscapeContext
import parallax.LandscapePresenter
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

abstract class BaseLandscapeController(
    val nest: LandscapeView2,
    val context: LandscapeContext
) {
    private var started = false
    /**
     * Starts at zero, and start sets the view playing only while it is zero.
     */
    private var pauseCount: Int = 0
    /**
     * Mirrors nest.landscape and is kept apart from it so the stateChanged listener can still be
     * removed from the landscape it was added to after nest has switched.
     */
    private var landscape: Landscape? = null
    protected var disposing = false
    val actions = CallbackHolder()
    /**
     * Only the openAlarmClock state of the current landscape is forwarded, to actions.callback;
     * other event types are only logged.
     */
    private val nestEventHandler = { e: LandscapeBaseEvent ->
        Log.info("onLandscapeNestEvent(), e.type=" + e.type)
        when (e.type) {
            "openAlarmClock" -> actions.callback()
        }
    }

    private val settingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (this@BaseLandscapeController.disposing) return
            applySettings()
        }
    }

    private val parallaxListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Pose events are not handled inline: updateParallaxPose is posted to the location's
            // thread controller.
            nest.context.location.threadController.post { this@BaseLandscapeController.updateParallaxPose() }
        }
    }

    /**
     * Runs on nest.landscapeChanged, which fires after nest has switched, so the old landscape
     * loses the state listener and goes to onLandscapeChanged before the field takes
     * nest.landscape.
     */
    private val landscapeChangeHandler = { _: LandscapeChangeEvent ->
        landscape?.stateChanged?.removeEventListener(nestEventHandler)
        landscape?.let { onLandscapeChanged(it) }
        landscape = nest.landscape
        landscape?.stateChanged?.addEventListener(nestEventHandler)
        handleLandscapeOpened()
    }

    open fun start(landscape: Landscape) {
        started = true

        val stage = checkNotNull(context.renderer.stage)
        val styles = checkNotNull(stage.uiManager.root)
        context.minBound = styles.mediumFontStyle
        context.maxBound = styles.smallFontStyle
        nest.setLandscape(landscape)
        // The handler is added after setLandscape, so it misses this first change; the listener
        // hookup and handleLandscapeOpened at the end of start do that work instead.
        nest.landscapeChanged.addEventListener(landscapeChangeHandler)
        nest.isPlay = pauseCount == 0

        // Runs on the Clock thread; a null presenter means no pose listener is added and no
        // initial pose is applied.
        Clock.threadController.post {
            getPresenter()?.let { presenter ->
                updateParallaxPose()
                presenter.eventDispatcher.addEventListener(parallaxListener)
            }
        }
        Clock.threadController.post {
            if (this@BaseLandscapeController.disposing) return@post
            applySettings()
            YoModel.options.onChange.addEventListener(settingsListener)
        }
        this.landscape = nest.landscape
        this.landscape?.stateChanged?.addEventListener(nestEventHandler)
        handleLandscapeOpened()
    }


    open fun stop() {
        // Set before anything else so that tasks already posted by start or handleLandscapeOpened
        // return early.
        disposing = true
        if (started) {
            nest.landscapeChanged.removeEventListener(landscapeChangeHandler)
            Clock.threadController.post {
                getPresenter()?.eventDispatcher?.removeEventListener(parallaxListener)
            }
            val options = YoModel.options
            // The settings listener is only added inside a posted task, which may not have run
            // yet.
            if (options.onChange.containsListener(settingsListener)) {
                options.onChange.removeEventListener(settingsListener)
            }
        }
        landscape?.let {
            it.stateChanged.removeEventListener(nestEventHandler)
            onLandscapeChanged(it)
            landscape = null
        }
    }

    fun pause() {
        pauseCount--
        if (!started) return
        nest.threadController.clear()
        if (pauseCount <= 0) {
            nest.isPlay = true
        }
    }

    fun resume() {
        pauseCount++
        if (!started) return
        if (pauseCount > 0) {
            nest.isPlay = false
        }
    }

    protected fun setLandscape(value: Landscape?) {
        landscape = value
    }

    protected fun getLandscape(): Landscape? {
        return landscape
    }

    protected open fun onLandscapeChanged(oldLandscape: Landscape) {

    }

    protected abstract fun getPresenter(): LandscapePresenter?

    private fun handleLandscapeOpened() {
        // Throws if no landscape is tracked. The id is read from nest's landscape now, before the
        // task is posted.
        onLandscapeAttached(checkNotNull(landscape))
        val id = nest.landscape.requireInfo().id
        Clock.threadController.post {
            if (this@BaseLandscapeController.disposing) return@post
            val landscapeInfo = LandscapeInfoCollection.getOrNull(id)
            // An id with no entry in LandscapeInfoCollection is tagged for crash reports and
            // skipped.
            if (landscapeInfo == null) {
                CrashReporting.setStringKey("landscapeId", id)
                Log.warn("landscapeOpened(), landscapeInfo not found, skipped")
                return@post
            }
            landscapeInfo.openCounter++
            landscapeInfo.apply()
        }
    }

    protected open fun onLandscapeAttached(landscape: Landscape) {

    }

    protected abstract fun onPrepare()

    /**
     * Applying application-wide settings from the options and the remote config.
     */
    private fun applySettings() {
        val remoteConfig = YoModel.remoteConfig
        val options = GeneralOptions
        // Values are read on the calling thread and handed to the view context inside
        // nest.threadController.execute, after onPrepare.
        val haveFun = options.haveFun.isEnabled
        // Needs both the remote flag and the user option; either one off gives false.
        val animated = remoteConfig.getBoolean("photo_landscape_magic_parallax") && options.toAnimatePhotoLandscapes
        val angle = remoteConfig.medMaskPercent
        onPrepare()
        nest.threadController.execute {
            nest.context.setEnabled(haveFun)
            nest.context.setAnimated(animated)
            nest.context.angle = angle
        }
    }

    private fun updateParallaxPose() {
        val presenter = checkNotNull(getPresenter())

        val pose = presenter.pose
        val locked = nest.context.isLocked()
        // An unlocked context resets the tilt to 0,0. Locked but not playing keeps the last tilt.
        // Locked and playing uses pose values 0 and 1 as x and y.
        if (!locked) {
            setParallaxOffset(0f, 0f)
            return
        }
        if (!nest.isPlay) return
        setParallaxOffset(
            pose.values[0].toFloat(),
            pose.values[1].toFloat()
        )
    }

    private fun setParallaxOffset(x: Float, y: Float) {
        val stageRender = nest.landscape.scene
        // No tilt is set while the view width is zero or a touch drag is in progress.
        if (nest.landscape.getViewWidth() == 0) return
        if (!nest.getTouchController().isTouchDragging()) {
            stageRender.setTiltAngles(x, y)
        }
    }
}
