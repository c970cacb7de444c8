package gesture

import android.graphics.Matrix
import android.view.MotionEvent
import yo.valdero.core.editor.LayersCoordinator

/**
 * Moves a photo matrix with one finger in the crop editor. Each move is tried on a copy first: it
 * is taken whole when the photo still covers the coordinator's frame, else clamped by the
 * coordinator; a move that cannot be clamped is kept as pending and tried again later (while a
 * pinch goes on, the caller applies it). The listener hears when a drag starts.
 */
class TouchHandler(private val matrix: Matrix, private val layers: LayersCoordinator) {
    interface TouchListener {
        fun notifyCropStarted()
    }

    private var listener: TouchListener? = null
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var pendingDx = 0f
    private var pendingDy = 0f
    private var pending = false
    private val candidate = Matrix()

    fun setListener(listener: TouchListener?) {
        this.listener = listener
    }

    /**
     * Starts tracking from the event's acting finger (the one still down after a pinch ends, or the
     * first one), forgetting any earlier drag and pending move.
     */
    fun startTouch(event: MotionEvent) {
        var index = event.actionIndex
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP || event.actionMasked == MotionEvent.ACTION_UP) {
            // The lifted finger no longer counts; another one carries on.
            index = if (event.pointerCount > 1) (if (index == 0) 1 else 0) else -1
        }
        if (index < 0) {
            activePointerId = MotionEvent.INVALID_POINTER_ID
        } else {
            activePointerId = event.getPointerId(index)
            lastX = event.getX(index)
            lastY = event.getY(index)
        }
        dragging = false
        pending = false
        pendingDx = 0f
        pendingDy = 0f
    }

    /**
     * Feeds one touch event. True when it moved the photo or ended the gesture, so the caller
     * checks the new position.
     */
    fun isDragEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startTouch(event)
                return false
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == activePointerId) startTouch(event)
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(activePointerId)
                if (index < 0) return false
                val x = event.getX(index)
                val y = event.getY(index)
                val dx = x - lastX
                val dy = y - lastY
                lastX = x
                lastY = y
                if (dx == 0f && dy == 0f) return false
                if (!dragging) {
                    dragging = true
                    listener?.notifyCropStarted()
                }
                move(dx, dy)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                activePointerId = MotionEvent.INVALID_POINTER_ID
                return true
            }
        }
        return false
    }

    fun hasPendingMove(): Boolean = pending

    fun applyPendingMove() {
        if (!pending) return
        val dx = pendingDx
        val dy = pendingDy
        pending = false
        pendingDx = 0f
        pendingDy = 0f
        move(dx, dy)
    }

    private fun move(dx: Float, dy: Float) {
        candidate.set(matrix)
        candidate.postTranslate(dx, dy)
        if (layers.isPositionOk(candidate)) {
            matrix.set(candidate)
            return
        }
        val clamped = layers.clampTranslation(candidate)
        if (clamped != null) {
            matrix.set(clamped)
        } else {
            pending = true
            pendingDx += dx
            pendingDy += dy
        }
    }
}
