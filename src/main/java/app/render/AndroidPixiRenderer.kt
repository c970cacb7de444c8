/*
 * Connects the shared pixi renderer to a GLSurfaceView, whose GL thread calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame. onSurfaceCreated stores the GL handle and current EGL context
 * and builds a new batch renderer. On its first call only, it also creates the thread controller
 * and stage. It sets needsSetup, so the next onSurfaceChanged runs the full setup sequence once;
 * later size changes only reset the viewport. dispose4 tears down the stage, batch, textures and
 * thread controller, depending on the active and render-allowed flags.
 */
package app.render

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import app.core.Clock
import app.core.Log2
import gl.particles.EglContextCheck
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.GlBatchRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import app.telemetry.CrashReporting
import threading.AndroidThreadController

open class AndroidPixiRenderer: MpPixiRenderer, GLSurfaceView.Renderer {
	@JvmField
	var gl: GL10? = null
	private val glSurfaceView: GLSurfaceView
	/**
	 * Set true by each onSurfaceCreated and cleared by the next onSurfaceChanged, so full setup
	 * runs once per GL context and not on every resize.
	 */
	private var needsSetup = true
	private val stageBuilder: PixiStage.Factory

	constructor(name: String, glSurfaceView: GLSurfaceView, stageBuilder: PixiStage.Factory): super(name) {
		this.glSurfaceView = glSurfaceView
		this.stageBuilder = stageBuilder
	}

	/**
	 * Called during setup after onSurfaceCreated has already built a batch, so that batch is
	 * disposed and replaced, and cached shaders from before are dropped.
	 */
	private fun initStage() {
		this.shaderManager.clear()
		this.renderBatch.dispose()
		renderBatch = GlBatchRenderer(this, RsAndroidNative)
	}

	/**
	 * True only when the view redraws by itself; in other modes frames come only from
	 * onRenderFrame requests.
	 */
	override fun isContinuous(): Boolean {
		return (this.glSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
	}

	override fun onRenderFrame() {
		this.glSurfaceView.requestRender()
	}

	/**
	 * Returns early once disposed, so teardown runs once. Stage and batch are disposed only if a
	 * surface was created (isActive); a batch already disposed at that point throws
	 * IllegalStateException. The thread controller exists only after the first onSurfaceCreated
	 * set isRenderAllowed, hence that guard.
	 */
	override fun dispose4() {
		if (isDisposed()) {
			return
		}
		super.dispose4()
		if (isActive) {
			stage.dispose()
			if (this.renderBatch.disposed) {
				throw java.lang.IllegalStateException("Check failed.")
			}
			Log2.i("before renderBatch.dispose()")
			this.renderBatch.dispose()
		}
		textureManager.clear()
		if (isRenderAllowed) {
			this.threadController.dispose()
		}
	}

	/** In debug builds, told of the surface's creation and size changes on the GL thread. */
	private var debugListener: ((String) -> Unit)? = null

	fun setDebugListener(listener: ((String) -> Unit)?) {
		debugListener = listener
	}

	override fun createTextureManager(): MpTextureManager {
		return AndroidTextureManager(this)
	}

	/**
	 * Render a frame.
	 */
	override fun onDrawFrame(gl: GL10?) {
		updateFrame()
	}

	/**
	 * Called when the surface is changed.
	 */
	override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
		Log2.i("onSurfaceChanged()")
		debugListener?.invoke("onSurfaceChanged, width=$width, height=$height")
		// Order matters: textures are invalidated and resize announced before the batch is
		// rebuilt, and the viewport is sized before initEvent and onSurfaceSetupFinish fire.
		if (needsSetup) {
			needsSetup = false
			invalidateTextures()
			resizeEvent.dispatch()
			initStage()
			setViewport(width, height)
			initEvent.dispatch()
			onSurfaceSetupFinish.dispatch()
			return
		}
		setViewport(width, height)
	}

	/**
	 * Called when surface is created.
	 */
	override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
		Log2.i("AndroidPixiRenderer.onSurfaceCreated()")
		// A non-null gl here means an earlier context existed, so this call follows a context
		// loss; it is reported before the handle is overwritten.
		debugListener?.invoke("onSurfaceCreated, glContextLost=" + (this.gl != null))
		renderBatch = GlBatchRenderer(this, RsAndroidNative)
		if (this.gl != null) {
			CrashReporting.recordException(IllegalStateException("glContext lost"))
		}
		this.gl = gl
		this.needsSetup = true
		val glContext = EGL14.eglGetCurrentContext()
		setContextCheck(EglContextCheck(glContext))
		// Only the first creation makes the thread controller and stage; later context recreations
		// keep them and rebuild only GL-side objects.
		if (!isRenderAllowed) {
			this.threadController = AndroidThreadController(this.glSurfaceView)
			Log2.i("GL threadController created, value=" + this.threadController + ", currentThreadName=" + Clock.currentThreadName())
			isRenderAllowed = true
			this.stage = this.stageBuilder.create(this)
		}
		isActive = true
		resetRenderState()
	}
}
