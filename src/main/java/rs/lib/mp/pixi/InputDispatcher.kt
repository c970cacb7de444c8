/*
 * Routes pointer events into the display tree of a PixiStage. handleInput finds the topmost
 * interactive object under the point through hitTest, captures it on a down action and sends later
 * actions to it until action 1 releases the capture. dispatchEvent marks each event with drag
 * state measured against a touch-slop threshold, hands it to the shared EventDispatcher, then
 * bubbles it up the parent chain. The drag start and the captured target carry over between calls,
 * so events must arrive in their real order.
 */
package rs.lib.mp.pixi

import app.flags.AppBuildInfo
import gl.particles.Vector2
import rs.lib.mp.event.EventDispatcher

open class InputDispatcher(private val stage: PixiStage) {

    private var eventDispatcher: EventDispatcher = EventDispatcher()
    /**
     * The object that received the last down action; later non-down actions go to it wherever the
     * pointer is.
     */
    private var captured: DisplayObject? = null


    private var dragStart: Vector2? = null
    private var draggingX = false
    private var draggingY = false

    /**
     * Searches depth-first, topmost child first, and returns the deepest hit; an invisible,
     * disabled or near-zero-alpha object hides its whole subtree.
     */
    private fun hitTestChildren(dob: DisplayObject, x: Float, y: Float, isInputTransparent: Boolean): DisplayObject? {
        if (!dob.isVisible) return null
        if (!dob.isEnabled) return null
        if (dob.alpha < 0.00000001f) return null


        var isInputTransparent = isInputTransparent
        if (dob is DisplayObjectContainer) {
            var isBoundsHit = true
            if (dob.clipRect != null) {
                isBoundsHit = dob.globalHitTest(x, y)
            }
            if (isBoundsHit) {
                val container = dob as DisplayObjectContainer
                val len = container.children.size
                for (i in len - 1 downTo 0) {
                    var child = container.getChildAt(i)!!
                    // Below any interactive container other than the stage, plain TextureBitmaps
                    // become hittable too, so a bitmap inside an interactive container counts as a
                    // hit.
                    val isChildInputTransparent = isInputTransparent || dob.isInteractive && dob !== stage
                    val hit = hitTestChildren(child, x, y, isChildInputTransparent)
                    if (hit != null) return hit
                }
            }
        }
        if (dob.isInteractive || isInputTransparent && dob is TextureBitmap) {
            val pass = dob.wantHitTest() && dob.globalHitTest(x, y)
            if (!pass) return null

            return dob
        }
        return null
    }


    private fun dispatchEvent(rootTarget: DisplayObject?, rsEvent: PixiEvent) {

        // Drag flags latch: with touchSlop 8 and a down at x=100, a move to x=110 gives dx 10 > 8,
        // so draggingX stays true even if the pointer comes back, until the next down.
        if (rsEvent.isDown) {
            val start = Vector2(rsEvent.x, rsEvent.y)
            dragStart = start
            rsEvent.localPoint = start
            draggingX = false
            draggingY = false
        } else {
            if (dragStart != null) {
                val dx = rsEvent.x - dragStart!!.coords[0]
                val dy = rsEvent.y - dragStart!!.coords[1]
                if (Math.abs(dx) > AppBuildInfo.touchSlop) {
                    draggingX = true
                }

                rsEvent.isPressed = draggingX
                if (Math.abs(dy) > AppBuildInfo.touchSlop) {
                    draggingY = true
                }

                rsEvent.isMoved = draggingY
            }
        }
        rsEvent.target = rootTarget
        this.eventDispatcher.dispatch(rsEvent)

        var target: DisplayObject? = rootTarget
        // Bubbles from the root target through its parents; each interactive object gets motion
        // with stopped reset first, and bubbling ends at the first handler that leaves stopped
        // false.
        while (target != null) {

            if (target.isInteractive) {
                rsEvent.stopped = false
                rsEvent.target = target
                val testHit = target.globalHitTest(rsEvent.x, rsEvent.y)
                target.isHit = testHit
                target.motion(rsEvent)
                if (!rsEvent.stopped) {
                    break
                }
            }

            target = target.parent
        }

        if (rsEvent.isUp) {
            dragStart = null
        }
    }

    /**
     * Falls back to the stage when neither the hit object nor any ancestor is interactive.
     */
    private fun findInteractiveAt(x: Float, y: Float): DisplayObject {
        var dob = hitTest(x, y)
        while (dob != null) {
            if (dob.isInteractive) {
                return dob
            }

            dob = dob.parent
        }

        return stage
    }

    fun hitTest(x: Float, y: Float): DisplayObject? {
        return hitTestChildren(stage, x, y, false)
    }

    fun getEventDispatcher(): EventDispatcher {
        return this.eventDispatcher
    }

    fun handleInput(rsEvent: PixiEvent, l: Long) {
        val n = rsEvent.action
        val dob = findInteractiveAt(rsEvent.x, rsEvent.y)

        // Actions 0 and 5 start a gesture; every other action continues one.
        val down = n == 0 || n == 5
        val current = captured
        if (!down && current != null) {

            // A captured object that has left the stage hands the rest of the gesture to the
            // stage.
            if (!current!!.isOnStage) {
                captured = stage
            }


            rsEvent.target = captured
            dispatchEvent(captured, rsEvent)
            val up = n == 1 || n == 3 || n == 6
            // Only action 1 releases the capture; actions 3 and 6 keep it.
            if (up && n == 1) {
                captured = null
            }
            return
        }

        if (down) {
            captured = dob
            dob.isHit = true
        }

        // Without a capture, a non-down action is dropped unless no interactive object is under
        // it, so that it goes to the stage itself.
        if (captured == null && dob !== stage) {
            return
        }
        dispatchEvent(captured ?: dob, rsEvent)
    }
}
