/*
 * Builds the wallpaper's landscape screen on the renderer's stage and keeps it sized to that
 * stage. start() picks one of two screen classes by a build flag, puts it at index 0, loads the
 * landscape and subscribes resizeListener to stage size changes. showWaitScreen() adds a wait
 * screen above it. dispose() tears these down, checking each part was created, then disposes the
 * renderer.
 */
package yo.wallpaper.view

import app.flags.AppBuildInfo
import app.render.AndroidPixiRenderer
import app.scene.WeatherStage
import landscape2.Landscape
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiStage
import waitscreen.WaitScreenController
import yo.wallpaper.Wallpaper

class WallpaperController(
    val engine: Wallpaper.WallpaperEngine,
    val renderer: AndroidPixiRenderer
) {
    lateinit var screen: BaseWallpaperView

    var screenCreated = false
        private set

    val stage: PixiStage
        get() { return renderer.stage }


    fun start(landscape: Landscape) {
        // dispose() reads this flag to know whether screen was assigned and the resize listener
        // added.
        screenCreated = true
        val stage = stage
        screen = if (AppBuildInfo.Flags.useWallpaperViewController())
            WallpaperViewController(engine) else WallpaperViewScreen(engine)
        stage.addChildAt(screen, 0)
        screen.setupLandscape(landscape)
        // Sizes the screen once now, because the listener added next only reacts to later size
        // changes.
        updateScreenSize()
        stage.sizeChanged.add(resizeListener)
    }

    lateinit var waitScreenController: WaitScreenController

    /** The preload is done: a first frame is drawn at once, later ones as the engine's render mode asks. */
    fun startRendering() {
        engine.glView.requestRender()
    }

    fun showWaitScreen() {
        val waitScreen = WaitScreenController(renderer)
        waitScreen.name = "Wallpaper"
        waitScreenController = waitScreen
        // Over the landscape screen (start() puts that at index 0) until the preload hides it.
        stage.addChild(waitScreen.getWaitScreen())
    }

    fun dispose() {
        // Scene state and the wait screen are torn down only while the renderer is live and
        // showWaitScreen() has run.
        if (!renderer.isDisposed() && this::waitScreenController.isInitialized) {
            (stage as? WeatherStage)?.sceneState?.disposeAll()
            waitScreenController.dispose()
        }
        if (screenCreated) {
            screen.dispose()
            stage.sizeChanged.remove(resizeListener)
        }
        renderer.dispose4()
    }

    private val resizeListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            updateScreenSize()
        }
    }

    private fun updateScreenSize() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
        screen.updateLayout()
    }
}
