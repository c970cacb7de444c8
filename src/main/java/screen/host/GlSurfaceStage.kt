/*
 * Connects the App base to a GL surface. The renderer comes from the surface, and touch events
 * from the surface are forwarded through dispatchEvent. On stop, it runs one last stage frame
 * update at the ticker's time if the renderer is active. It then unhooks the touch handler and
 * disposes the surface.
 */
package screen.host

import app.main.StartupController
import app.tablet.WeatherHomeView
import app.quasarel.QuasaRelBase
import app.theme.App
import yo.lib.gl.AppGlSurface as GlSurfaceView
import app.render.AndroidPixiRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent as RsMotionEvent

class GlSurfaceStage(awin: QuasaRelBase, val glSurfaceView: GlSurfaceView, clientItem: String) : App(awin, clientItem) {

    val androidRenderer: AndroidPixiRenderer
        get() = renderer as AndroidPixiRenderer

    val rootStage: WeatherHomeView
        get() = screen

    init {
        glSurfaceView.onTouch.add(this::onTouch)
    }

    override fun onPreload(preloadTask: StartupController) {

    }

    private fun onTouch(event: RsMotionEvent?){
        // A null event fails the cast and throws.
        dispatchEvent(event as RsMotionEvent)
    }

    override val renderer: MpPixiRenderer get() = glSurfaceView.renderer

    override fun onStop() {
        if (androidRenderer.isActive) stage.frameUpdate(androidRenderer.ticker.time)
        // Removal passes a fresh bound reference to the same function on the same receiver, which
        // Kotlin treats as equal to the one added in init.
        glSurfaceView.onTouch.remove(this::onTouch)
        glSurfaceView.dispose()
    }
}
