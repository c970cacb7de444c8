/*
 * Base node of a 2D display tree. It keeps local placement (position, pivot, rotation, scale),
 * alpha, visibility, enabled state, clip and colour data, and derives world values from the parent
 * chain only when they are read. Each setter writes a private backing field and raises an invalid
 * flag. The world getters (worldTransform, getWorldAlpha, isWorldVisible, worldClipRect) recompute
 * only while that flag is set, and they read the parent's world value first, so one read can walk
 * up to the root. Stage attach and detach go through the stageRoot setter, which checks the thread
 * and then runs the hooks and events. Event dispatchers are allocated on first access only.
 */
package rs.lib.mp.pixi

import color.ColorTransform
import app.core.Log2
import app.core.MainThread
import core.Property
import gl.particles.ActorTransform
import gl.particles.Color4
import gl.particles.Vector2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.thread.ThreadController
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class DisplayObject {
	private var x_ = 0f

	open var x: Float
		get() {
            return x_
        }
		set(value) {
            // Changes smaller than EPS leave the value as it was and skip invalidation. EPS is far
            // below float spacing for values above about 0.1, so in practice only an identical
            // value is skipped there.
            if (abs(value - x) < DisplayObject.Companion.EPS) return
            x_ = value
            invalidateTransform()
		}

	private var y_ = 0f

	open var y: Float
		get() {
            return y_
        }
		set(value) {
            if (abs(value - y) < DisplayObject.Companion.EPS) return
            y_ = value
            invalidateTransform()
		}

	private var pivotX_ = 0f

	var pivotX: Float
		get() {
            return pivotX_
        }
		set(value) {
            if (abs(value - pivotX_) < DisplayObject.Companion.EPS) return
            pivotX_ = value
            invalidateTransform()
		}

	private var pivotY_ = 0f

	var pivotY: Float
		get() {
            return pivotY_
        }
		set(value) {
            if (abs(value - pivotY_) < DisplayObject.Companion.EPS) return
            pivotY_ = value
            invalidateTransform()
		}

	private var rotation_ = 0f

	var rotation: Float
		get() {
            return rotation_
        }
		set(value) {
            if (abs(value - rotation_) < DisplayObject.Companion.EPS) return
            rotation_ = value
            invalidateTransform()
		}

	/**
	 * Reading gives scaleX only; writing sets both axes, and each of them invalidates on its own
	 * if it changed.
	 */
	open var scale: Float
		get() {
            return scaleX
        }
		set(value) {
            scaleX = value
            scaleY = value
		}

	private var scaleX_ = 1f

	open var scaleX: Float
		get() {
            return scaleX_
        }
		set(value) {
            if (abs(value - scaleX_) < DisplayObject.Companion.EPS) return
            scaleX_ = value
            invalidateTransform()
		}

	private var scaleY_ = 1f

	open var scaleY: Float
		get() {
            return scaleY_
        }
		set(value) {
            if (abs(value - scaleY_) < DisplayObject.Companion.EPS) return
            scaleY_ = value
            invalidateTransform()
		}

	var data: Any? = null

	var parent: DisplayObjectContainer? = null

	/**
	 * Assigning the current value returns early, so the stage hooks and events never fire twice
	 * for the same state.
	 */
	open var stageRoot: PixiStage? = null
        set(value) {
            threadController.checkThread()
            val currentValue = stageRoot
            if (currentValue == value) return

            // On attach, the field and stage are set before doStageAdded, so hooks and listeners
            // already see isOnStage as true. isAddingToStage is true only while they run.
            if (value != null) {
                field = value
                stage = value
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.dispatch()
                isAddingToStage = false
            } else {
                _onRemovedFromStage?.dispatch()
                doStageRemoved()
                field = null
                stage = null
            }
        }

    /**
     * Passes deep=false; only the base flags are marked unless a subclass override spreads the
     * change further.
     */
    private fun invalidateTransform() {
		invalidateWorldTransform(false)
	}

	/**
	 * Every assignment invalidates, even the same array. When non-null, updateWorldTransform reads
	 * its entries 0..5 as a, b, tx, c, d, ty instead of position, rotation, scale and pivot.
	 */
	var customTransform: FloatArray? = null
        set(value) {
            field = value
            customTransformUpdated()
        }

	private var alpha_ = 1f

	open var alpha: Float
		get() {
            return alpha_
        }
		set(value) {
            // A NaN is logged and still stored, because abs(NaN - alpha_) < EPS is false.
            if (value.isNaN()) {
                Log2.log("NaN alpha")
            }
            if (abs(value - alpha_) < DisplayObject.Companion.EPS) return
            alpha_ = value
            invalidateWorldAlpha()
		}

	open var isVisible = true
        set(value) {
            val currentValue = isVisible
            if (currentValue == value) return
            field = value
            invalidateWorldVisible()
        }

	/**
	 * Creates the array lazily; color, setMultColor, setColorLight and setColorTransform all write
	 * this one instance.
	 */
	fun requestColorTransform(): FloatArray {
		if (_colorTransform == null) {
			_colorTransform = ColorTransform.create()
		}
		return checkNotNull(_colorTransform)
	}

	fun setColorLight(value: Int) {
		ColorTransform.applyLight(requestColorTransform(), Color4(ActorTransform(value), 1f))
		updateColorTransform();
	}

	/**
	 * Zeroes entries 0..2, sets 3 to 1 and fills 4..6 from ActorTransform(value).values.
	 * setMultColor fills the opposite slots, so whichever of the two runs last decides all eight
	 * entries.
	 */
	open var color = 0
		set(value) {
			if (field == value) return
			field = value
			val colorTransform = requestColorTransform()
			val cutil = ActorTransform(value)
			colorTransform[0] = 0f
			colorTransform[1] = 0f
			colorTransform[2] = 0f
			colorTransform[3] = 1f
			colorTransform[4] = cutil.values[0]
			colorTransform[5] = cutil.values[1]
			colorTransform[6] = cutil.values[2]
			colorTransform[7] = 0f
			updateColorTransform();
		}

	/**
	 * The default is 0xffffff, so a first setMultColor(0xffffff) returns early and creates no
	 * array.
	 */
	private var multColor_ = 0xffffff

	open fun getMultColor(): Int {
		return multColor_
	}

	open fun setMultColor(value: Int) {
		if (multColor_ == value) return
		multColor_ = value
		val colorTransform = requestColorTransform()
		val cutil = ActorTransform(value)
		colorTransform[0] = cutil.values[0]
		colorTransform[1] = cutil.values[1]
		colorTransform[2] = cutil.values[2]
		colorTransform[3] = 1f
		colorTransform[4] = 0f
		colorTransform[5] = 0f
		colorTransform[6] = 0f
		colorTransform[7] = 0f
		updateColorTransform();
	}

	var buttonMode = false

	private var _isFrameUpdateEnabled = false
	/**
	 * Gates doFrameUpdate inside frameUpdate.
	 */
	protected var isFrameUpdateEnabled: Boolean
		get() = _isFrameUpdateEnabled
		set(b) {
			_isFrameUpdateEnabled = b
		}

	private var distanceMeters_ = Float.NaN

	open fun getDistanceMeters(): Float {
		return distanceMeters_;
	}

	open fun setDistanceMeters(distance: Float) {
		distanceMeters_ = distance
	}


	open var pseudoZ: Float = Float.NaN

	protected var _colorTransform: FloatArray? = null

	open var compositeColorTransform: FloatArray? = null
		protected set


    private var isInteractive_: Boolean = false

    /**
     * doSetInteractive runs only when the value actually changes.
     */
    var isInteractive : Boolean
        get() = isInteractive_
        set(value) {
            if (isInteractive_ == value) return
        	isInteractive_ = value
            doSetInteractive(value)
        }

	protected open fun doSetInteractive(value: Boolean) {
	}

	/**
	 * Unlike the visible and alpha flags, this recomputes isWorldEnabled at once from the parent's
	 * current value. Children are not touched here.
	 */
	open var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            updateWorldEnabled()
        }

	open var isWorldEnabled = true

	/**
	 * isDisposed is set before doDispose, so a dispose call made from inside doDispose takes the
	 * second-call branch. A repeat call still detaches from the parent, but doDispose runs once
	 * only.
	 */
	open fun dispose() {
		if (isDisposed) {
			Log2.log("DisplayObject() Attempt to dispose for the second time, name=" + name)
			parent?.removeChild(this)
			return
		}
		isDisposed = true
		doDispose()

		parent?.removeChild(this)
	}

	protected open fun doDispose() {}


	open var isDisposed = false
        protected set

	protected var isRenderable = false

	open var name: String? = null

	var isHit = false

	var hitRect: Rectangle? = null
                set(value) {
                    field = value
                    doAfterHitRectChange();
                }

	protected open fun doAfterHitRectChange() {
	}

	/**
	 * Coordinates are local. Without hitRect this is always false.
	 */
	open fun hitTest(x: Float, y: Float): Boolean {
		return if (hitRect != null) {
			hitRect!!.containsPoint(x, y)
		} else false
	}

	open fun wantHitTest(): Boolean {
		return hitRect != null
	}

	/**
	 * Checks only this node's own isVisible, not isWorldVisible. The world matrix rows are [a b
	 * tx; c d ty], and det holds the inverse determinant. Example: scale 2 and x 10 give wt =
	 * [2,0,10,0,2,0] and det = 0.25. Global x 14 then gives lx = 0.25*2*14 - 0.25*20 = 2. A zero
	 * scale makes det infinite, and the local point becomes non-finite.
	 */
	open fun globalHitTest(x: Float, y: Float): Boolean {
		if (!isVisible) return false
		val wt = worldTransform
		val a = wt[0]
		val b = wt[1]
		val tx = wt[2]
		val c = wt[3]
		val d = wt[4]
		val ty = wt[5]
		val det = 1 / (a * d + (-c) * b)
		val lx = det * d * x - det * b * y + (b * ty - d * tx) * det
		val ly = det * a * y - det * c * x + (-ty * a + tx * c) * det
		return hitTest(lx, ly)
	}

	var mask: DisplayObject? = null

	/**
	 * Evaluated lazily. Reading the parent's value can recompute the whole ancestor chain first.
	 */
	var isWorldVisible = true
		get() {
			if (isWorldVisibleInvalid) updateWorldVisible()
			return field
		}

	protected var isWorldVisibleInvalid = true

	private fun updateWorldVisible() {
		if (!isWorldVisibleInvalid) return
		val parent = parent
		isWorldVisible = if (parent != null) (isVisible && parent.isWorldVisible) else isVisible
		isWorldVisibleInvalid = false
	}

    protected var isAddingToStage = false

	private var _worldAlpha = 1f

	fun getWorldAlpha(): Float {
		if (isWorldAlphaInvalid) updateWorldAlpha()
		return _worldAlpha
	}

	/**
	 * World alpha is the product of the alphas up the chain. Example: alpha 0.5 under a parent
	 * whose world alpha is 0.4 gives 0.2.
	 */
	protected fun updateWorldAlpha() {
		if (!isWorldAlphaInvalid) return
		_worldAlpha = (parent?.let { alpha * it.getWorldAlpha() } ?: alpha)
		isWorldAlphaInvalid = false
	}

    /**
     * One instance is reused and returned directly, so a caller's reference changes on the next
     * recompute. An area of 0 means no clipping.
     */
    private val _worldClipRect = Rectangle(0f, 0f, 0f, 0f)
    protected var isWorldClipRectInvalid = true

    var clipRect: Rectangle? = null
        set(value) {
            val currentValue = field
            if (currentValue == value) return
            field = value
            invalidateWorldClipRect()
        }

	val worldClipRect: Rectangle
		get() {
			if (isWorldClipRectInvalid) updateWorldClipRect();
			return _worldClipRect;
		}

	/**
	 * With no parent, the rect keeps its previous contents and only the flag is cleared.
	 */
	private fun updateWorldClipRect() {
		if (!isWorldClipRectInvalid) return
		val parent = parent
		val clipRect = clipRect
		if (parent != null) {
			val parentWorldClipRect = parent.worldClipRect
			// A parent with a non-empty clip limits this node, unless toIgnoreParentWorldTransform
			// is set. In that case only this node's own clipRect counts.
			if (parentWorldClipRect.area > 0 && !toIgnoreParentWorldTransform) {
				if (clipRect == null) {
					_worldClipRect.x = parentWorldClipRect.x
					_worldClipRect.y = parentWorldClipRect.y
					_worldClipRect.width = parentWorldClipRect.width
					_worldClipRect.height = parentWorldClipRect.height
				} else {
					// clipRect is in local coordinates, so it goes through this node's
					// worldTransform first. It is then intersected with the parent's rect.
					// Example: parent (0,0,100,100) and own (50,50,100,100) give (50,50,50,50).
					// Rects that don't overlap give a negative width or height.
					rectLocalToGlobal(clipRect, _worldClipRect)
					val left = max(parentWorldClipRect.x, _worldClipRect.x)
					val top = max(parentWorldClipRect.y, _worldClipRect.y)
					val right = min(parentWorldClipRect.x + parentWorldClipRect.width, _worldClipRect.x + _worldClipRect.width)
					val bottom = min(parentWorldClipRect.y + parentWorldClipRect.height, _worldClipRect.y + _worldClipRect.height)
					_worldClipRect.x = left
					_worldClipRect.y = top
					_worldClipRect.width = right - left
					_worldClipRect.height = bottom - top
				}
			} else {
				if (clipRect != null) {
					rectLocalToGlobal(clipRect, _worldClipRect)
				} else {
					_worldClipRect.x = 0f
					_worldClipRect.y = 0f
					_worldClipRect.width = 0f
					_worldClipRect.height = 0f
				}
			}
		}
		isWorldClipRectInvalid = false
	}

	/**
	 * Dispatch sites use ?. on the backing field, so nothing is allocated unless someone has asked
	 * for this dispatcher.
	 */
	val onWorldTransformChange: EventDispatcher2
		get() {
			val value1 = _onWorldTransformChange
			if (value1 != null) {
				return value1
			}
			val value2 = EventDispatcher2()
			_onWorldTransformChange = value2
			return value2
		}

	/**
	 * A 3x3 array in row order with translation at [2] and [5]. updateWorldTransform writes only
	 * indices 0..5 once the node has a parent.
	 */
	protected val _worldTransform = MatrixOps.createIdentity3()

	var toIgnoreParentWorldTransform = false

	val worldTransform: FloatArray
		get() {
			if (isWorldTransformInvalid) updateWorldTransform()
			return _worldTransform
		}

    /**
     * Maps (0,0) and (distance,0) and returns the change in global x only. Example: under scale 2,
     * a distance of 5 gives 10. Under a 90-degree rotation it gives 0.
     */
    fun distanceLocalToGlobal(distance: Float): Float {
        val x0 = Vector2(0f, 0f)
		val x1 = Vector2(distance, 0f)
		localToGlobal(x0, x0)
		localToGlobal(x1, x1)
        return x1.values()[0] - x0.values()[0]
	}

	fun distanceGlobalToLocal(distance: Float): Float {
		val x0 = Vector2(0f, 0f)
		val x1 = Vector2(distance, 0f)
		globalToLocal(x0, x0)
		globalToLocal(x1, x1)
		return x1.values()[0] - x0.values()[0]
	}

    /**
     * A parentless node gets the identity and returns before onWorldTransformChange is dispatched.
     */
    protected open fun updateWorldTransform() {
        val parent = this.parent
        if (parent == null) {
            val wt = _worldTransform
            wt[0] = 1f
            wt[1] = 0f
            wt[2] = 0f
            wt[3] = 0f
            wt[4] = 1f
            wt[5] = 0f
            wt[6] = 0f
            wt[7] = 0f
            wt[8] = 1f
			return
		}
		// In parent coordinate space the transform is taken from the grandparent
		val parentTransform = checkNotNull(if (coordinateSpace == DisplayObject.Companion.COORDINATE_SPACE_LOCAL) parent else parent.parent).worldTransform

		// Only the parent's first two rows are used; the last row of an affine 2D matrix is
		// constant.
		var pa = parentTransform[0]
		var pb = parentTransform[1]
		var pc = parentTransform[2]
		var pd = parentTransform[3]
		var pe = parentTransform[4]
		var pf = parentTransform[5]

        // Swaps the parent matrix for the identity, so x and y are taken as world coordinates
        // directly.
        if (toIgnoreParentWorldTransform) {
			pa = 1f
			pe = 1f
			pf = 0f
			pb = 0f
			pc = 0f
			pd = 0f
		}

		val a: Float
		val b: Float
		val c: Float
		val d: Float
		val tx: Float
		val ty: Float

        val cst = customTransform
        if (cst == null) {
			var rSin = 0f
			var rCos = 1f
            // Rotation is in radians; 0 skips the trig calls.
            if (rotation != 0f) {
				rSin = Math.sin(rotation.toDouble()).toFloat()
				rCos = Math.cos(rotation.toDouble()).toFloat()
			}
			a = rCos * scaleX
			b = -rSin * scaleY
			// The translation puts the pivot point at (x, y). Example: scale 2, pivotX 10, x 100
			// and no rotation give tx = 100 - 2*10 = 80. Local point 10 then maps to 2*10 + 80 =
			// 100.
			tx = x - a * pivotX - b * pivotY
			c = rSin * scaleX
			d = rCos * scaleY
			ty = y - d * pivotY - c * pivotX
		} else {
			a = cst[0]
			b = cst[1]
			tx = cst[2]
			c = cst[3]
			d = cst[4]
			ty = cst[5]
		}

		val wt = _worldTransform

		wt[0] = pa * a + pb * c
		wt[1] = pa * b + pb * d
		wt[2] = pa * tx + pb * ty + pc
		wt[3] = pd * a + pe * c
		wt[4] = pd * b + pe * d
		wt[5] = pd * tx + pe * ty + pf

        this.isWorldTransformInvalid = false

    	// Fires on every recompute, even when the new matrix equals the old one.
    	_onWorldTransformChange?.dispatch()
    }

	/**
	 * The clip rect is marked too, because worldClipRect is built through worldTransform. The deep
	 * argument is unused in this base version.
	 */
	open fun invalidateWorldTransform(deep: Boolean) {
		isWorldTransformInvalid = true
		isWorldClipRectInvalid = true
	}

	val isOnStage: Boolean
		get() = stage != null

	var stage: PixiStage? = null

	protected open fun doStageAdded() {
	}

	/**
	 * With COORDINATE_SPACE_PARENT, updateWorldTransform composes with the grandparent's matrix.
	 * That throws if there is no grandparent.
	 */
	var coordinateSpace = DisplayObject.Companion.COORDINATE_SPACE_LOCAL

	protected open fun doStageRemoved() {
	}

	val onAddedToStage: EventDispatcher2
		get() {
			val d = _onAddedToStage
			if (d != null) {
				return d
			}
			val result = EventDispatcher2()
			_onAddedToStage = result
			return result
		}

	private var _onAddedToStage: EventDispatcher2? = null

	val onRemovedFromStage: EventDispatcher2
		get() {
			val d = _onRemovedFromStage
			if (d != null) {
				return d
			}
			val result = EventDispatcher2()
			_onRemovedFromStage = result
			return result
		}

	private var _onRemovedFromStage: EventDispatcher2? = null

	private var _onMotion: EventDispatcher? = null

	val onMotion: EventDispatcher
		get() {
			val d = _onMotion
			if (d != null) {
				return d
			}
			val result = EventDispatcher()
			_onMotion = result
			return result
		}

	private var _onAdded: EventDispatcher2? = null

	val onAdded: EventDispatcher2
		get() {
			val d = _onAdded
			if (d != null) {
				return d
			}
			val result = EventDispatcher2()
			_onAdded = result
			return result
		}

	protected open fun doAdded() {
	}

	protected open fun doRemoved() {
	}

	/**
	 * Runs the subclass hook before any listeners; afterRemoved follows the same order.
	 */
	fun afterAdded() {
		doAdded()
		_onAdded?.dispatch()
	}

	fun afterRemoved() {
		doRemoved()
		_onRemoved?.dispatch()
	}

	private var _onRemoved: EventDispatcher2? = null

	val onRemoved: EventDispatcher2
		get() {
			val d = _onRemoved
			if (d != null) {
				return d
			}
			val result = EventDispatcher2()
			_onRemoved = result
			return result
		}

	/**
	 * The subclass sees the event before the onMotion listeners.
	 */
	fun motion(e: PixiEvent) {
		doMotion(e)
		_onMotion?.dispatch(e)
	}

	protected open fun doMotion(e: PixiEvent) {
	}
	/**
	 * The thread is checked even when updates are off. timeStamp is not forwarded to
	 * doFrameUpdate.
	 */
	open fun frameUpdate(timeStamp: Long) {
		threadController.checkThread()
		if (isFrameUpdateEnabled) doFrameUpdate()
	}

	protected open fun doFrameUpdate() {

	}

	private var _onWorldTransformChange: EventDispatcher2? = null

	fun getColorTransform(): FloatArray? {
		return _colorTransform
	}

    /**
     * A non-null value goes through ColorTransform.copy into this node's own array, which is
     * created if needed. null drops the array. Either way updateColorTransform runs next.
     */
    fun setColorTransform(value: FloatArray?) {
        if (value == null) {
			_colorTransform = null
		} else {
            if (_colorTransform == null) {
                _colorTransform = ColorTransform.create()
            }
            ColorTransform.copy(value, _colorTransform)
		}
		updateColorTransform()
	}

	fun applyColorTransform() {
		updateColorTransform()
	}

	open fun invalidateWorldAlpha() {
		isWorldAlphaInvalid = true
	}

	open fun invalidateWorldVisible() {
		isWorldVisibleInvalid = true
	}

	open fun invalidateWorldClipRect() {
		isWorldClipRectInvalid = true
	}

	// Inverts the world transform to find the local point
	@JvmOverloads
	fun globalToLocal(source: Vector2, out: Vector2? = null): Vector2 {
		// Here b and c are read from the swapped slots [3] and [1]. y is solved by elimination,
		// then x. Both steps divide by a, so a world matrix with a == 0 (for example a 90-degree
		// rotation) gives non-finite output. source is read before out is written, so the same
		// vector may be passed as both.
		val mt = worldTransform
		val a = mt[0]
		val b = mt[3]
		val c = mt[1]
		val d = mt[4]
		val tx = mt[2]
		val ty = mt[5]
		val result = out ?: Vector2(0f, 0f)
		val sx = source.values()[0]
		val sy = source.values()[1]
		val ratio = b / a
		result.values()[1] = (sy - ratio * sx + ratio * tx - ty) / (d - b * c / a)
		result.values()[0] = (sx - c * result.values()[1] - tx) / a
		return result
	}

	/**
	 * Uses the same slot naming as globalToLocal, with c at [1] and b at [3]. Both components are
	 * read before either is written, so source and out may be the same vector.
	 */
	@JvmOverloads
    fun localToGlobal(source: Vector2, out: Vector2? = null): Vector2 {
		val mt = worldTransform
		val a = mt[0]
		val b = mt[3]
		val c = mt[1]
		val d = mt[4]
		val tx = mt[2]
		val ty = mt[5]

		val result = out ?: Vector2(0f, 0f)
		val sx = source.values()[0]
		val sy = source.values()[1]
		result.values()[0] = a * sx + c * sy + tx
		result.values()[1] = d * sy + b * sx + ty

		return result
	}

	/**
	 * Maps all four corners and returns their axis-aligned bounds, starting from sentinels of
	 * ±1e33. Under rotation the box grows: a 10x10 square rotated 45 degrees spans about 14.1 on
	 * each side.
	 */
	fun rectLocalToGlobal(src: Rectangle, out: Rectangle? = null): Rectangle {
		val pts = arrayOf(Vector2(src.x, src.y), Vector2(src.x + src.width, src.y), Vector2(src.x, src.y + src.height), Vector2(src.x + src.width, src.y + src.height))
		val ptMin = Vector2(1e33f)
		val ptMax = Vector2(-1e33f)
		for (i in 0..3) {
			localToGlobal(pts[i], pts[i])
			ptMin.values()[0] = min(pts[i].values()[0], ptMin.values()[0])
			ptMin.values()[1] = min(pts[i].values()[1], ptMin.values()[1])

			ptMax.values()[0] = max(pts[i].values()[0], ptMax.values()[0])
			ptMax.values()[1] = max(pts[i].values()[1], ptMax.values()[1])
		}

		return out?.also {
			it.x = ptMin.values()[0]
			it.y = ptMin.values()[1]
			it.width = ptMax.values()[0] - ptMin.values()[0]
			it.height = ptMax.values()[1] - ptMin.values()[1]
		}
                ?: Rectangle(ptMin.values()[0], ptMin.values()[1], ptMax.values()[0] - ptMin.values()[0], ptMax.values()[1] - ptMin.values()[1])
	}

	/**
	 * Maps only the two opposite corners, not four. The result is exact for translation and scale;
	 * under rotation it is not a bounding box, and its width or height can be negative.
	 */
	fun rectGlobalToLocal(src: Rectangle, out: Rectangle? = null): Rectangle {
		val ptMin = Vector2(src.x, src.y)
		val ptMax = Vector2(src.x + src.width, src.y + src.height)
		globalToLocal(ptMin, ptMin)
		globalToLocal(ptMax, ptMax)
		return out?.also {
			it.x = ptMin.values()[0]
			it.y = ptMin.values()[1]
			it.width = ptMax.values()[0] - ptMin.values()[0]
			it.height = ptMax.values()[1] - ptMin.values()[1]
		}
				?: Rectangle(ptMin.values()[0], ptMin.values()[1], ptMax.values()[0] - ptMin.values()[0], ptMax.values()[1] - ptMin.values()[1])
	}

	/**
	 * checkNotNull throws IllegalStateException when the node has no parent.
	 */
	fun requireParent(): DisplayObjectContainer {
		return checkNotNull(parent)
	}

	fun requireStage(): PixiStage {
		return stage ?: throw IllegalStateException("stage missing")
	}

	open fun invalidateColorTransform() {
		isColorTransformInvalid = true
	}

	protected var isColorTransformInvalid = false

	open fun updateColorTransform() {}

	fun customTransformUpdated() {
		invalidateTransform()
	}

	/**
	 * Reads the parent's current isWorldEnabled, which is stored eagerly rather than recomputed on
	 * read.
	 */
	open fun updateWorldEnabled() {
		val parent = this.parent
		isWorldEnabled = if (parent != null) (isEnabled && parent.isWorldEnabled) else isEnabled
	}

    /**
     * Captured when the object is constructed, and construction fails if that thread has no
     * controller. stageRoot and frameUpdate check every later call against it.
     */
    val threadController: ThreadController = checkNotNull(MainThread.currentThreadController())

    open fun dragged() {}

	protected var isWorldTransformInvalid = true
	protected var isWorldAlphaInvalid = true

    /**
     * The wrappers go through the property setters, so the EPS check and invalidation still apply.
     */
    val xWrapper: Property<Float> = object : Property<Float> {
        override fun get(): Float {
            return this@DisplayObject.x
        }

        override fun set(value: Float) {
            this@DisplayObject.x = value
        }
    }

    val yWrapper: Property<Float> = object : Property<Float> {
        override fun get(): Float {
            return this@DisplayObject.y
        }

        override fun set(value: Float) {
            this@DisplayObject.y = value
        }
    }


    val alphaWrapper: Property<Float> = object : Property<Float> {
        override fun get(): Float {
            return this@DisplayObject.alpha
        }

        override fun set(value: Float) {
            this@DisplayObject.alpha = value
        }
    }

    companion object {
		/**
		 * Threshold used by the numeric setters to skip changes that would make no difference.
		 */
		const val EPS = 0.00000001f
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1
    }
}
