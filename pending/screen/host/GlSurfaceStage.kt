package screen.host

import app.main.StartupController
import app.tablet.WeatherHomeView
import app.quasarel.QuasaRelBase
import app.theme.App
import glview.GlSurfaceView
import app.render.AndroidPixiRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent as RsMotionEvent

class GlSurfaceStage(awin: QuasaRelBase, val glSurfaceView: GlSurfaceView, clientItem: String) : App(awin, clientItem) {

    val androidRenderer: AndroidPixiRenderer
        get() = getRenderer() as AndroidPixiRenderer

    val rootStage: WeatherHomeView
        get() = rootView

    init {
        // This bound reference is stored in onTouch and has to be removable from it again in
        // onDispose.
        glSurfaceView.onTouch.add(this::onTouch)
    }

    override fun onPreload(preloadTask: StartupController) {

    }

    private fun onTouch(event: RsMotionEvent?){
        // The cast throws if a null event arrives.
        handleTouch(event as RsMotionEvent)
    }

    override fun getRenderer(): MpPixiRenderer = glSurfaceView.renderer

    override fun onDispose() {
        // Runs one last stage update only while the renderer is still active, before touch is
        // unhooked and the view is disposed.
        if (androidRenderer.isActive) stage.update()
        // A fresh bound reference equals the one added in init, because Kotlin bound references
        // compare by receiver and function.
        glSurfaceView.onTouch.remove(this::onTouch)
        glSurfaceView.dispose()
    }
}
