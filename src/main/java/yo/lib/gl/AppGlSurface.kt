/*
 * Hosts the OpenGL view that drives a Pixi renderer and its stage. The constructor sets the EGL
 * client version, config and context factory before attaching the renderer, and subscribes to the
 * renderer's setup-finished and render-paused signals. Touches arrive on the main thread, are
 * copied and queued to the GL thread for the stage, and also feed scroll and scale gesture
 * detectors whose events are queued the same way. Pause and resume can defer the real surface
 * pause until the renderer reports that rendering has paused, tracked by isPaused and
 * isSuperPause.
 */
package yo.lib.gl

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import valrilio.MotionEventWrapper
import androidx.core.view.GestureDetectorCompat
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import app.render.AndroidPixiRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.thread.AbstractGLThreadController
import app.scene.WeatherStage
import v4.Logger

abstract class AppGlSurface(context: Context) : GLSurfaceView(context) {
    private val simpleGestureDetector: GestureDetectorCompat
    private val scaleGestureDetector: ScaleGestureDetector
    /**
     * Last wrapped touch, set in onTouchEvent before the gesture detectors run, so gesture
     * listeners can attach it as their source event; checkNotNull throws if a gesture fires before
     * any touch.
     */
    private var currentGlEvent: PixiEvent? = null

    @JvmField
    val onSurfaceCreated = EventDispatcher()

    @JvmField
    val renderer = AndroidPixiRenderer("app", this, StageFactory())

    val stage: PixiStage
        get() = renderer.stage

    val threadController: AbstractGLThreadController
        get() = renderer.threadController as AbstractGLThreadController

    @JvmField
    var isSurfaceCreated = false
    var isPaused = false
        private set
    /**
     * True only after the deferred pause has actually called the base onPause; onResume uses it to
     * decide whether the base resume is needed.
     */
    internal var isSuperPause = false

    @JvmField
    val onTouch = EventDispatcher()
    /**
     * The flag is set before the subclass hook and the "created" event, so code run from either
     * already sees the surface as created.
     */
    private val onGlSurfaceCreatedHandler = {
        isSurfaceCreated = true
        doGlSurfaceCreated()
        onSurfaceCreated.dispatch(Event("created"))
    }

    // Once rendering has paused, the real surface pause is deferred to the main thread
    private val onPausedRender = {
        Clock.mainThread()!!.post {
            // Bails out if the view was resumed before this post ran, or if the base pause already
            // happened, so the base onPause runs at most once per pause.
            if (!isPaused) return@post
            if (isSuperPause) return@post
            isSuperPause = true
            super@AppGlSurface.onPause()
        }
    }

    init {
        simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val now = System.currentTimeMillis()
                // Copied because the framework may recycle e2 after this callback returns, while
                // the queued block reads it later on the GL thread and then recycles the copy.
                val motionEvent = MotionEvent.obtain(e2)
                val event = MotionEventWrapper(motionEvent, now)
                val scrollEvent = ScrollEvent(checkNotNull(currentGlEvent), event, distanceX, distanceY, 0)
                queueEvent {
                    stage.dispatchPreGlEvent(scrollEvent)
                    motionEvent.recycle()
                }
                return true
            }
        })

        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The last argument marks the phase: 1 on begin, 0 on each change, 2 on end. All
                // three go through the post-GL dispatch, whereas scroll uses the pre-GL one.
                val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
                queueEvent {
                    stage.dispatchPostGlEvent(scaleEvent)
                }
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
                queueEvent {
                    stage.dispatchPostGlEvent(scaleEvent)
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
                queueEvent {
                    stage.dispatchPostGlEvent(scaleEvent)
                }
            }
        })

        // GLSurfaceView requires the client version, context factory and config chooser to be set
        // before setRenderer, so this order must stay.
        setEGLContextClientVersion(2)
        setEGLContextFactory(GlContextFactory(renderer))
        renderer.onRenderPaused.listen(onPausedRender)
        renderer.onSurfaceSetupFinish.listen(onGlSurfaceCreatedHandler)
        // Some device models need a stencil buffer in the config
        try {
            if (Build.MODEL == "Impress Cube") {
                // Arguments are red, green, blue, alpha, depth and stencil bits. The default asks
                // for 8-bit RGBA with no depth and a 1-bit stencil. The two matched models get a
                // 16-bit depth buffer with 1 or 8 stencil bits. A failure is only logged, leaving
                // the default chooser.
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else if (Build.MODEL.contains("TB-X605")) {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (t: Exception) {
            Log2.error(t)
        }
        setRenderer(renderer)
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
        if (Logger.preserveEglContextOnPause) {
            setPreserveEGLContextOnPause(true)
        }
        if (!DebugFlags.quickScaleEnabled) {
            scaleGestureDetector.setQuickScaleEnabled(false)
        }
    }

    protected abstract fun doGlSurfaceCreated()

    fun onAppActivityResume() {
        Log2.info("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        Log2.info("AppGLSurface.onPause()")
        isPaused = true
        // With deferral on, only the flag is set here; the base pause waits for onPausedRender.
        if (Logger.deferSurfacePause) return
        super.onPause()
    }

    override fun onResume() {
        Log2.info("AppGLSurface.onResume()")
        if (isPaused) isPaused = false
        // If deferral is on and the base pause never ran, the GL thread was never paused, so the
        // base resume is skipped.
        if (Logger.deferSurfacePause && !isSuperPause) return
        super.onResume()
        isSuperPause = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Clock.mainThread()!!.assertThread()

        val actionTime = System.currentTimeMillis()
        // Same copy-and-recycle pattern as onScroll; the copy is recycled even when rendering is
        // not allowed and the stage never sees it.
        val motionEvent = MotionEvent.obtain(event)
        val glEvent = MotionEventWrapper(motionEvent, actionTime)
        currentGlEvent = glEvent
        queueEvent {
            if (renderer.isRenderAllowed) stage.dispatchRsEvent(glEvent, actionTime)
            (glEvent.nativeEvent as MotionEvent).recycle()
        }
        simpleGestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        val caught = doTouchEvent(event)
        val elapsed = Clock.now()

        // Listeners get the original event rather than the copy, so they must not keep it after
        // this call; its time comes from Clock.now(), not the wall-clock actionTime.
        onTouch.dispatch(MotionEventWrapper(event, elapsed))
        return caught
    }
    /**
     * Its result becomes onTouchEvent's return value; the default true claims every touch.
     */
    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    fun dispose() {
        if (isSurfaceCreated) {
            // The thread controller is disposed only once surface setup has finished.
            threadController.dispose(true)
        }
        doDispose()
        renderer.onRenderPaused.unlisten(onPausedRender)
        renderer.onSurfaceSetupFinish.unlisten(onGlSurfaceCreatedHandler)
        renderer.dispose4()
    }
    protected open fun doDispose() {
    }

    private class GlContextFactory(private val renderer: MpPixiRenderer) : GLSurfaceView.EGLContextFactory {

        // Tries a GLES 3 context first and falls back to GLES 2
        override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
            val contextAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
            var context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs)
            // Any EGL error after the version-3 attempt triggers a second attempt with version 2.
            val errorCode = egl.eglGetError()
            if (errorCode != EGL10.EGL_SUCCESS) {
                context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE))
            }
            return context!!
        }


        override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
            renderer.setContextCheck(null)
            egl.eglDestroyContext(display, context)
        }
    }

    class StageFactory : PixiStage.Factory {
        /**
         * Passed to the renderer at construction; each stage it creates is a WeatherStage bound to
         * that renderer.
         */
        override fun create(renderer: MpPixiRenderer): PixiStage {
            return WeatherStage(renderer)
        }

    }
}
