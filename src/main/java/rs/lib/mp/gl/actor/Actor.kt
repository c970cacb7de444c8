/*
 * Wraps one display object in a container and gives it a world position (x, y, z). An optional
 * projector turns that position into screen x and y, and z also drives scale and, when enabled,
 * drawing order among siblings. Motion tweens run through one current script and at most one
 * queued next script, which are swapped when a script finishes or at a control point. While
 * playing, a ticker drives tick. Pointer events update press and drag state and raise tap. Physics
 * bodies built from the content shape write their transforms back into the world position on each
 * frame.
 */
package rs.lib.mp.gl.actor

import app.core.FlagSimulator
import app.core.Log2
import gl.particles.ActorTransform
import gl.particles.Projection2
import gl.particles.Vector2
import app.script.MotionTween
import app.time.Ticker
import app.flags.AppBuildInfo
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RectangleOutline
import rs.lib.mp.pixi.RenderBatch
import rs.lib.mp.pixi.StrokeBatch

/**
 * Null content is rejected with a RuntimeException. The content is added as a child in doAdded and
 * removed in doRemoved.
 */
open class Actor(content: DisplayObject?) : DisplayObjectContainer() {
	@JvmField
	var content: DisplayObject

	init {
		if (content == null) throw RuntimeException("dob is null")
		this.content = content
	}

	var dragStartPoint: Vector2? = null
		/**
		 * Only doMotion sets this: to the down point on press and to null on release.
		 * onPressChange fires only when the value really changes.
		 */
		private set(value) {
			if (field == value) return
			field = value
			onPressChange.dispatch()
		}
	var targetVx = 0f
	var isIdle = false
	var ax = 0f

	/**
	 * These hold the requested scale. updateScale writes the base scale as this value times the
	 * projector scale, with a sign for mirroring.
	 */
	private var _scaleX = 1f
	private var _scaleY = 1f

	/**
	 * Direction where the actor faces to.
	 */
	open var direction: Int = 2
		set(value) {
			if (field == value) return
			field = value
			updateScale()
		}

	/**
	 * updateScale mirrors when this differs from direction and direction is 1 or 2. For example,
	 * direction 1 with mcDirection 2 flips, while direction 3 with mcDirection 2 does not.
	 */
	var mcDirection = 2
		set(value) {
			if (field == value) return
			field = value
			updateScale()
		}

	var height: Float = 0f
	var width: Float = 0f

	var projector: Projection2? = null
	/**
	 * Throws ClassCastException when content is not a DisplayObjectContainer.
	 */
	val container get () = content as DisplayObjectContainer

	/**
	 * Makes a container disposed when it leaves the stage
	 */
	@JvmField
	var autodispose = false

	@JvmField
	var vx = 0f
	@JvmField
	var vy = 0f
	@JvmField
	var vz = 0f

	@JvmField
	var toHoldOnPress = false

	@JvmField
	var toDisposeOnExit = true

	var script: MotionTween? = null
		set(value) {
			// Moves the finish listener from the old script to the new one, then applies isPlay to
			// the new script through setEnabled.
			if (field == value) return
			field?.apply {
				finishDispatcher.removeListener(onScriptFinish)
			}
			field = value
			value?.apply {
				finishDispatcher.addListener(onScriptFinish)
			}
			updateScriptPlay()
		}

	/**
	 * Held until the current script finishes without being cancelled, or until processNextScript
	 * runs at a control point.
	 */
	private var nextScript: MotionTween? = null

	var isHitRectVisible = false
		set(value) {
			if (field == value) return
			field = value
			updateHitRectView()
		}

	var hitRectView: RectangleOutline? = null

	open var isPlaySimulation = false

	val soundPan: Float
		get() {
			// Maps the global x of the actor's origin across the stage width to the range -1..1.
			// On a stage 800 wide, x 0 gives -1, x 400 gives 0 and x 800 gives 1. Throws when the
			// actor is not on a stage.
			var p = Vector2()
			localToGlobal(p, p)
			return 2f * (p.values[0] / requireStage().width) - 1f
		}

	var ticker: Ticker? = null
		set(value) {
			// The old ticker always loses the listener. The new one gets it only while isPlay is
			// true, and the isPlay setter adds or removes it later.
			if (field == value) return
			(field)?.onTick?.apply {
				removeListener(onTickerTick)
			}
			field = value
			if (value == null) return
			if (isPlay) {
				value.onTick.addListener(onTickerTick)
			}
		}

	val isDragged: Boolean
		get() {
			return isHorizontalDragged || isVerticalDragged
		}

	var isHorizontalDragged = false
	var isVerticalDragged = false
	var createDragScript: ((Actor) -> Actor2dScript)? = null

	private var locationTransform: ActorBase? = null
	/**
	 * Handles of the bodies built by the add*Shape methods. frameUpdate reads index 0 for quad and
	 * batch content, and for stroke content it reads one body per point, in point order.
	 */
	var physicsBody: MutableList<Long> = ArrayList()
		private set
	private var dragScript: Actor2dScript? = null

	@JvmField
	var onControlPoint = EventDispatcher()
	@JvmField
	val onExit = EventDispatcher()
	@JvmField
	var onDisposed = EventDispatcher()
	@JvmField
	var onPressChange = EventDispatcher2()
	@JvmField
	var onTap = EventDispatcher()
	@JvmField
	var onFlipX = EventDispatcher2()
	var isZOrderUpdateEnabled = false
	val zScale: Float
		get() {
			return projector?.getScaleAt(worldZ) ?: 1f
		}

	fun addBoxShape(radius: Float, density: Float = 0.4f, friction: Float = 1f,
									restitution: Float = 0f, linearDamping: Float = 0f,
									angularDamping: Float = 0f) {
		// Requires QuadShape content and a stage; otherwise checkNotNull throws
		// IllegalStateException. Earlier handles are dropped from the list, so this body becomes
		// the only one.
		val quad = checkNotNull(content as? QuadShape)
		physicsBody.clear()
		val stage = checkNotNull(this.stage)
		val world = FlagSimulator.instance.getPhysics()
		val body = world.createBody(stage.physicsWorld, worldX, worldY, rotation, density, friction, restitution,
				linearDamping, angularDamping)
		world.addBoxShape(body, quad.width, quad.height, radius)
		physicsBody.add(body)
	}

	fun addConvexShape(radius: Float, density: Float = 0.4f, friction: Float = 1f,
									   restitution: Float = 0f, linearDamping: Float = 0f,
									   angularDamping: Float = 0f) {
		val batch = checkNotNull(content as? RenderBatch)
		physicsBody.clear()
		val stage = checkNotNull(this.stage)
		val world = FlagSimulator.instance.getPhysics()
		val body = world.createBody(stage.physicsWorld, worldX, worldY, rotation, density, friction, restitution,
				linearDamping, angularDamping)
		// Interleaves the points as x,y pairs. Points (1,2) and (3,4) give [1,2,3,4]: an even
		// index reads x of point i/2, and an odd index reads y.
		val array = FloatArray(2 * batch.points.size)
		for (i in array.indices) {
			array[i] = if (i % 2 == 0) batch.points[i / 2].values[0] else batch.points[i / 2].values[1]
		}
		world.addConvexShape(body, array, radius)
		physicsBody.add(body)
	}

	/**
	 * indexA and indexB index into each actor's physicsBody list, so an index out of range throws.
	 */
	fun addJointBall(actorB: Actor, indexA: Int, indexB: Int, anchorA: Vector2, anchorB: Vector2): Long {
		return FlagSimulator.instance.getPhysics().createJointBall(
				physicsBody.get(indexA), actorB.physicsBody.get(indexB), anchorA.values[0], anchorA.values[1],
				anchorB.values[0], anchorB.values[1])
	}

	fun addRopeShape(halfSize: Float, radius: Float, fixFirst: Boolean = false) {
		val stroke = checkNotNull(content as? StrokeBatch)
		// At least two points are needed, so that there is at least one joint between bodies.
		check(stroke.points.size > 1)
		physicsBody.clear()
		val stage = checkNotNull(this.stage)
		val world = FlagSimulator.instance.getPhysics()
		var index = 0
		for (point in stroke.points) {
			val body = world.createBody(stage.physicsWorld, point.values[0], point.values[1], 0f, 0.4f, 1f, 0f, 0f, 0f)
			// One box body per point. With fixFirst, the first body gets radius 0 instead of
			// radius.
			world.addBoxShape(body, halfSize, halfSize, if (fixFirst && index == 0) 0f else radius)
			physicsBody.add(body)
			index++
		}
		for (i in 0 until stroke.points.size - 1) {
			// The joint offset is half the segment. For points (0,0) and (10,4) it is (5,2), so
			// anchorA is (5,2) and anchorB is (-5,-2).
			val joint = stroke.points[i + 1].minus(stroke.points[i]).times(.5f)
			world.createJointBall(physicsBody[i], physicsBody[i + 1],
					joint.values[0], joint.values[1], -joint.values[0], -joint.values[1])
		}
	}

	fun addRopeShape(halfSize: Float, radius: Float, anchor: Vector2, restitution: Float,
									 alternate: Boolean = false, fixFirst: Boolean = false): ArrayList<Long> {
		val stroke = checkNotNull(content as? StrokeBatch)
		check(stroke.points.size > 1)
		physicsBody.clear()
		val stage = checkNotNull(this.stage)
		val world = FlagSimulator.instance.getPhysics()
		var index = 0
		for (point in stroke.points) {
			// Unlike the other overload, density here is 0 and restitution comes from the caller.
			val body = world.createBody(stage.physicsWorld, point.values[0], point.values[1], 0f, 0f, 1f, restitution, 0f, 0f)
			world.addBoxShape(body, halfSize, halfSize, if (fixFirst && index == 0) 0f else radius)
			physicsBody.add(body)
			index++
		}
		val list = ArrayList<Long>()
		for (i in 0 until stroke.points.size - 1) {
			if (alternate) {
				// Anchor sign flips on every other joint
				val sign = i % 2 * 2f - 1f
				list.add(world.createJointBall(physicsBody[i], physicsBody[i + 1],
						anchor.values[0] * sign, anchor.values[1] * sign,
						anchor.values[0] * sign, anchor.values[1] * sign))
			} else {
				list.add(world.createJointBall(physicsBody[i], physicsBody[i + 1],
						anchor.values[0], anchor.values[1], -anchor.values[0], -anchor.values[1]))
			}
		}
		// Joint handles in segment order. The bodies themselves are kept in physicsBody.
		return list
	}

	fun applyTorque(torque: Float) {
		val world = FlagSimulator.instance.getPhysics()
		for (body in physicsBody) {
			world.applyTorque(body, torque)
		}
	}

	/**
	 * Writes the display position directly, so worldX and the projection are not updated.
	 */
	fun setDobX(v: Float) {
		super.x = v
	}

	fun setDobY(v: Float) {
		super.y = v
	}

	@JvmOverloads
	fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
		// The default minimum is 30 density-scaled pixels; at density 2 that is 60.
		val mWidth = if (minWidth == -1) (30 * AppBuildInfo.density).toInt() else minWidth
		val mHeight = if (minHeight == -1) (30 * AppBuildInfo.density).toInt() else minHeight
		Vector2().also {
			DisplayUtil.measureScale(content, it)
			// width and height hold the measured size times scale. The hit rect is widened to the
			// minimum in local units, so with scale 2 a minimum of 60 becomes 30. The rect is
			// centred on the origin.
			width = it.values[0] * scale
			height = it.values[1] * scale
			it.values[0] = Math.max(it.values[0], mWidth / scale)
			it.values[1] = Math.max(it.values[1], mHeight / scale)
			hitRect = Rectangle(-it.values[0] / 2f, -it.values[1] / 2f, it.values[0], it.values[1])
		}
	}

	private fun switchScript(newScript: MotionTween) {
		this.script?.apply {
			// Clearing script first removes this actor's finish listener, so cancelling the old
			// script cannot reach onScriptFinish and start the queued script.
			this@Actor.script = null
			cancel()
		}
		script = newScript
		newScript.start()
	}

	fun reflectZ() {
		updateZOrder()
		updateScale()
	}

	val directionSign: Int
		get() {
			// Directions 2 and 3 give 1; any other value gives -1.
			return if (direction == 2 || direction == 3) 1 else -1
		}

	/**
	 * Fires onControlPoint, then may hand over to the queued script.
	 */
	fun controlPoint() {
		processNextScript()
	}

	var worldX = 0f
		set(value) {
			if (field == value) return
			field = value
			// With a projector, screen x is projectX(worldX, worldZ), and the return skips the raw
			// assignment below.
			projector?.also {
				super.x = it.projectX(value, worldZ)
				return
			}
			super.x = value
		}

	var worldY = 0f
		set(value) {
			if (field == value) return
			field = value
			projector?.also {
				super.y = it.projectY(value, worldZ)
				return
			}
			super.y = value
		}
	var worldZ = 0f
		set(value) {
			if (field == value) return
			field = value
			// Projection depends on z, so both screen coordinates are recomputed with the new z
			// before z order and scale are updated.
			projector?.also {
				super.x = it.projectX(worldX, value)
				super.y = it.projectY(worldY, value)
			}
			if (isZOrderUpdateEnabled) updateZOrder()
			updateScale()
		}

	/**
	 * Each setter projects with the worldZ current at that moment. The worldZ setter then
	 * re-projects x and y, so the final screen position uses the new z.
	 */
	fun setWorldPosition(v: ActorTransform) {
		worldX = v.values[0]
		worldY = v.values[1]
		worldZ = v.values[2]
	}

	val worldPosition: ActorTransform
		get() = ActorTransform(worldX, worldY, worldZ)

	fun setWorldPositionXZ(v: Vector2) {
		worldX = v.values[0]
		worldZ = v.values[1]
	}

	val worldPositionXZ: Vector2
		get() = Vector2(worldX, worldZ)

	/**
	 * Sets world position XY and preserves Z
	 */
	fun setWorldPositionXY(v: Vector2) {
		worldX = v.values[0]
		worldY = v.values[1]
	}

	val worldPositionXY: Vector2
		get() = Vector2(worldX, worldY)

	fun setScreenPosition(v: Vector2) {
		setScreenX(v.values[0])
		setScreenY(v.values[1])
	}

	val screenPosition: Vector2
		get() = Vector2(screenX, screenY)

	fun setScreenX(x: Float) {
		// Unprojects at the current worldZ. The worldX setter then projects back to screen x.
		projector?.also {
			worldX = it.unprojectX(x, worldZ)
			return
		}
		worldX = x
	}

	var screenX: Float
		get() = super.x
		/**
		 * JvmName keeps this setter from clashing on the JVM with the setScreenX function, which
		 * has the same signature.
		 */
		@JvmName("assignScreenX") set(value) = setScreenX(value)

	fun setScreenY(y: Float) {
		projector?.also {
			worldY = it.unprojectY(y, worldZ)
			return
		}
		worldY = y
	}

	val screenY: Float
		get() = super.y

	var isFlipX = false
		set(value) {
			// Combined by XOR with the direction flip in updateScale, so when both ask for a flip
			// the actor is not mirrored.
			if (field == value) return
			field = value
			updateScale()
			onFlipX.dispatch()
		}

	fun runScript(s: MotionTween) {
		// isKeepTicking is copied from isPlaySimulation. Passing false makes the script replace
		// the current one at once.
		s.isKeepTicking = isPlaySimulation
		queueScript(s, false)
	}

	fun runNextScript(s: MotionTween) {
		// Deferred while the current script is running and the actor is not idle; otherwise
		// switched at once.
		queueScript(s, true)
	}

	open var isPlay = true
		set(value) {
			if (field == value) return
			field = value

			if (value) {
				ticker?.onTick?.addListener(onTickerTick)
			} else {
				ticker?.onTick?.removeListener(onTickerTick)
			}

			updateScriptPlay()
			// doPlayChange is skipped while the actor is being added to the stage.
			if (!isAddingToStage) doPlayChange(value)
		}

	val isPressed: Boolean
		get() = dragStartPoint != null

	private fun queueScript(script: MotionTween, onControlPoint: Boolean) {
		val newScript = script
		// Does nothing if the script is already current or already queued. Otherwise any queued
		// script is cancelled and dropped before the new script is queued or started.
		if (this.script !== newScript && this.nextScript !== newScript) {
			this.nextScript?.apply {
				cancel()
				this@Actor.nextScript = null
			}
			val oldScript = this.script
			if (onControlPoint && oldScript?.isRunning == true && !isIdle) {
				nextScript = script
				return
			}
			switchScript(script)
		}
	}

	/**
	 * A projector change re-projects only y. The listener is added in doAdded and removed in
	 * doRemoved.
	 */
	private val onYProjectionChange = object : ObjectEventListener<Any?> {
		override fun onEvent(value: Any?) {
			val projector = checkNotNull(projector)
			super@Actor.y = projector.projectY(worldY, worldZ)
		}
	}

	private val onTickerTick: ObjectEventListener<Long> = object : ObjectEventListener<Long> {
		override fun onEvent(value: Long) {
			// Ticks arriving after dispose are ignored. Otherwise the ticker's delta is passed to
			// tick.
			if (isDisposed) return
			val ticker = checkNotNull(ticker)
			tick(ticker.delta)
		}
	}

	private val onScriptFinish = object : ObjectEventListener<MotionTween.FinishEvent> {
		override fun onEvent(value: MotionTween.FinishEvent) {
			val finished = value.script
			// Detaches itself first. A stale script is ignored, and a cancelled finish leaves the
			// queued script waiting.
			finished.finishDispatcher.removeListener(this)
			if (script !== finished) return
			script = null
			if (finished.isCancelled) return
			val next = nextScript
			if (next != null) {
				nextScript = null
				switchScript(next)
			}
		}
	}

	protected open fun doExited() {}
	protected open fun doPlayChange(play: Boolean) {}
	protected open fun doTap(e: PixiEvent) {}

	override fun doAdded() {
		addChild(content);
		updateHitRectView();
		if (isZOrderUpdateEnabled) {
			updateZOrder()
		}
		super.doAdded();
		projector?.apply {
			changed?.addListener(onYProjectionChange)
		}
	}

	protected override fun doAfterHitRectChange() {
		updateHitRectView();
	}

	protected override fun doMotion(e: PixiEvent) {
		// The event is marked stopped here; tap clears that mark again before dispatching.
		e.stopped = true

		if (e.isDown) {
			dragStartPoint = Vector2(e.x, e.y)
			isHorizontalDragged = false
			isVerticalDragged = false
			val dragScript = dragScript
			// A drag script is created only when none is running, and it is cleared when its
			// finish signal fires.
			if (dragScript == null) {
				val createDragScript = createDragScript
				if (createDragScript != null) {
					val script = createDragScript(this)
					script.onFinishSignal.listen { this@Actor.dragScript = null }
					this.dragScript = script
					script.start()
				}
			}
		} else if (e.isMove) {
			// Both drag flags come from the move event's isPressed and isMoved values, as the code
			// reads them.
			isHorizontalDragged = e.isPressed
			isVerticalDragged = e.isMoved
		} else if (e.isUp) {
			dragStartPoint = null
		}
		updateScriptPlay()
		val ss = script
		if (ss is Actor2dScript) {
			ss.handleEvent(e)
		}
		// A release counts as a tap only if no drag flag was set since the press.
		if (e.isUp && !isDragged) {
			tap(e)
		}
	}

	override fun doRemoved() {
		if (content.parent != null) {
			removeChild(content)
		}
		projector?.apply {
			changed?.removeListener(onYProjectionChange)
		}
		super.doRemoved()
	}

	override fun doStageRemoved() {
		super.doStageRemoved()
		// With autodispose, leaving the stage disposes the actor once.
		if (autodispose && !isDisposed) dispose()
	}

	open fun tick(quantCount: Long) {
		script?.apply {
			tick(quantCount)
		}
	}

	override var scale: Float
		get() = _scaleX
		set(scale) {
			_scaleY = scale
			_scaleX = scale
			updateScale()
		}

	override var scaleX: Float
		get() = super.scaleX
		set(scale) {
			_scaleX = scale
			updateScale()
		}

	override var scaleY: Float
		get() = super.scaleY
		set(scale) {
			_scaleY = scale
			updateScale()
		}

	private fun processNextScript() {
		onControlPoint.dispatch(null)
		val nextScript = nextScript ?: return
		val oldScript = this.script
		if (oldScript != null) {
			// If the current script is no longer running, the queued script keeps waiting.
			if (!oldScript.isRunning) return
			oldScript.cancel()
			// Cancelling fires onScriptFinish, which sets script to null. A non-null value means a
			// listener has already switched scripts, so the queued script is left alone.
			if (this.script != null) return // script stopped ticking. some one else switched it. 
		}
		this.nextScript = null
		switchScript(nextScript)
	}

	private fun updateHitRectView() {
		val hitRect = hitRect
		val isHRVisisble = isHitRectVisible && hitRect != null;
		var view = hitRectView
		// The view is created lazily once a hit rect exists and visibility is on.
		if (isHRVisisble != (view != null)) {
			if (isHRVisisble) {
				if (view == null) {
					view = RectangleOutline()
					view.color = 0xff9600
					view.alpha = .5f
					hitRectView = view
				}
			} else {
				view = null
				hitRectView = null
			}
		}
		if (view != null) {
			// The view is attached only while it should be visible and the content is attached,
			// and its geometry is copied from hitRect.
			val isParentVisible = isHRVisisble && content.parent != null
			val isAdded = view.parent != null
			if (isAdded != isParentVisible) {
				if (isParentVisible) addChild(view) else removeChild(view)
			}
			if (view.parent != null && hitRect != null) {
				view.x = hitRect.x
				view.y = hitRect.y
				view.width = hitRect.width
				view.height = hitRect.height
			}
		}
	}

	private fun updateScale() {
		val isFlip = direction != mcDirection && (direction == 1 || direction == 2)
		val scale = projector?.getScaleAt(worldZ) ?: 1f
		val isMirrored = isFlipX != isFlip
		// For example, _scaleX 1 with projector scale 0.5 while mirrored gives scaleX -0.5 and
		// scaleY 0.5.
		super.scaleX = _scaleX * scale * if (isMirrored) -1 else 1
		super.scaleY = _scaleY * scale
	}

	private fun updateScriptPlay() {
		val play = isPlay
		script?.apply {
			setEnabled(play)
		}
	}

	fun updateZOrder() {
		val parent = parent ?: return
		// Moves this actor among its visible siblings so that a higher z comes earlier. Siblings
		// that are not actors and have a NaN pseudoZ are skipped.
		val indexOf = parent.children.indexOf(this);if (indexOf == -1) Log2.logSevere("child is not inside parent")
		var lowerIndex = indexOf
		var newIndex = indexOf
		while (lowerIndex != 0) {
			lowerIndex--
			val child = parent.getChildAt(lowerIndex)
			if (!child.isVisible) continue
			val z = if (child is Actor) child.worldZ else if (!java.lang.Float.isNaN(child.pseudoZ)) child.pseudoZ else continue
			// Moves down while this z is greater. For siblings z [5, 3, this=4], index 1 (z 3) is
			// passed and index 0 (z 5) stops the walk, so the actor moves to index 1, giving [5,
			// 4, 3].
			if (!(worldZ > z)) break
			newIndex = lowerIndex
		}
		val length = parent.children.size
		var higherIndex = indexOf
		while (higherIndex != length - 1) {
			higherIndex++
			val child = parent.getChildAt(higherIndex)
			if (!child.isVisible) continue
			val z = if (child is Actor) child.worldZ else if (!java.lang.Float.isNaN(child.pseudoZ)) child.pseudoZ else continue
			// Moves up while this z is smaller. The walk stops at the first visible sibling that
			// has a z and is not larger.
			if (!(worldZ < z)) break
			newIndex = higherIndex
		}
		if (indexOf == newIndex) return
		parent.addChildAt(this, newIndex)
	}

	override fun frameUpdate(time: Long) {
		super.frameUpdate(time)
		// Without physics bodies this does nothing beyond the base update.
		if (physicsBody.isEmpty()) return
		val world = FlagSimulator.instance.getPhysics()

		when (val qContent = content) {
			is QuadShape -> {
				val body = checkNotNull(world.getBodyTransform(physicsBody[0]))
				// The body position is offset by half the rotated size. A 10x4 quad at angle 0
				// gives worldX = bodyX - 5 and worldY = bodyY - 2.
				val size = Vector2(qContent.width, qContent.height).rotatedRadians(body[2]).times(0.5f)
				worldX = body[0] - size.values[0]
				worldY = body[1] - size.values[1]
				rotation = body[2]
			}
			is RenderBatch -> {
				val body = checkNotNull(world.getBodyTransform(physicsBody[0]))
				worldX = body[0]
				worldY = body[1]
				rotation = body[2]
			}
			is StrokeBatch -> {
				// Overwrites stroke points one-to-one with body positions; the number of points
				// follows the number of bodies.
				for (i in 0 until physicsBody.size) {
					val body = checkNotNull(world.getBodyTransform(physicsBody[i]))
					qContent.points[i] = Vector2(body[0], body[1])
				}
			}
		}
	}

	fun removeShape() {
		// Only clears the handle list, which stops frameUpdate from syncing.
		physicsBody.clear()
	}

	override fun doDispose() {
		// Detaches from the ticker. The queued script is dropped without being cancelled, while a
		// running current script is cancelled. Then onDisposed fires with an ActorEvent.
		if (ticker != null) ticker = null
		if (nextScript != null) nextScript = null
		script?.apply {
			if (isRunning) {
				cancel()
			}
			this@Actor.script = null
		}
		val event: ActorEvent = ActorEvent("disposed", this);
		onDisposed.dispatch(event)
	}

	fun exited() {
		doExited()
		val exitEvent = ActorEvent(EVENT_EXIT, this)
		onExit.dispatch(exitEvent)
		// After doExited and onExit, the actor disposes itself unless toDisposeOnExit is off.
		if (toDisposeOnExit && !isDisposed) dispose()
	}

	fun tap(e: PixiEvent) {
		// Clears the stopped mark from doMotion so that later handlers see the event.
		e.stopped = false
		doTap(e)
		(script as? Actor2dScript)?.apply {
			propagateEvent(e)
		}
		onTap.dispatch(e)
	}

	fun setLocationTransform(t: ActorBase) {

	}

	val dobScale: Float
		get() {
			// The base x scale, which includes projector scale and is negative when mirrored.
			return super.scaleX
		}

	companion object {

		/**
		 * Event exit
		 */
		const val EVENT_EXIT = "exit"

		/**
		 * Returns world z for an actor, otherwise the pseudo z of the display object.
		 */
		@JvmStatic
		fun getDobZ(dob: DisplayObject): Float {
			// For non-actors this may return NaN, which updateZOrder treats as having no z.
			return if (dob is Actor) dob.worldZ else dob.pseudoZ
		}
	}

}
