package yo.wallpaper

import android.app.WallpaperColors
import android.opengl.GLSurfaceView
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.core.Clock
import app.core.Log2
import app.main.MomentModelHolder
import app.render.AndroidPixiRenderer
import app.sound.SoundManager
import landscape.LandscapeContext
import location.LocationRegistry
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/**
 * The live wallpaper service. Each engine draws one landscape with the app's GL renderer into the
 * wallpaper surface: a GLSurfaceView is bound to the engine's surface holder, the
 * WallpaperPreloadTask loads location and landscape, and the WallpaperController keeps them in
 * step with the options afterwards.
 */
class Wallpaper : WallpaperService() {

    override fun onCreateEngine(): Engine {
        return WallpaperEngine()
    }

    inner class WallpaperEngine : Engine() {

        /** A GLSurfaceView that draws into this engine's surface instead of a window's. */
        inner class EngineGlSurfaceView : GLSurfaceView(this@Wallpaper) {
            override fun getHolder(): SurfaceHolder = surfaceHolder

            fun destroy() {
                onDetachedFromWindow()
            }
        }

        var isDestroyed = false
            private set

        /** True while the wallpaper is not visible. */
        var isPaused = true
            private set

        /** The surface has been created and sized. */
        var surfaceReady = false
            private set

        var glSurfaceCreated = false
            private set

        /** Set once the scene is built on the GL thread, see initScene(). */
        var isContentInitialized = false
            private set

        /** Whether weather is downloaded even while the wallpaper is in the background. */
        var isAggressiveDownload = false

        /** The launcher's horizontal scroll, 0..1. */
        @get:JvmName("scrollOffset")
        var scrollOffset = 0f
            private set

        fun getScrollOffset(): Float = scrollOffset

        @JvmField
        var surfaceView: EngineGlSurfaceView? = null

        val glView: EngineGlSurfaceView
            get() = checkNotNull(surfaceView) { "glView is not created" }

        fun getGlSurfaceView(): GLSurfaceView = glView

        fun getSurfaceView(): GLSurfaceView = glView

        lateinit var renderer: AndroidPixiRenderer
            private set

        private var myView: yo.wallpaper.view.WallpaperController? = null

        /** The wallpaper's screen on the GL stage. */
        @get:JvmName("view")
        val view: yo.wallpaper.view.WallpaperController
            get() = checkNotNull(myView) { "view is not created" }

        fun getView(): yo.wallpaper.view.WallpaperController = view

        lateinit var controller: WallpaperController
            private set

        /** Location and moment that the GL side draws; made on the GL thread by initScene(). */
        @JvmField
        var model: MomentModelHolder? = null

        @get:JvmName("glModel")
        val glModel: MomentModelHolder
            get() = checkNotNull(model) { "glModel is not created" }

        fun getGlModel(): MomentModelHolder = glModel

        @get:JvmName("glThreadController")
        val glThreadController: ThreadController
            get() = renderer.threadController

        fun getThreadController(): ThreadController = glThreadController

        @JvmField
        val locationManager: LocationManager = YoModel.locationManager

        lateinit var landscapeContext: LandscapeContext
            private set

        val soundManager: SoundManager
            get() = controller.soundManager

        var preloadTask: WallpaperPreloadTask? = null
            private set

        private var colors: WallpaperColors? = null

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            Log2.info("Wallpaper.onCreate(), isPreview=$isPreview")
            val glView = EngineGlSurfaceView()
            glView.setEGLContextClientVersion(2)
            glView.preserveEGLContextOnPause = true
            surfaceView = glView
            // The stage is a WeatherStage, which the preload task and the screens expect.
            renderer = AndroidPixiRenderer("wallpaper", glView, PixiRendererFactory())
            glView.setRenderer(renderer)
            // The renderer makes its thread controller and stage on the GL thread once the surface
            // is sized; the preload goes on from there.
            renderer.onSurfaceSetupFinish.listen { Clock.mainThreadInstance().post(RequestWeatherUpdateAction(this)) }
            // Frames are drawn on request: when the moment, the landscape or the scroll changes.
            glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            myView = yo.wallpaper.view.WallpaperController(this, renderer)
            controller = WallpaperController(this)
            controller.createBackgroundUpdater()
            val task = WallpaperPreloadTask(this)
            preloadTask = task
            task.start()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            glView.surfaceCreated(holder)
            glSurfaceCreated = true
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            glView.surfaceChanged(holder, format, width, height)
            surfaceReady = true
            glView.queueEvent { ApplyDisplayOptionsAction(this).invoke() }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            glView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (isDestroyed || isPaused == !visible) return
            isPaused = !visible
            if (visible) {
                glView.onResume()
                controller.onResume2()
            } else {
                controller.onPause2()
                glView.onPause()
            }
            if (isContentInitialized) {
                glThreadController.post {
                    if (!isDestroyed && view.screenCreated) view.screen.setPaused(!visible)
                }
            }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
            if (scrollOffset == xOffset) return
            scrollOffset = xOffset
            if (surfaceReady) {
                glView.queueEvent { ApplyDisplayOptionsAction(this).invoke() }
                glView.requestRender()
            }
        }

        /** The colors of the landscape on show, for the system's theming. */
        fun setColors(value: WallpaperColors?) {
            colors = value
        }

        override fun onComputeColors(): WallpaperColors? {
            return if (Build.VERSION.SDK_INT >= 27) colors else null
        }

        /** Builds the GL side's model and landscape context; runs on the GL thread. */
        fun initScene() {
            glThreadController.assertThread()
            if (isContentInitialized) return
            val holder = MomentModelHolder("wallpaper")
            model = holder
            landscapeContext = LandscapeContext(renderer, holder.momentModel, soundManager.manager)
            LocationRegistry.registerLocations(landscapeContext)
            // Made here, before the preload adds its tasks to it.
            view.showWaitScreen()
            isContentInitialized = true
        }

        /** Puts the landscape that the preload task loaded on the screen. */
        fun loadLandscape() {
            val landscape = checkNotNull(preloadTask?.landscape) { "landscape is not loaded" }
            view.start(landscape)
            controller.onGlPreloaded()
        }

        /** Starts listening to the options and location changes once the preload is done. */
        fun registerListeners() {
            // The GL side follows the home location, as the wallpaper has no location picker of its own.
            model?.location?.select("#home")
        }

        /**
         * Without the location permission the wallpaper can't follow the current location; the
         * settings screen asks for it, so here it is only logged.
         */
        fun showLocationPermissionIfNeeded() {
            if (!locationManager.isGeoLocationEnabled) return
            Log2.info("Wallpaper, location permission may be needed for the current location")
        }

        override fun onDestroy() {
            Log2.info("Wallpaper.onDestroy(), isPreview=$isPreview")
            // The GL thread's controller goes first, as the windows' own close does: the view and
            // model, made on the GL thread, are then disposed here on the main thread.
            if (renderer.isRenderAllowed) glThreadController.dispose()
            isDestroyed = true
            preloadTask?.let { if (it.isRunning) it.cancel() }
            preloadTask = null
            controller.dispose()
            myView?.dispose()
            myView = null
            model?.dispose()
            model = null
            surfaceView?.destroy()
            surfaceView = null
            super.onDestroy()
        }
    }
}
