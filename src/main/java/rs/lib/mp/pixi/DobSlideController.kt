/*
 * Animates a display object sliding out to, or back in from, whichever edge of its box is nearest.
 * start() measures the distance to the left, right, top and bottom edges and picks an axis and an
 * off-box coordinate. For slide-in it first moves the object off-box and tweens it back. A 450 ms
 * tween runs on that axis, and when it ends a SlideCompleteEvent is dispatched and a slid-out
 * object is hidden. box must be set before start() is called.
 */
package rs.lib.mp.pixi

import animator.Animation
import animator.AnimationListenerAdapter
import animator.Tween
import app.ui3.ContainerPart
import landscape.pixi.tween.DisplayObjectTweens
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

class DobSlideController(private val dob: DisplayObject) {
    val eventDispatcher = EventDispatcher()
    private val slideEvent = SlideCompleteEvent()
    private var slideInProgress = false
    private var tween: Tween? = null
    // 1 slides in, 2 slides out
    var direction: Int = 1
    lateinit var box: ContainerPart;
    val isSlideInProgress: Boolean
        get() = slideInProgress

    inner class SlideCompleteEvent : Event("DobSlideController")

    fun stopTween() {
        /**
         * Requires a tween to exist; calling this before start() throws.
         */
        tween!!.cancel()
        tween!!.dispose()
        tween = null
    }

    fun start() {
        val tween1 = tween
        if (tween1 != null && tween1.isRunning()) {
            tween1.cancel()
        }
        // Off stage there is nothing to animate, so completion is reported at once with no
        // movement.
        if (dob.stage == null) {
            eventDispatcher.dispatch(slideEvent)
            return
        }
        slideInProgress = true
        // Out direction could be left (1), right (2), top (3) or bottom (4),
        // whichever edge of the box is nearest.
        var distance = dob.x
        // Off-left target: the object's right edge lands at x = 0.
        var dirOutX = 0 - (dob.x + DisplayUtil.getWidthOf(dob))
        val testDistance = box.getWidth() - (dob.x + DisplayUtil.getWidthOf(dob))
        var outDirection: Int
        // Example: box 100 wide, object at x = 10 with width 20. The left gap is 10 and the right
        // gap is 70, so it leaves left with target -30.
        if (testDistance < distance) {
            dirOutX = box.getWidth()
            distance = testDistance
            outDirection = 2
        } else {
            outDirection = 1
        }
        val y = dob.y
        var dirOutY: Float
        if (y < distance) {
            dirOutY = -(dob.y + DisplayUtil.getHeightOf(dob))
            outDirection = 3
            distance = y
        } else {
            dirOutY = 0f
        }
        // The bottom test does not lower distance, since it is the last comparison.
        if (box.getHeight() - (dob.y + DisplayUtil.getHeightOf(dob)) < distance) {
            dirOutY = box.getHeight()
            outDirection = 4
        }
        val horizontal = outDirection == 1 || outDirection == 2
        // Sliding in starts outside the box and moves back to the current position
        if (direction == 1) {
            if (horizontal) {
                val temp = dob.x
                // For direction 1 the object jumps to the off-box spot and the tween target
                // becomes its old position.
                dob.x = dirOutX
                dirOutX = temp
            } else {
                val temp = dob.y
                dob.y = dirOutY
                dirOutY = temp
            }
        }

        tween?.cancel()

        val t: Tween
        if (horizontal) {
            t = DisplayObjectTweens.xTween(dob)
        } else {
            t = DisplayObjectTweens.yTween(dob)
            // The vertical target is carried in dirOutX so one setTargetValue call serves both
            // axes.
            dirOutX = dirOutY
        }
        tween = t

        t.setDuration(450L)
        t.addListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                slideInProgress = false
                eventDispatcher.dispatch(slideEvent)
                if (direction == 2) {
                    dob.isVisible = false
                }
            }
        });
        // Made visible before starting so a slide-in is seen from its first frame.
        dob.isVisible = true
        t.setTargetValue(dirOutX)
        t.start()
    }

    companion object {
    }
}
