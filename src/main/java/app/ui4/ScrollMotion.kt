/*
 * Scrolls a row of equal cells along one axis with drag, fling, spring settling and page snapping.
 * Pointer events from the container given to attachView reach motionListener, which routes them to
 * handleDragStart, handleDragMove and handleDragEnd; moves write position directly, with
 * rubber-band overshoot past either end. Release, scrollToCell and scrollToPosition start
 * frameTicker, whose ticks run stepAnimation until position settles on a page bound or requested
 * target; index is then updated and onSnap fires. Setting index snaps position at once. Mirroring
 * applies only when both isRtl and Strings.isRtl are true.
 */
package app.ui4

import app.flags.AppBuildInfo
import app.telemetry.CrashReporting
import app.time.Timer
import gl.particles.Vector2
import i18n.Strings
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.ui.InertiaScroller
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ScrollMotion {
    /**
     * Direction of the scroll axis (horizontal or vertical).
     */
    var orientation: Int = 2
        set(value) {
            if (field == value) return
            field = value
            // Any value other than 1 counts as horizontal, so the default 2 is horizontal.
            isHorizontal = value != 1
            dragTracker.setAxisMode(value)
        }

    /**
     * Computed scroll range (always 0 or negative).
     */
    val minPosition: Float get() = min(0f, viewportLength() - contentLength())

    /**
     * Whether the scroll axis is horizontal (inferred from orientation).
     */
    private var isHorizontal: Boolean = true

    /**
     * Current scroll position in pixels.
     */
    var position: Float = 0f
        set(value) {
            if (field == value) return
            // onPosition fires only on a real change, so reassigning the same value during a snap
            // or settle step dispatches nothing.
            field = value
            onPosition.dispatch(null)
        }

    /**
     * Size of one cell along the scroll axis.
     */
    var cellSize: Float = 0f

    /**
     * Number of visible cells in a page.
     */
    @JvmField
    var pageSize: Int = 0

    /**
     * Drags lasting longer than this many milliseconds keep their release velocity.
     */
    var flingTimeMs: Int = 0

    /**
     * Total cell count.
     */
    var itemCount: Int = -1

    /**
     * Whether snap-to-index is applied on idle.
     */
    var isSnapEnabled: Boolean = true

    /**
     * Cell requested by scrollToCell, or -1.
     */
    private var targetIndex: Int = -1

    /**
     * Viewport length along the scroll axis; when 0, cellSize is used instead.
     */
    var contentPadding: Float = 0f

    /**
     * Offset added to the position when snapped to the last page.
     */
    var startPadding: Float = 0f

    /**
     * Inter-cell spacing in pixels.
     */
    var spacing: Float = 0f

    /**
     * This is the upper limit in pixels that a drag can pull content past either end. rubberBand
     * approaches it without reaching it, and 0 gives a hard stop.
     */
    var boundaryElasticity: Float = 40f

    val onScroll = EventDispatcher()
    @JvmField
    var onPosition = EventDispatcher()
    @JvmField
    var onIndex = EventDispatcher()
    val onSnap = EventDispatcher()
    private val onIdle = EventDispatcher()

    private var view: DisplayObjectContainer? = null

    @JvmField
    var isInverted: Boolean = false

    var isDragging = false
        private set

    private var isVerticalDragging = false

    private var dragStartPoint: Vector2? = null
    /**
     * This is set together with dragStartPoint in handleDragStart. handleDragMove returns early
     * while dragStartPoint is null, so it is never read before being set.
     */
    private lateinit var dragStartContentPoint: Vector2
    private var dragStartTime: Long = 0
    private var dragDelta: Float = 0f
    private var dragStartIndex: Int = -1
    private val dragTracker = InertiaScroller()

    /**
     * stepAnimation multiplies this by density and the tick's elapsed Clock time to get the pixel
     * step.
     */
    var velocity: Float = 0f
        private set
    private var acceleration: Float = 0f
    private val frameTicker = Timer(16L)

    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            stepAnimation()
            // checkNotNull throws if no thread controller exists, so ticking requires one.
            checkNotNull(Clock.threadController()).flush()
        }
    }

    private var lastFrameTime: Long = 0
    /**
     * NaN means no explicit target, and stepAnimation then settles on the nearer page bound.
     */
    private var pendingPosition: Float = Float.NaN
    private var dragStartOffset: Float = 0f
    private var savedIndex: Int = 0

    init {
        frameTicker.event.addListener(tickListener)
    }

    companion object

    /**
     * Runs once per tick. It picks a target: pendingPosition, 0 when content fits the viewport, or
     * the nearer page bound recorded at drag start. It then springs toward that target or lets a
     * free fling decay, and advances position. On settling it pins position, stops the ticker,
     * recomputes index and dispatches onSnap.
     */
    private fun stepAnimation() {
        val flipLayout = isRtl && Strings.isRtl
        val backward = if (flipLayout) 1 else -1

        val currentTime = Clock.now()
        val dtMs = currentTime - lastFrameTime
        lastFrameTime = currentTime

        var currentClamped = position
        var boundary = pendingPosition

        val isSeeking = !boundary.isNaN()
        // minPosition is 0 only when content is no longer than the viewport, so nothing can scroll
        // and the target is forced to 0.
        val isShort = minPosition >= 0f

        if (isShort) boundary = 0f
        var settleBound = boundary

        val minIndexBound: Float
        val maxIndexBound: Float
        var towardMinIndex = false

        if (!isSeeking && !isShort) {
            // Example with cellSize 100, spacing 0, minIndex 2, maxIndex 6 and minPosition -1000:
            // maxBound = max(-600, -1000) = -600 and minBound = -200, so at position -250 the -200
            // bound is nearer and is chosen.
            var maxBound = max(-maxIndex * (cellSize + spacing), minPosition)
            var minBound = -max(minIndex * (cellSize + spacing), 0f)

            if (flipLayout) {
                minBound = min(minIndex * (cellSize + spacing), -minPosition)
                maxBound = maxIndex * (cellSize + spacing)
            }

            // Head for whichever page edge is closer
            if (maxBound.isNaN() || abs(currentClamped - minBound) < abs(currentClamped - maxBound)) {
                towardMinIndex = true
                boundary = minBound
            } else {
                boundary = maxBound
            }
            minIndexBound = minBound
            maxIndexBound = maxBound
        } else {
            minIndexBound = Float.NaN
            maxIndexBound = Float.NaN
        }

        val delta = boundary - currentClamped
        // Pulling toward the first or last item's bound counts as an edge pull, which forces
        // spring motion even with snapping off.
        val atMinEdge = towardMinIndex &&
            (!flipLayout && minIndex == 0 || flipLayout && minIndex == itemCount - 1) && delta < 0f
        val atMaxEdge = !towardMinIndex &&
            (!flipLayout && maxIndex == itemCount - 1 || flipLayout && maxIndex == 0) && delta > 0f

        if (isShort || atMinEdge || atMaxEdge) isAnimating = true

        if (isSeeking || isAnimating || isSnapEnabled) {
            // Acceleration scales with the remaining distance. With delta 100, density 2 and a
            // tick of 16, acceleration is 0.002 and velocity grows by 0.032.
            acceleration = delta * 4.0E-5f / AppBuildInfo.density
            velocity += acceleration * dtMs
        } else {
            // Without a pull, a fling loses 10% per tick and is zeroed once tiny.
            velocity *= 0.9f
            if (abs(velocity) < 1.0E-4) velocity = 0f
        }

        val step = velocity * AppBuildInfo.density * dtMs
        var settled = velocity == 0f && acceleration == 0f

        // In free scrolling no target is pending, so the settle line becomes the page bound the
        // motion is heading toward.
        if (settleBound.isNaN()) {
            if (!maxIndexBound.isNaN() && velocity < 0f) settleBound = maxIndexBound
            if (!minIndexBound.isNaN() && velocity > 0f) settleBound = minIndexBound
        }

        val nextPosition = currentClamped + step
        position = nextPosition

        // Passing the settle line ends the motion and pins position there. A NaN bound never
        // compares true, so settling then relies on velocity and acceleration both being zero.
        if (if (step >= 0f) nextPosition >= settleBound else nextPosition <= settleBound) {
            settled = true
            currentClamped = settleBound
        }

        if (settled) {
            isAnimating = false
            frameTicker.stop()
            position = currentClamped
            acceleration = 0f
            velocity = 0f

            if (pageSize == 1 && targetIndex != -1 || pendingPosition.isNaN()) {
                // Rounds the cell count up unless it is within 0.01 of an integer. For example,
                // position -250 with 100-pixel cells gives floor(2.5 + 0.99) = 3.
                val settledIdx = floor(backward * currentClamped / (cellSize + spacing) + 0.99).toInt()
                if (index != settledIdx) index = settledIdx
            }

            targetIndex = -1
            pendingPosition = Float.NaN
            onSnap.dispatch(null)
        }
    }

    /**
     * Handles one pointer move. It decides whether the gesture has become an axis drag, then sets
     * position to the start position plus the along-axis offset, compressing overshoot with
     * rubberBand. deltaX is the offset along the scroll axis and deltaY the offset across it,
     * whatever the orientation.
     */
    private fun handleDragMove(event: PixiEvent) {
        val flipLayout = isRtl && Strings.isRtl
        if (isDragging) event.stopped = false
        val v = checkNotNull(view)

        val anchor = dragStartPoint ?: return

        dragTracker.onMove(event)
        val pos = if (isHorizontal) event.x2 else event.y2
        val secondaryPos = if (isHorizontal) event.y2 else event.x2

        val deltaX = pos - anchor.toArray()[0]
        val deltaY = secondaryPos - anchor.toArray()[1]

        dragDelta = deltaX
        val movedEnough = abs(deltaX) > AppBuildInfo.touchSlop

        // Exceeding touchSlop across the axis marks the gesture as cross-axis unless that
        // direction is locked. The flag is revisited only on later moves that again exceed the
        // slop.
        if (abs(deltaY) > AppBuildInfo.touchSlop) {
            isVerticalDragging = (deltaY < 0f && !lockTop) || (deltaY > 0f && !lockBottom)
        }

        val allowDrag = (deltaX < 0f && !lockLeft) || (deltaX > 0f && !lockRight)

        // A cross-axis gesture prevents an axis drag from starting while isDragEnabled, but a drag
        // already under way keeps moving position below.
        if (isVerticalDragging && isDragEnabled) {
            // don't drag
        } else if (movedEnough && allowDrag && !isDragging) {
            isDragging = true
            v.dragged()
            val de = DragEvent()
            de.setFlag(true)
            onScroll.dispatch(de)
        }

        if (!isDragging) return

        // For example, starting at -100 and moving 30 pixels gives rawPos -70 before clamping.
        val rawPos = dragStartContentPoint.toArray()[0] + deltaX

        var extraBound = 0f
        var maxBound = minPosition

        // The allowed range is [minPosition, 0] normally and [0, -minPosition] when mirrored.
        if (flipLayout) {
            dragStartOffset = maxBound
            extraBound = -maxBound
            maxBound = 0f
        }

        var clamped = rawPos
        // For example, rawPos 30 with elasticity 40 becomes 40 * (1 - e^-0.75), about 21.1 pixels.
        if (rawPos > extraBound) {
            val excess = rawPos - extraBound
            clamped = if (boundaryElasticity == 0f) extraBound else rubberBand(excess, boundaryElasticity) + extraBound
        }
        if (clamped < maxBound) {
            val excess = maxBound - clamped
            clamped = if (boundaryElasticity == 0f) maxBound else maxBound - rubberBand(excess, boundaryElasticity)
        }

        position = clamped
    }

    private val motionListener = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            val v = checkNotNull(view)
            if (!v.isVisible) return
            // The stop flag is set to isInverted for every event, and handleDragMove clears it
            // while a drag is active.
            value.stopped = isInverted
            if (value.isDown) {
                handleDragStart(value)
            } else if (value.isMove) {
                handleDragMove(value)
            } else if (value.isUp) {
                handleDragEnd()
            }
        }
    }

    /**
     * Size of the visible viewport along the scroll axis.
     * Uses contentPadding if set; falls back to cellSize.
     */
    private fun viewportLength(): Float = if (contentPadding != 0f) contentPadding else cellSize

    var scrollerLabel: String? = null

    /**
     * Whether the scroller follows right-to-left layout when the locale is RTL.
     */
    @JvmField
    var isRtl: Boolean = false
    private var maxIndex: Int = -1
    private var minIndex: Int = -1
    private var snapOffset: Float = 0f
    private var isAnimating: Boolean = false

    fun dispose() {
        frameTicker.event.removeListener(tickListener)
        frameTicker.stop()
        detachView()
    }

    var index: Int = 0
        set(value) {
            if (field == value) return
            field = value
            // With cellSize 0, position is left unchanged and only onIndex fires.
            if (cellSize != 0f) {
                snapToIndex()
            }
            onIndex.dispatch(null)
        }

    /**
     * Returns -1 when the cell begins before the viewport, 1 when it ends past it, and 0 when it
     * is fully inside. For example, cellSize 100, spacing 10, position -200 and index 3 give a
     * span of 130 to 230, so 0 in a 300 viewport. Mirrored layout measures from the far end.
     */
    fun getCellVisibility(cellIndex: Float): Float {
        val rtl = isRtl && Strings.isRtl
        val viewLength = viewportLength()
        if (cellIndex == -1f) {
            CrashReporting.nonFatal(IllegalStateException("isCellInsideView(), cellIndex is -1"))
            return 0f
        }
        var cellPosition = (cellSize + spacing) * cellIndex + position
        if (rtl) {
            cellPosition = position + viewLength - (cellIndex + 1) * (spacing + cellSize)
        }
        if (cellPosition < 0f) {
            return -1f
        }
        if (cellPosition + cellSize > viewLength) {
            return 1f
        }
        return 0f
    }

    private var snap: Boolean = false
    var isDragEnabled: Boolean = true

    @JvmField
    var lockTop: Boolean = false
    @JvmField
    var lockBottom: Boolean = false
    @JvmField
    var lockLeft: Boolean = false
    @JvmField
    var lockRight: Boolean = false

    fun attachView(ob: DisplayObjectContainer) {
        view = ob
        ob.onMotion.addListener(motionListener)
    }

    /**
     * Only the listener is removed and view keeps its reference, so isAttached reports false while
     * the field stays set.
     */
    fun detachView() {
        val v = view ?: return
        v.onMotion.removeListener(motionListener)
    }

    fun isAttached(): Boolean {
        return view?.onMotion?.containsListener(motionListener) == true
    }

    /**
     * Resetting lastFrameTime keeps the first tick's elapsed time small, and zeroing velocity
     * starts the spring from rest. onScroll's flag is true only when scrollToCell set targetIndex
     * first.
     */
    fun scrollToPosition(targetPos: Float) {
        pendingPosition = targetPos

        velocity = 0f

        lastFrameTime = Clock.now()
        frameTicker.start()

        val de = DragEvent()
        de.setFlag(targetIndex != -1)

        onScroll.dispatch(de)
    }

    /**
     * Scrolls by the least amount that shows the cell fully plus half a cell of margin, with no
     * margin for the first and last cells. For example, viewport 300, cellSize 100, spacing 0,
     * position 0 and cell 3 give 300 + 100 + 50 > 300, so offset is 150 and the target is -150,
     * leaving the cell at 150..250.
     */
    fun scrollToCell(cellIndex: Int) {
        val rtl = isRtl && Strings.isRtl
        val viewLength = viewportLength()
        var extraPadding = cellSize / 2

        if (cellIndex == 0 || cellIndex == itemCount - 1) {
            extraPadding = 0f
        }

        var cellPosition = position + (cellSize + spacing) * cellIndex
        if (rtl) {
            cellPosition = position + viewLength - (cellIndex + 1) * (spacing + cellSize)
        }

        var offset = 0f
        if (cellPosition + cellSize + extraPadding > viewLength) {
            offset = cellPosition + cellSize + extraPadding - viewLength
        } else if (cellPosition - extraPadding < 0f) {
            offset = cellPosition - extraPadding
        }

        targetIndex = cellIndex

        scrollToPosition(position - offset)
    }

    fun scrollByPages(pageCount: Int) {
        // pageCount is an absolute page number counted from the first cell, not an offset from the
        // current index.
        scrollToCell(pageCount * pageSize)
    }

    /**
     * Ends a gesture. A release without a started drag may only dispatch onIdle. Otherwise a long
     * drag takes its velocity from the tracker, a small nonzero velocity is raised to a minimum
     * fling speed, and the ticker starts stepAnimation.
     */
    private fun handleDragEnd() {
        dragTracker.onCancel()
        dragStartPoint = null
        if (!isDragging) {
            if (snap) onIdle.dispatch(null)
            return
        }
        isDragging = false
        isVerticalDragging = false
        lastFrameTime = Clock.now()
        val insetPx = pageSize * (cellSize + spacing) / 2
        val dragMs = Clock.now() - dragStartTime
        Log2.i("dragMs=$dragMs")
        isAnimating = false
        var startVelocity = 0f
        velocity = startVelocity
        if (dragMs > flingTimeMs) {
            startVelocity = dragTracker.computeVelocity()
            velocity = startVelocity
            // For example, pageSize 3, cellSize 100 and spacing 0 give insetPx 150, and at density
            // 2 the minimum is 150 * 2.5 / 322 / 2, about 0.58, applied with the release
            // velocity's sign.
            val minFlingVelocity = insetPx * 2.5f / 322f / AppBuildInfo.density
            if (abs(velocity) < minFlingVelocity && abs(velocity) > 0.001) {
                velocity = minFlingVelocity * (if (velocity > 0f) 1 else -1)
            }
        }
        frameTicker.start()
    }

    private fun rubberBand(delta: Float, elasticity: Float): Float {
        val fraction = abs(delta) / elasticity
        // 1 - e^-x rises from 0 toward 1, so output grows almost linearly for small pulls and
        // never reaches elasticity.
        val spring = 1 - exp((-fraction).toDouble())
        return (spring * elasticity).toFloat()
    }

    private fun contentLength(): Float {
        // n cells have n - 1 gaps: 5 cells of 100 with spacing 10 give 540, so a 300 viewport
        // makes minPosition -240.
        return itemCount * (cellSize + spacing) - spacing
    }

    fun snapToIndex() {
        if (!isSnapEnabled) {
            return
        }
        val isRtlLayout = isRtl && Strings.isRtl
        val sign = if (isRtlLayout) 1 else -1
        var i = index.toFloat()
        snapOffset = 0f
        // Index is clamped to 0..itemCount - pageSize, and the last page adds startPadding. For
        // example, itemCount 10, pageSize 3, index 9, cellSize 100 and spacing 0 give i 7 and
        // position -700 + startPadding.
        if (i <= 0f) {
            snapOffset = 0f
            i = 0f
        } else if (i >= itemCount - pageSize) {
            i = (itemCount - pageSize).toFloat()
            snapOffset = startPadding
        }
        position = sign * max(0f, i * (cellSize + spacing)) + snapOffset
    }

    /**
     * Stops any running animation, and if one was running the touch counts as a drag at once
     * without the slop test. It records the start point, position and time. For a fresh touch or
     * one interrupting a seek, it stores a window of pageSize cells either side of the approximate
     * current cell as the bounds stepAnimation settles on.
     */
    private fun handleDragStart(event: PixiEvent) {
        val isRtlLayout = isRtl && Strings.isRtl
        var sign = -1
        if (isRtlLayout) {
            sign = 1
        }
        isVerticalDragging = false
        val wasAnimating = frameTicker.isRunning()
        val wasSeeking = !pendingPosition.isNaN()
        pendingPosition = Float.NaN
        targetIndex = -1
        isDragging = wasAnimating
        frameTicker.stop()
        dragStartPoint = Vector2(if (isHorizontal) event.x2 else event.y2, if (isHorizontal) event.y2 else event.x2)
        dragStartContentPoint = Vector2(position, 0f)
        dragStartTime = Clock.now()
        dragTracker.onDown(event)

        if (!isDragging || wasSeeking) {
            // For example, position -250, cellSize 100, pageSize 3 and itemCount 10 give cell 3,
            // maxIndex 6 and minIndex 0; mirrored layout swaps them.
            val itemIndexApprox = floor(sign * position / (cellSize + spacing) + 0.99f).toInt()
            dragStartIndex = itemIndexApprox
            maxIndex = min(pageSize + itemIndexApprox, itemCount - 1)
            minIndex = max(itemIndexApprox - pageSize, 0)
            if (isRtlLayout) {
                savedIndex = minIndex
                minIndex = maxIndex
                maxIndex = savedIndex
            }
        }
    }
}
