package rs.lib.mp.pixi

import android.opengl.GLES20
import animator.Tweens
import app.core.Log2
import app.core.MainThread
import app.flags.AppBuildInfo
import gl.particles.EglContextCheck
import gl.particles.ShaderFactory
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadController
import app.time.Ticker
import app.time.Timer
import math.MathUtils
import kotlin.math.max

/**
 * Base class for a renderer of the MP PIXI display tree.
 *
 * This class centralizes renderer responsibilities such as frame scheduling, task queues and lifecycle events
 * so concrete renderers can share the same high-level behavior.
 *
 * @param name Renderer identifier used in log messages.
 */
abstract class MpPixiRenderer(@JvmField var name: String) {
	companion object

	var matrix: FloatArray? = null

	var stats: Rectangle? = null

	lateinit var threadController: ThreadController
		protected set

	/**
	 * The root display stage used for scene graph updates.
	 *
	 */
	lateinit var stage: PixiStage

	/** The camera the scene is seen through (its stereo switch). */
	val camera = Camera()

	/**
	 * Whether this renderer is currently active.
	 *
	 */
	var isActive: Boolean = false

	lateinit var renderBatch: GlBatchRenderer
		protected set

	/**
	 * The EGL context holder associated with this renderer.
	 *
	 */
	private var contextCheck: EglContextCheck? = null

	private var viewWidth = 0
	private var viewHeight = 0
	private var paused = false

	/**
	 * Whether rendering is allowed.
	 *
	 */
	var isRenderAllowed: Boolean = false

	private var disposed = false

	/**
	 * Indicates whether textures should be re-created (for example after context loss).
	 *
	 */
	private var invalidated = false

	private var frameClock: MathUtils? = null
	private var lastFrameTime = 0L
	private var pauseStartTime = 0L
	private var totalPauseTime = 0L

	// FPS counting
	private var fpsAccumulator = 0
	private var framesThisSecond = 0
	private var frameIntervalMs = 0L
	private var renderCount = 0

	/**
	 * Number of frames counted during the last full second.
	 *
	 */
	var fps = 0
		private set
	private var startTime = -1L
	var isPaused = false
		private set

	@JvmField
	val initEvent = EventDispatcher2()

	/** Dispatched on the GL thread after the renderer sets itself up on a new surface. */
	val onSurfaceSetupFinish = EventDispatcher2()

	/** Dispatched on the GL thread with the first frame drawn after a pause began, once per pause. */
	val onRenderPaused = EventDispatcher2()
	private var pauseSignalled = false

	@JvmField
	val resizeEvent = EventDispatcher2()
	private val renderEvent = EventDispatcher2()

	/**
	 * Fires when the viewport size changes.
	 *
	 */
	val frameEvent = EventDispatcher2()

	/**
	 * Fires instead of a frame update when an update was requested.
	 *
	 */
	@JvmField
	val afterFrameEvent = EventDispatcher2()

	/**
	 * Fires after the frame update and the after-frame tasks have run.
	 *
	 */
	@JvmField
	val postRenderEvent = EventDispatcher2()

	/**
	 * 4x4 projection matrix in OpenGL column-major form.
	 *
	 */
	val projectionMatrix = MatrixOps.createIdentity4()

	/**
	 * The renderer specific texture manager, created on first access by [createTextureManager].
	 *
	 */
	val textureManager: MpTextureManager by lazy { createTextureManager() }

	/**
	 * Frame time source, updated with the current time and the frame delta on every frame.
	 *
	 */
	@JvmField
	val frameTimer: Ticker = Ticker()

	/** The frame clock under the name the scene parts read it by. */
	val ticker: Ticker
		get() = frameTimer

	// While paused, ticks every 2000 ms to request an update
	private val frameTicker: Timer by lazy { Timer(2000, 1) }

	/**
	 * Scale factor of the renderer.
	 *
	 */
	@JvmField
	var scale: Float = 1.0f

	private val beforeFrameTasks = ArrayList<() -> Unit>()
	private val afterFrameTasks = ArrayList<() -> Unit>()

	/**
	 * Target FPS, used to compute the frame interval.
	 *
	 */
	private var targetFps: Int = 50

	val shaderManager = ShaderFactory()

	/**
	 * Creates the renderer specific texture manager.
	 *
	 * This method is called by [MpPixiRenderer.textureManager] (lazy initialization on first access).
	 *
	 * @return The renderer specific texture manager instance.
	 */
	abstract fun createTextureManager(): MpTextureManager

	private val frameTimerListener = object: ObjectEventListener<Timer> {
		override fun onEvent(value: Timer) {
			setUpdateRequested(true)
		}

	}

	init {
		// Animations without a ticker of their own (Tweens) run on this renderer's frame clock.
		Tweens.setDefaultTicker(frameTimer)
		// The listener is attached on the main thread, where the timer is driven.
		MainThread.controller().post {
			frameTicker.onTick.add(frameTimerListener)
		}
	}

	/**
	 * Executes the renderer specific drawing work of a frame.
	 */
	abstract fun onRenderFrame()

	/**
	 * Returns whether the renderer should continuously request frames.
	 *
	 * This method is queried by [MpPixiRenderer.updateFrame] once per frame to decide whether to dispatch the render event.
	 *
	 * @return `true` if this renderer should continuously request frames; `false` otherwise.
	*/
	abstract fun isContinuous(): Boolean

	/** True while [updateFrame] updates and draws the stage. */
	var isRendering = false
		private set

	private val isGlThread: Boolean
		/**
		 * Indicates whether the calling thread is the thread of this renderer's thread controller.
		 *
		 */
		get() = threadController == MainThread.currentController()

	/**
	 * Whether the renderer has a usable GL context.
	 *
	 */
	val isRenderReady: Boolean
		get() = if (AppBuildInfo.isContextCheckEnabled()) {
			// With the check enabled, a missing context check counts as not ready.
			contextCheck?.isNoContext == false
		} else {
			true
		}

	/**
	 * Returns the current width of the viewport in pixels.
	 *
	 * This value is updated by [MpPixiRenderer.setViewport] and reflects the most recent supplied viewport width.
	 *
	 * @return The current viewport width in pixels.
	 */
	fun getViewWidth(): Int {
		return viewWidth
	}

	/**
	 * Triggers texture invalidation so textures can be re-uploaded to the renderer.
	 *
	 * This method forwards the request to [MpPixiRenderer.textureManager], which marks the registered textures as not uploaded and starts reloading them.
	 */
	fun invalidateTextures() {
		textureManager.invalidateTextures()
	}

	/**
	 * Returns whether this renderer has been disposed.
	 *
	 * This flag is set during [MpPixiRenderer.dispose4].
	 *
	 * @return `true` if this renderer has been disposed, `false` otherwise.
	 */
	fun isDisposed(): Boolean {
		return disposed
	}

	/**
	 * Returns whether textures were invalidated and need to be recreated.
	 *
	 * This flag is set by calls to [MpPixiRenderer.invalidate] and cleared by [MpPixiRenderer.clearInvalidated].
	 *
	 * @return `true` if textures are flagged as invalid and should be recreated, `false` otherwise.
	 */
	fun isInvalidated(): Boolean {
		return invalidated
	}

	/**
	 * Returns the render counter.
	 *
	 * The counter is reset by [MpPixiRenderer.resetRenderState].
	 *
	 * @return The current render count.
	 */
	fun getRenderCount(): Int {
		return renderCount
	}

	/**
	 * Sets the render counter.
	 *
	 * @param count The new render count.
	 */
	fun setRenderCount(count: Int) {
		renderCount = count
	}

	/**
	 * Returns the number of quads that were rendered in the previous frame.
	 *
	 * This value is read from the internal [GlBatchRenderer].
	 *
	 * @return Number of quads in the previous frame.
	 */
	val renderBatchSize: Int
		get() = renderBatch.quadsPrevFrame

	/**
	 * Returns the number of draw calls of the previous frame.
	 *
	 * This value is read from the internal [GlBatchRenderer].
	 *
	 * @return The number of draw calls.
	 */
	val batchCount: Int
		get() = renderBatch.drawCallsPrevFrame

	/**
	 * Sets the EGL context holder associated with this renderer.
	 *
	 * Passing `null` removes the current context reference.
	 *
	 * @param contextCheck The EGL context holder to assign, or `null` to clear the association.
	 */
	fun setContextCheck(contextCheck: EglContextCheck?) {
		this.contextCheck = contextCheck
	}

	/**
	 * Sets the optional clock instance.
	 *
	 * If `null` is provided, the existing clock is cleared.
	 *
	 * @param clock The clock to use, or `null` to clear.
	 */
	fun setClock(clock: MathUtils?) {
		frameClock = clock
	}

	/**
	 * Returns the current viewport height in pixels.
	 *
	 * The value reflects the most recent call to [MpPixiRenderer.setViewport].
	 *
	 * @return The current viewport height in pixels.
	 */
	fun getViewHeight(): Int {
		return viewHeight
	}

	/**
	 * Returns the event dispatcher that fires after each frame while [isContinuous] returns `true`.
	 *
	 * @return The `EventDispatcher2` that is dispatched with a render event.
	 */
	fun getRenderEvent(): EventDispatcher2 {
		return renderEvent
	}

	/**
	 * Returns the value kept by the texture manager, converted from bytes to megabytes.
	 *
	 * @return The total texture memory in megabytes.
	 */
	fun getMemoryUsageMb(): Double {
		// Integer division by 1024 truncates first; e.g. 3,500,000 becomes 3417, then 3417 /
		// 1024.0 is about 3.34.
		return textureManager.getReloadIndex() / 1024 / 1024.0
	}

	// region ===== Frame management =====

	/**
	 * Updates the internal viewport size used for rendering and notifies listeners.
	 *
	 * This will update the renderer's viewport dimensions and the projection matrix,
	 * update the stage size, set the GL viewport, and dispatch the frame event.
	 *
	 * @param width The viewport width in device pixels.
	 * @param height The viewport height in device pixels.
	 */
	fun setViewport(width: Int, height: Int) {
		// Unchanged sizes return early, so frameEvent fires only on a real change.
		if (viewWidth == width && viewHeight == height) return
		viewWidth = width
		viewHeight = height

		// Update projection matrix (pixel coordinates -> NDC, Y flipped for GL)
		val matrix = projectionMatrix
		// Maps pixel x in [0, width] to [-1, 1] and flips y; e.g. width 800 gives scale 0.0025 and
		// offset -1.
		matrix[0] = 2f / width
		matrix[5] = -2f / height
		matrix[12] = -1f
		matrix[13] = 1f

		// Forward viewport size to the stage.
		stage.setSize(width, height)
		GLES20.glViewport(0, 0, width, height)
		frameEvent.dispatch()
	}

	// region ===== Platform hooks =====

	/**
	 * Marks renderer resources as invalidated.
	 */
	fun invalidate() {
		invalidated = true
	}

	/**
	 * Runs work on the GL thread.
	 *
	 * If called on the GL thread while the renderer is ready, the work runs immediately.
	 * Otherwise it is added to the before-frame queue.
	 *
	 * @param lambda Work to run.
	 */
	fun runOnGlThread(lambda: () -> Unit) {
		// Runs at once only on the renderer's thread with a ready context; otherwise it is
		// deferred until the next frame.
		if (isGlThread && isRenderReady) {
			lambda()
		}
		else {
			// The add itself is posted to the controller so the queue is only touched on the
			// renderer's thread.
			threadController.post {
				beforeFrameTasks.add(lambda)
			}
		}
	}

	/**
	 * Resets renderer state to match a fresh GL context.
	 */
	protected fun resetRenderState() {
		GlCapabilities.initialize()
		renderCount = 0
	}

	fun checkGlThread(from: String) {
		if (!isGlThread) {
			// The message is prefixed with the caller name to locate the bad call.
			throw RuntimeException("$from Wrong GL thread")
		}
	}
	// endregion

	/**
	 * Disposes renderer resources and unregisters listeners.
	 *
	 * This base implementation clears queued work, marks the renderer as disposed,
	 * removes the pause timer listener, and releases shader resources. Subclasses
	 * may override it to release their own resources.
	 */
	open fun dispose4() {
		// Queued work is dropped, not run, on dispose.
		beforeFrameTasks.clear()
		afterFrameTasks.clear()
		frameTimer.dispose()
		disposed = true
		frameTicker.onTick.remove(frameTimerListener)

		shaderManager.clear()
	}

	/**
	 * Switches the paused state and keeps track of the total time spent paused.
	 *
	 * @param value `true` when pausing, `false` when resuming.
	 */
	fun pauseChange(value: Boolean) {
		MainThread.controller().checkThread()
		Log2.info("MpPixiRenderer.pauseChange($value)")
		if (value) {
			// Pausing only records the start time; the total is updated on resume.
			pauseStartTime = MainThread.currentTimeMillis()
		}
		else {
			paused = false
			frameTicker.stop()
			// A zero start means no pause was recorded, so no time is added.
			if (pauseStartTime != 0L) {
				totalPauseTime += MainThread.currentTimeMillis() - pauseStartTime
				pauseStartTime = 0L
			}
			Log2.info("totalPauseTime=$totalPauseTime")
			val pauseTime = totalPauseTime
			// The total can turn negative if the clock moves backwards; it is only logged.
			if (pauseTime < 0L) {
				Log2.warning("negative totalPauseTime=$pauseTime")
			}
		}
		isPaused = value
	}

	fun requestFrame() {
	}

	/**
	 * Adds a display object to the render batch if it is visible and flushes the batch.
	 *
	 * @param dob The display object to render.
	 */
	fun renderObject(dob: DisplayObject) {
		if (dob.isWorldVisible) {
			renderBatch.drawNode(dob)
		}
		// The batch is flushed even when the object is hidden.
		renderBatch.flush()
	}

	/**
	 * Runs queued tasks, updates frame timing and the stage, and dispatches the frame events.
	 *
	 * When an update was requested, this method clears the request and dispatches
	 * [afterFrameEvent] without advancing the frame.
	 */
	fun updateFrame() {
		// Without a live controller and an EGL context there is nothing to draw into, so the frame is
		// skipped.
		if (threadController.isDisposed() || contextCheck == null) return

		// While paused and not already ticking, the timer is started so an update is still
		// requested every 2000 ms.
		if (isPaused && !paused && !frameTicker.isRunning()) {
			frameTicker.reset()
			frameTicker.start()
		}

		// A requested update only clears the flag and dispatches afterFrameEvent; timing, tasks
		// and stage are not advanced this call.
		if (paused) {
			paused = false

			afterFrameEvent.dispatch()

			return
		}

		// Paused time is subtracted so frame time does not jump after a resume; e.g. 10000 ms now
		// with 3000 ms paused gives 7000.
		val now = MainThread.currentTimeMillis() - totalPauseTime

		var dt = 0L

		// The first frame only seeds the clock and runs with dt 0, so no huge delta is fed to the
		// stage.
		if (lastFrameTime == 0L) {
			lastFrameTime = now
			frameTimer.time = now
		}
		else {
			// Clamped at zero so a clock step backwards never yields a negative delta.
			dt = max(now - lastFrameTime, 0L)
			lastFrameTime = now

			fpsAccumulator += dt.toInt()
			// Once at least 1000 ms have accumulated, the frames counted so far become fps; any
			// extra milliseconds above 1000 are dropped, not carried over.
			if (fpsAccumulator >= 1000) {
				fps = framesThisSecond
				framesThisSecond = 0

				fpsAccumulator = 0
			}

			framesThisSecond++

			frameTimer.time = now
		}

		// Only tasks present at the start run; tasks added while running stay queued for the next
		// frame, and only the processed prefix is removed.
		val size = beforeFrameTasks.size
		if (size != 0) {
			for (index in 0..<size) {
				val task = beforeFrameTasks[index]
				task()
			}

			beforeFrameTasks.subList(0, size).clear()
		}

		val currentStage = checkNotNull(stage)
		textureManager.onDispose()
		isRendering = true
		try {
			currentStage.frameUpdate(dt)

			renderBatch.renderFrame()
		} finally {
			isRendering = false
		}

		// Same snapshot rule as the before-frame queue: tasks posted during this loop run after
		// the following frame.
		val afterSize = afterFrameTasks.size
		if (afterSize != 0) {
			for (index in 0..<afterSize) {
				val task = afterFrameTasks[index]
				task()
			}

			afterFrameTasks.subList(0, afterSize).clear()
		}

		postRenderEvent.dispatch()

		if (isContinuous()) {
			renderEvent.dispatch()
		}

		frameTimer.tick(dt)

		if (isPaused != pauseSignalled) {
			pauseSignalled = isPaused
			if (isPaused) onRenderPaused.dispatch()
		}

		threadController.flush()
	}

	/**
	 * Enqueues a runnable to be executed after the next frame update.
	 *
	 * @param runnable The runnable to execute.
	 */
	fun postRunnable(runnable: Runnable) {
		postAfterFrame {
			runnable.run()
		}
	}

	/** Runs the action after the next frame has been drawn, as [postRunnable] does. */
	fun postAfterRender(action: app.core.Action) {
		postAfterFrame { action.run() }
	}

	/**
	 * Schedules work to run after the next frame update.
	 *
	 * The work is queued through the thread controller and executed by [updateFrame] after the stage has been updated.
	 *
	 * @param lambda The work to execute after the next frame update.
	 */
	fun postAfterFrame(lambda: () -> Unit) {
		threadController.post {
			afterFrameTasks.add(lambda)
		}
	}

	/**
	 * Schedules work to run before the next frame update.
	 *
	 * @param lambda The work to run before the next frame is updated.
	 */
	fun postBeforeFrame(lambda: () -> Unit) {
		threadController.post {
			beforeFrameTasks.add(lambda)
		}
	}

	/**
	 * Clears the "invalidated" flag.
	 */
	fun clearInvalidated() {
		invalidated = false
	}

	/**
	 * Requests an update.
	 *
	 * When `true`, the next [updateFrame] call only clears the request and dispatches [afterFrameEvent].
	 *
	 * @param requested `true` to request an update, `false` to cancel the request.
	 */
	fun setUpdateRequested(requested: Boolean) {
		paused = requested
	}

	fun setTargetFps(value: Int) {
		if (targetFps == value) return
		targetFps = value
		// A value of 0 makes the float division infinite, which converts to Long.MAX_VALUE.
		frameIntervalMs = (1000f / value).toLong()
	}
}
