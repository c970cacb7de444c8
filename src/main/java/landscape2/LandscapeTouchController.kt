/*
 * Turns stage input into landscape navigation: pointer events from the stage's onMotion drive
 * horizontal time scrubbing, double taps and idle detection, while scroll and scale events from
 * preGlEvent and postGlEvent pan and zoom the scene. start must run before any input, since it
 * creates the lateinit inertia scroller and detouch timer and subscribes the listeners; stop
 * unsubscribes them and sets disposed so late events are dropped. Pan and pinch flags combine into
 * transformActive, which arms a ten-second timer that clears zoomActive. Other code hears about
 * drags, inertia, transforms, idleness and go-live requests through the public dispatchers.
 */
package landscape2

import app.flags.AppBuildInfo
import app.time.TimeUtils
import app.time.Timer
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.telemetry.CrashReporting
import gl.particles.Vector2
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.ui.InertiaScroller
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.options.GeneralOptions

class LandscapeTouchController(private val nest: LandscapeView2) {
	@JvmField
	val dragStartEvent = EventDispatcher()
	@JvmField
	val stopEvent = EventDispatcher()
	@JvmField
	val dragEvent = EventDispatcher()
	@JvmField
	val inertiaEvent = EventDispatcher()
	@JvmField
	val inertiaEndEvent = EventDispatcher()
	@JvmField
	val transformEvent = EventDispatcher()
	@JvmField
	val idleEvent = EventDispatcher()
	@JvmField
	val goLiveEvent = EventDispatcher()
	@JvmField
	val scrollEvent = EventDispatcher()
	private var touchActive = false
	private var dragging = false
	private var inertiaActive = false
	private var zoomActive = false
	private var panActive = false
	private var pinchActive = false
	private var locked = false
	private var ignoreTouch = false
	/**
	 * Anchor of the current drag; while dragging its x is advanced to each new pointer x, so
	 * deltas measured from it are per move, not since the touch began.
	 */
	private var touchStart: Vector2? = null
	/**
	 * Previous pointer position, used for incremental panning when the landscape is locked or
	 * zoomed.
	 */
	private var lastTouchPoint: Vector2? = null
	private var scrollTimer: Timer? = null
	private var disposed = false
	private var activePointerId = 0
	private var hitObject: DisplayObject? = null
	private var singleFingerDrag = false
	private var stopPending = false

	// A touch that starts while this timer runs counts as a double tap
	private lateinit var detouchTimer: Timer
	/**
	 * Set when a touch begins while detouchTimer is still running from the last one; moves are
	 * ignored and the release triggers goLive.
	 */
	private var detouchPending = false
	/**
	 * Makes the next detouch timer tick do nothing, so a touch that interrupts a drag or inertia
	 * does not report idle.
	 */
	private var detouchReady = false
	private var transformActive = false
	/**
	 * Scene transform captured when zoomActive turns on; stopInertia animates back to it.
	 */
	private var savedTransform: LandscapeTransform? = null
	private lateinit var inertiaScrollHelper: InertiaScroller

	private var initialized = true

	private val motionListener = object : ObjectEventListener<Any> {
		override fun onEvent(o: Any) {
			onPointerEvent(o as PixiEvent)
		}
	}

	private val stateListener = object : ObjectEventListener<Any> {
		override fun onEvent(o: Any) {
			// The inertia scroller's velocity keeps shifting time after a fling, through the same
			// path as a finger drag.
			val value = o as InertiaScroller.InertiaEvent
			scrollTime(value.velocity)
		}
	}

	private val scrollListener = object : ObjectEventListener<Any> {
		override fun onEvent(o: Any) {
			onMotionEvent(o as ScrollEvent)
		}
	}

	private val zoomListener = object : ObjectEventListener<Any> {
		override fun onEvent(o: Any) {
			onZoomEvent(o as ScaleChangeEvent)
		}
	}

	private val detouchTimerListener = object : ObjectEventListener<Any> {
		override fun onEvent(o: Any) {
			onDetouchTimer()
		}
	}

	private val timerListener = object : ObjectEventListener<Any> {
		override fun onEvent(o: Any) {
			setZoomActive(false)
		}
	}

	/**
	 * Fires once the double-tap window ends; reports idle only if no finger is down, unless
	 * detouchReady swallows this tick.
	 */
	private fun onDetouchTimer() {
		if (this.detouchReady) {
			this.detouchReady = false
			return
		}
		if (!this.touchActive) {
			this.notifyIdle()
		}
	}

	private fun onMotionEvent(event: ScrollEvent) {
		if (!nest.isNavigationEnabled()) return
		// Events whose target lies on another stage, or has no stage, are ignored.
		if ((event.sourceEvent.target as? DisplayObject)?.stage != this.getView()) {
			return
		}
		if (this.disposed) {
			return
		}

		if (event.action == 2) {
			this.setPanActive(false)
			return
		}
		// Panning starts when buttonState exceeds 1, or the view is locked or zoomed; once started
		// it continues until an action 2 event ends it.
		if ((event.pointersMotion.buttonState > 1 || this.isLocked() || this.isZoomActive()) && !panActive) {
			this.setPanActive(true)
		}
		if (!panActive) {
			return
		}
		// A touch drag or inertia in progress takes priority; otherwise any pending touch anchor
		// is cleared so the pan and a drag do not both move the scene.
		if (!this.isInertiaActive() && !this.dragging) {
			if (this.getTouchStart() != null) {
				this.clearDragState()
			}

			// Deltas are negated before panning the scene.
			moveLandscape(-event.dx, -event.dy)
		}
	}

	private fun onZoomEvent(event: ScaleChangeEvent) {
		if (!nest.isNavigationEnabled()) return
		if (this.disposed) {
			return
		}
		if ((event.sourceEvent.target as? DisplayObject)?.stage != this.getView()) {
			return
		}
		val action = event.action
		if (action == 1) {
			this.setPinchActive(true)
		} else if (action == 2) {
			this.setPinchActive(false)
		}
		if (!this.isInertiaActive() && !this.dragging) {
			if (this.getTouchStart() != null) {
				this.clearDragState()
			}
			// Each event's factor is limited before being multiplied into the current scale, e.g.
			// 1.3 becomes 1.1, so one event changes the zoom by at most 10 percent.
			val scale = clampScale(event.scale)
			// Zooms around the event's x and the stage's vertical pivot, not the event's y.
			val y = this.getView().pivotY
			zoomLandscape(scale, event.x, y)
		}
	}

	fun isTouchDragging(): Boolean {
		return dragging || inertiaActive
	}

	private fun onDispose() {
	}

	private fun markPendingStop() {
		if (this.disposed) {
			return
		}
		this.stopPending = true
	}

	/**
	 * Clears touch and drag state, firing stop and inertia-end events through clearDragState when
	 * a touch anchor exists; the inertia scroller is cancelled only if the touch was not ignored.
	 */
	private fun resetTouchState() {
		if ((this.touchStart != null)) {
			this.clearDragState()
		}
		this.touchStart = null
		this.touchActive = false
		this.inertiaActive = false
		this.dragging = false
		if ((this.ignoreTouch)) {
			return
		}
		inertiaScrollHelper.onCancel()
	}

	private fun onPointerDown(event: PixiEvent) {
		touchActive = true
		this.ignoreTouch = false
		// This handler runs only for action 0, so pointer index 0 is read.
		val i = event.action
		val x0 = event.getPointerX(i)
		val y0 = event.getPointerY(i)
		this.activePointerId = event.getPointerType(0)
		// lastTouchPoint keeps this vector while touchStart is replaced below, so later edits of
		// touchStart.values do not move lastTouchPoint.
		lastTouchPoint = Vector2(x0, y0).also { this.touchStart = it }
		inertiaScrollHelper.stop()
		// A second touch within the detouch window counts as a double tap; a touch that lands
		// during a drag or inertia instead arms detouchReady.
		if ((!this.detouchPending && !this.dragging && !this.inertiaActive)) {
			this.detouchPending = this.detouchTimer.isRunning
		} else {
			detouchReady = true
			this.detouchPending = false
		}
		inertiaScrollHelper.onDown(event)
		if ((this.detouchPending)) {
			this.cancelInertia()
		}
		// The window restarts on every touch, so idle is reported only after the double-tap
		// timeout passes with no new touch.
		this.detouchTimer.reset()
		detouchTimer.start()
		val hitObject = this.getView().inputManager.hitTest(x0, y0).also { this.hitObject = it }

		if (hitObject != null) {
			// A touch landing on an object outside this landscape view is ignored until the next
			// pointer down.
			if (!DisplayUtil.isDescendantOf(nest, hitObject)) {
				this.touchStart = null
				this.ignoreTouch = true

				return
			}
		}
		touchStart = Vector2(x0, y0)
	}

	private fun onPointerMove(event: PixiEvent) {
		if (ignoreTouch) {
			return
		}
		if (detouchPending) {
			return
		}
		// Looks up where the tracked pointer sits in this event; -1 means it is absent and the
		// move is skipped.
		val index = event.getPointerId2(this.activePointerId)
		if (index == -1) {
			return
		}

		// An index not below buttonState is reported to crash reporting and the move is dropped.
		if ((index >= event.buttonState)) {
			CrashReporting.setIntKey("index", index)
			CrashReporting.setIntKey("buttonState", event.buttonState)
			CrashReporting.setIntKey("activePointerId", this.activePointerId)
			CrashReporting.recordException(IllegalStateException("unexpected pointer index"))
			return
		}
		val x0: Float
		val y0: Float
		try {
			x0 = event.getPointerX(index)
			y0 = event.getPointerY(index)
		} catch (e: Exception) {
			// Release builds drop the move; debug builds rethrow with the index, buttonState and
			// stack trace.
			if (!DebugFlags.DEBUG) {
				return
			}
			throw RuntimeException(("\n    2, unexpected pointer index, index=" + index + ", buttonState=" + event.buttonState + ", e2...\n    " + Log2.getStackTrace(e) + "\n    ").trimIndent())
		}

		// Only moves with buttonState 1 and pointer type 0 at index 0 drive the drag;
		// lastTouchPoint is updated regardless.
		val singleFinger = event.buttonState == 1 && event.getPointerType(0) == 0
		this.singleFingerDrag = singleFinger
		if (singleFinger) {
			this.onDragMove(event, x0, y0)
		}
		this.lastTouchPoint = Vector2(x0, y0)
	}

	private fun onPointerUp(event: PixiEvent) {
		if ((this.ignoreTouch)) {
			return
		}
		inertiaScrollHelper.onRelease()
		// Marking the event cancelled while a pan or pinch is active keeps the release from
		// reading as a plain tap to later handlers.
		if ((this.panActive)) {
			event.isCancelled = true
			this.setPanActive(false)
		}
		touchActive = false
		if (this.pinchActive) {
			event.isCancelled = true
		}
		this.touchStart = null
		val wasDragging = dragging
		if (wasDragging) {
			// A release during a drag hands the gesture to the inertia scroller, whose velocity
			// events continue the time shift.
			inertiaScrollHelper.fling()
			dragging = false
		}
		val wasInertia = inertiaActive
		if (wasInertia) {
			this.inertiaActive = false
		}
		if ((this.detouchPending)) {
			// The second tap of a double tap counts only if released before the detouch timeout.
			if (this.detouchTimer.isRunning) {
				this.detouchTimer.stop()
				this.goLive()
			}

			this.detouchPending = false
		}
		this.touchStart = null
		// Stop and inertia-end events fire after every flag is cleared, so listeners see the
		// settled state.
		if (wasDragging) {
			this.stopEvent.dispatch(null)
		}
		if (wasInertia) {
			this.inertiaActive = false
			this.inertiaEndEvent.dispatch(null)
		}
	}

	private fun onPointerRemoved(event: PixiEvent) {
		if (ignoreTouch) {
			return
		}
		val i = event.pointerCount2
		val touchStart = this.touchStart
		if (touchStart == null) {
			return
		}
		// When the active pointer lifts while others stay down, the anchor moves to the other
		// pointer (index 1 if 0 was removed, else 0) so the drag does not jump.
		if ((activePointerId == event.getPointerType(i) && event.buttonState != 0)) {
			val otherIndex = if ((i == 0)) 1 else 0
			val x0 = event.getPointerX(otherIndex)
			touchStart.values[0] = x0
			val y0 = event.getPointerY(otherIndex)
			touchStart.values[1] = y0
			this.activePointerId = event.getPointerType(otherIndex)
		}
	}

	private fun onPointerNoOp(event: PixiEvent) {
		// no-op
	}

	private fun onPointerEvent(event: PixiEvent) {
		if (!nest.isNavigationEnabled()) return
		if (this.disposed) {
			return
		}
		if (event.consumed) {
			return
		}
		var type: Int
		try {
			type = event.action
		} catch (e: IllegalArgumentException) {
			CrashReporting.setStringKey("e", event.toString())
			CrashReporting.recordException(e)
			// -1 matches no branch below, so the event is dropped after being reported.
			type = -1
		}

		when (type) {
			0 -> {
				this.onPointerDown(event)
			}

			1 -> {
				this.onPointerUp(event)
			}

			2 -> {
				this.onPointerMove(event)
			}

			3 -> {
				this.resetTouchState()
			}

			5 -> {
				this.onPointerNoOp(event)
			}

			6 -> {
				this.onPointerRemoved(event)
			}
		}
	}

	private fun scrollTime(dt: Float) {
		if ((this.ignoreTouch)) {
			return
		}
		// Right-to-left layouts reverse the direction, so the same swipe moves time the other way.
		shiftLocalTime((if ((Strings.isRtl)) (-dt) else dt))
		getView().renderer.threadController.flush()
	}

	private fun onDragMove(event: PixiEvent, x: Float, y: Float) {
		val touchStart = this.touchStart
		var dragStarted = false
		var inertiaStarted = false
		if (touchStart != null) {
			val dx = x - touchStart.values[0]
			val dy = y - touchStart.values[1]
			// While locked or zoomed, an ongoing drag pans the scene by the move since
			// lastTouchPoint instead of scrolling time.
			if ((this.locked || this.zoomActive) && this.isTouchDragging()) {
				setPanActive(true)
				val touchPoint = checkNotNull(this.lastTouchPoint)
				this.moveLandscape(x - touchPoint.values[0], y - touchPoint.values[1])
				return
			}
			// The first move decides the gesture: dragging follows whether the pointer is pressed,
			// inertia whether vertical travel exceeds the touch slop; either stops the detouch
			// timer so no double tap or idle fires.
			if (!locked && !dragging && !inertiaActive) {
				dragging = event.isPressed
				this.inertiaActive = dy > AppBuildInfo.touchSlop
				dragStarted = dragging
				inertiaStarted = inertiaActive
				if (dragStarted || inertiaStarted) {
					detouchTimer.stop()
				}
			}
			if (zoomActive) {
				return
			}
			if (dragging) {
				// E.g. a move from x=100 to x=130 scrolls time by 30, then the anchor becomes 130
				// so the next move is measured from there.
				touchStart.values[0] = x
				this.scrollTime(dx)
				inertiaScrollHelper.onMove(event)
			}
		}
		val inertia = inertiaActive
		if (touchStart == null) {
			return
		}
		// Events are dispatched after all state updates; inertiaEvent fires on every move while
		// inertia is active.
		if (dragStarted) {
			dragStartEvent.dispatch(null)
		}
		if (inertiaStarted) {
			dragEvent.dispatch(null)
		}
		if (inertia) {
			this.inertiaEvent.dispatch(event)
		}
	}

	private fun moveLandscape(dx: Float, dy: Float) {
		// Throws if the view has no landscape; does nothing while the scene's landscape layer has
		// no display object.
		val road = checkNotNull(this.nest.landscape).getScene()
		if (road.landscapeLayer.dob == null) {
			return
		}
		road.panBy(dx, dy)
	}

	private fun setPanActive(value: Boolean) {
		if (this.panActive == value) {
			return
		}
		this.panActive = value
		this.updateScrollState()
	}

	private fun setPinchActive(value: Boolean) {
		if (this.pinchActive == value) {
			return
		}
		this.pinchActive = value
		this.updateScrollState()
	}

	private fun updateScrollState() {
		setTransformActive(panActive || pinchActive)
	}

	private fun clampScale(scale: Float): Float {
		if ((scale < 0.9f)) {
			return 0.9f
		}
		if ((scale > 1.1f)) {
			return 1.1f
		}
		return scale
	}

	private fun zoomLandscape(scale: Float, x: Float, y: Float) {
		val road = checkNotNull(this.nest.landscape).getScene()
		if (road.landscapeLayer.dob == null) {
			return
		}
		road.zoomAt(road.getCurrentScale() * scale, x, y)
	}

	/**
	 * stopEvent is dispatched even when neither a drag nor inertia was active.
	 */
	private fun clearDragState() {
		touchStart = null
		touchActive = false
		this.stopEvent.dispatch(null)
		if (inertiaActive) {
			inertiaActive = false
			inertiaEndEvent.dispatch(null)
		}

		if (dragging) {
			dragging = false
			stopEvent.dispatch(null)
		}
	}

	private fun goLive() {
		if ((this.ignoreTouch)) {
			return
		}
		val event = Event()
		this.goLiveEvent.dispatch(event)
		// A listener that consumes the event stops the moment controller from going live.
		if (event.consumed) {
			return
		}
		val momentController = this.nest.context.momentModel.momentController
		momentController.goLive()
	}

	private fun shiftLocalTime(dt: Float) {
		val momentController = nest.context.momentModel.momentController
		val moment = momentController.moment

		// A full screen width of drag shifts time by five hours; e.g. dt of half the width gives
		// 9,000,000 ms, 2.5 hours.
		val shift = (dt / AppBuildInfo.screenWidth * (3600000L * 5.0f).toLong()).toLong()
		val localTime = moment.localTime + shift
		// When the new time is over two hours ahead of now in the moment's zone, the swipe-use
		// timestamp is updated on the main thread, at most once per day.
		if (localTime - TimeUtils.getLocalTimeNow(moment.timeZone) > 7200000L) {
			Clock.getMainThread().post {
				val now = TimeUtils.getCurrentTimeMs()
				val options = GeneralOptions
				if (now - options.screenSwipeLastUseTimestamp > 86400000L) {
					options.screenSwipeLastUseTimestamp = now
				}
			}
		}
		momentController.setInstantLocalTimeMs(localTime)
	}

	private fun notifyIdle() {
		this.idleEvent.dispatch(Event())
	}

	/**
	 * Ends the zoom state at once rather than waiting for the ten-second timer.
	 */
	fun finishZoom() {
		val t = this.scrollTimer
		t?.stop()
		this.setZoomActive(false)
	}

	fun getTouchStart(): Vector2? = this.touchStart

	fun getView(): PixiStage {
		return nest.context.renderer.stage
	}

	fun isTransformActive(): Boolean = this.transformActive

	fun isLocked(): Boolean = this.locked

	fun isZoomActive(): Boolean = this.zoomActive

	fun isInertiaActive(): Boolean = this.inertiaActive

	/**
	 * Every change of the flag restarts a one-shot ten-second timer and turns zoomActive on; the
	 * timer tick turns it off again.
	 */
	fun setTransformActive(value: Boolean) {
		if (transformActive == value) {
			return
		}
		this.transformActive = value
		var t = this.scrollTimer
		if (t == null) {
			t = Timer(10000L, 1)
			t.onTick.add(timerListener)
			this.scrollTimer = t
		}
		t.reset()
		t.start()
		setZoomActive(true)
		if (!value) {
			// When the transform ends, an info update is sent if the info type is "manifest" or
			// the view needs saving.
			if (nest.getInfoType() == "manifest" || nest.isSaveRequired()) {
				nest.dispatchInfoUpdate()
			}
			if (!initialized) {
				finishZoom()
			}
		}
		transformEvent.dispatch(null)
	}

	fun setLocked(value: Boolean) {
		this.locked = value
	}

	fun setZoomActive(value: Boolean) {
		if (this.zoomActive == value) {
			return
		}
		this.zoomActive = value
		// Throws if the view has no landscape when the zoom state turns on.
		this.savedTransform = if (value) nest.landscape!!.getScene().getCurrentTransform().copy() else null
		scrollEvent.dispatch(null)
	}

	fun start() {
		this.inertiaScrollHelper = InertiaScroller()
		this.inertiaScrollHelper.event.add(stateListener)
		this.detouchTimer = Timer(AppBuildInfo.doubleTapTimeout, 1)
		this.detouchTimer.onTick.add(detouchTimerListener)
		getView().onMotion.add(motionListener)
		getView().preGlEvent.add(scrollListener)
		getView().postGlEvent.add(zoomListener)
		// The stop flag is set after the current main-thread work, not during start.
		Clock.getMainThread().post { this@LandscapeTouchController.markPendingStop() }
	}

	fun cancelInertia() {
		inertiaScrollHelper.stop()
	}

	fun stopInertia() {
		val t = this.scrollTimer
		t?.stop()
		// Animates the scene back to the transform saved when zoomActive turned on, then clears
		// that state.
		nest.landscape!!.getScene().animateTransform(this.savedTransform) {}
		this.setZoomActive(false)
	}

	fun stop() {
		// Set first so any handler still reached returns at once; stop requires start to have run,
		// as it uses the lateinit fields.
		this.disposed = true
		inertiaScrollHelper.event.remove(stateListener)
		this.inertiaScrollHelper.stop()
		this.getView().preGlEvent.remove(this.scrollListener)
		getView().postGlEvent.remove(zoomListener)
		getView().onMotion.remove(this.motionListener)
		this.detouchTimer.stop()
		val t = this.scrollTimer
		if (t != null) {
			t.onTick.remove(this.timerListener)
			if ((t.isRunning)) {
				t.stop()
			}

			scrollTimer = null
		}

		Clock.getMainThread().post { onDispose() }
	}

	companion object
}
