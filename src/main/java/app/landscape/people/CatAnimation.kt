/*
 * Pops a display object up from startY to targetY, holds it there for a random pause, then drops
 * it back before finishing. onStart must run before onTick, because it resets elapsed, draws the
 * pause and adds mc to the parent; onTick picks the phase from elapsed time alone. onFinish
 * removes mc unless the parent is already disposed.
 */
package app.landscape.people

import app.core.Size
import app.random.RandomUtils
import app.script.MotionTween
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class CatAnimation(parent: DisplayObjectContainer): MotionTween() {
    var startX: Float = 0f
    lateinit var mc: DisplayObject
    var endX: Float = 100f
    var startY = 0f
    var targetY = 0f
    private val parent2 = parent
    private var elapsed = 0f
    private var riseDuration: Float = 100f
    private var pauseDuration: Float = 0f
    private var fallDuration: Float = 100f

    override fun onFinish() {
        if (parent2.isDisposed) return
        parent2.removeChild(mc)
    }

    override fun onStart() {
        elapsed = 0f
        pauseDuration = RandomUtils.randomRange(startDurationRange)
        // The x range keeps a quarter of the object's width inside startX and endX.
        val minX = startX + DisplayUtil.getWidthOf(mc) / 4
        val maxX = endX - DisplayUtil.getWidthOf(mc)/4
        mc.x = RandomUtils.randomFloat(minX, maxX)
        mc.y = startY
        parent2.addChild(mc)
    }

    override fun onTick(time: Long) {
        elapsed += time
        val a: Float

        var t: Float = elapsed - riseDuration
        if (t < 0) {
            // t is negative here, so a equals elapsed / riseDuration: at elapsed 50 with the
            // default 100, a is 0.5 and y sits halfway to targetY.
            a =  1 + t / riseDuration
            mc.y = startY + (targetY - startY) * a
            return
        }

        t -= pauseDuration
        if (t < 0) {
            mc.y = targetY
            return
        }

        t -= fallDuration
        if (t < 0) {
            a =  1 + t / fallDuration
            mc.y = targetY + (startY - targetY) * a
            return
        }

        finish()
    }

    companion object {
        val sounds = arrayOf("cat-01")

        /** How long the cat stays up before it drops back, ms. */
        private val startDurationRange = Size(1000f, 3000f)
    }
}
