/*
 * Fades a figure in while it grows from minScale to maxScale and slides between two random x
 * positions, waits a random delay, then fades it out while shrinking and sliding back, and
 * finishes. onStart picks the sound list, delay, scale and both x positions, then adds mc to the
 * parent. onTick chooses the phase from elapsed time alone. onFinish removes mc only if it is
 * still a child of that parent.
 */
package app.landscape.people

import app.core.Log2
import app.core.Size
import app.random.RandomUtils
import app.script.MotionTween
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.min

class HumanReaction(parent: DisplayObjectContainer): MotionTween() {
    private val parent3 = parent
    var startY: Float = 0f
    var baseX = 0f
    lateinit var mc: DisplayObject
    private var gaspDelay: Float = 0f
    private var elapsed: Float = 0f
    private var startX: Float = 0f
    private var endX: Float = 0f
    private var riseTime: Float = 3000f
    private var fadeDuration: Float = 1000f
    var variant: Int = 0
    var duration: Float = 0f
    var stageWidth: Float = 100f
    var scale: Float = 1f
    var mirrored: Boolean = false

    var minScale: Float = 0.75f
    var maxScale: Float = 1f

    var sounds: Array<String>? = null
        private set

    override fun onFinish() {
        if(parent3.isDisposed) return
        if (mc.parent != parent3) {
            Log2.logSevere("bad parent, mc.parent=${mc.parent}")
            return
        }
        parent3.removeChild(mc)
    }

    override fun onStart() {
        // Variant 1 selects the man sounds; every other value selects the woman sounds.
        sounds = if (variant == 1) manSounds else womanSounds
        elapsed = 0f
        gaspDelay = RandomUtils.randomRange(delayRange)
        mc.scaleX = scale
        if (mirrored) {
            mc.scaleX = -mc.scaleX
        }
        mc.scaleY = scale
        val minX = baseX + DisplayUtil.getWidthOf(mc) / 4
        val maxX = stageWidth - DisplayUtil.getWidthOf(mc) / 4

        mc.scaleX = minScale * scale
        mc.scaleY = minScale * scale

        // startX and endX are drawn independently from the same range, so the slide may go either
        // way or barely move.
        startX = RandomUtils.randomFloat(minX, maxX)
        endX = RandomUtils.randomFloat(minX, maxX)
        mc.x = startX
        mc.y = startY
        mc.alpha = 0f
        parent3.addChild(mc)
    }

    override fun onTick(time: Long) {
        elapsed += time
        var a: Float

        var t: Float = elapsed - riseTime
        if (t < 0) {
            // a is elapsed / riseTime. At elapsed 1500 with riseTime 3000 and the default scales,
            // a is 0.5, the scale factor is 0.875, alpha is 0.5 and x is halfway to endX.
            a =  1 + t / riseTime
            mc.scaleX = scale * (minScale + (maxScale - minScale) * a)
            mc.scaleY = scale * (minScale + (maxScale - minScale) * a)
            mc.x = startX + (endX - startX) * a
            mc.alpha = min(1f, a)
            return
        }

        // During the random delay nothing is changed, so the figure keeps the pose set by the last
        // rise tick.
        t -= gaspDelay
        if (t < 0) {
            return
        }

        t -= fadeDuration
        if (t < 0) {
            // a runs from 0 to 1 over fadeDuration, reversing the rise: scale and alpha shrink and
            // x moves from endX back toward startX.
            a =  1 + t / fadeDuration
            mc.scaleX = scale * (minScale + (maxScale - minScale) * (1 - a))
            mc.scaleY = scale * (minScale + (maxScale - minScale) * (1 - a))
            mc.x = endX + (startX - endX) * a
            mc.alpha = min(1f, 1 - a)
            return
        }

        finish()
    }

    companion object {
        private val delayRange: Size = Size(2000f, 60000f)
        private val manSounds = arrayOf("man_gasp-01", "man_gasp-02")
        private val womanSounds = arrayOf("woman_hmm-01", "woman_hmm-02", "woman_hmm-03", "woman_hmm-04")
    }
}
