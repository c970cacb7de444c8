/*
 * Moves a display object horizontally at a constant speed from one edge of a span to the other. It
 * finishes the tween once the object reaches the far edge. The sign of speed sets the direction,
 * and onFinish removes the object unless the parent is disposed.
 */
package app.landscape.people

import app.script.MotionTween
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class WalkingActor(parent: DisplayObjectContainer): MotionTween() {
    var startX: Float = 0f
    lateinit var mc: DisplayObject
    var centerX: Float = 100f
    private val parent4 = parent
    private var leftX: Float = 0f
    private var rightX: Float = 0f
    private var currentX = 0f
    var speed = 1f // in pixels per second

    override fun onFinish() {
        if(parent4.isDisposed) return
        parent4.removeChild(mc)
    }

    override fun onStart() {
        leftX = startX - DisplayUtil.getWidthOf(mc) / 2
        rightX = centerX + DisplayUtil.getWidthOf(mc) / 2
        currentX = if (speed > 0f)
            leftX
        else
            rightX
        mc.x = currentX
        parent4.addChild(mc)
    }

    override fun onTick(time: Long) {
        // time is divided by 1000 because speed is per second: a tick of 16 at speed 50 moves 0.8
        // pixels.
        val dx = time * speed / 1000f
        currentX += dx
        var end = false
        if (dx > 0) {
            if (currentX > rightX) {
                currentX = rightX
                end = true
            }
        } else {
            if (currentX < leftX) {
                currentX = leftX
                end = true
            }
        }
        mc.x = currentX
        if (end) {
            finish()
        }
    }
}
