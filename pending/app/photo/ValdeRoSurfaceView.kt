package app.photo

import android.content.Context
import android.opengl.GLSurfaceView
import app.render.AndroidPixiRenderer
import app.scene.WeatherStage
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage

class ValdeRoSurfaceView(context: Context) : GLSurfaceView(context) {
    var onSurfaceCreated: EventDispatcher2 = EventDispatcher2()
    var renderer: AndroidPixiRenderer
    var surfaceCreated: Boolean = false
    private var paused: Boolean = false

    // Declared before init so that it is set when registered with the renderer
    private val surfaceCreatedCallback: () -> Unit = {
        surfaceCreated = true
        onSurfaceCreated.dispatch()
    }

    init {
        // The context version must be set before setRenderer, which GLSurfaceView requires.
        setEGLContextClientVersion(2)
        renderer = AndroidPixiRenderer("valdero", this, RendererFactory())
        // surfaceCreated is only set through this callback, and release removes it again before
        // the renderer is disposed.
        renderer.onSurfaceSetupFinish.add(surfaceCreatedCallback)

        setRenderer(renderer)
        // The scene redraws every frame rather than on request.
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    fun release() {
        renderer.onSurfaceSetupFinish.unlisten(surfaceCreatedCallback)
        renderer.dispose4()
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onResume() {
        // The paused flag is cleared here, and super.onResume always runs whether or not onPause
        // came first.
        if (paused) {
            paused = false
        }
        super.onResume()
    }

    class RendererFactory: PixiStage.Factory {
        override fun create(renderer: MpPixiRenderer): PixiStage {
            return WeatherStage(renderer)
        }
    }
}
