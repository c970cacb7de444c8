/*
 * Represents one garland bulb: it tints its display object with a fixed colour and an alpha that
 * follows a triangle wave over the host's elapsed time, with a random phase per bulb. Period,
 * threshold, depth, speed and intensity are read from the LampFlicker host on each use.
 */
package lamp

import color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.abs
import kotlin.random.Random

class LampBulb(private val host: LampFlicker, dob: DisplayObject, color: Int) {
    private val displayObject: DisplayObject
    private var offset: Float
    private val randomOffset: Float
    private var colorValue: Int
    private var bulb: DisplayObject? = null
    private var glow: DisplayObject? = null

    init {
        // NaN means update has not run yet, so the first call always recomputes the tint.
        offset = Float.NaN
        colorValue = color
        this.displayObject = dob
        if (dob is DisplayObjectContainer) {
            val container = dob as DisplayObjectContainer
            container.isInteractive = false
            bulb = container.getChildByNameOrNull("bulb")
            glow = container.getChildByNameOrNull("glow")
            if (glow != null) {
                ColorTransform.setTint(glow!!.requestColorTransform(), 0xffffff, host.intensity)
                glow!!.applyColorTransform()
            }
        }
        if (dob is TextureBitmap) {
            (dob as TextureBitmap).setFrameMode(1)
        }
        ColorTransform.setTint(dob.requestColorTransform(), colorValue, 0f)
        dob.applyColorTransform()
        // Random phase in [0,1) keeps bulbs pulsing out of step.
        randomOffset = Random.nextFloat()
    }

    fun setScale(scale: Float) {
        displayObject.scaleX = scale
        displayObject.scaleY = scale
    }

    /**
     * offset grows by host.speed per call and the tint is recomputed once it reaches 1, e.g. speed
     * 0.25 recomputes every fourth call and speed 1 every call.
     */
    fun update() {
        if (!offset.isNaN()) {
            offset += host.speed
            if (offset < 1f) {
                return
            }
        }
        offset = 0f
        // Triangle wave in [0,1]: with elapsed 875, period 3500 and randomOffset 0 the phase is
        // 0.25, giving |0.5 - 1| = 0.5. Elapsed 0 forces full value.
        var value = abs((host.elapsed.toDouble() / host.period + randomOffset) % 1.0 * 2 - 1).toFloat()
        if (host.elapsed == 0L) {
            value = 1f
        }
        val bgValue = host.threshold
        var alpha = 0f
        // Values below threshold give alpha 0; above it alpha scales linearly, e.g. threshold 0.5,
        // depth 1, value 0.75 gives 0.5.
        if (!(value < bgValue)) {
            alpha = host.depth * (value - bgValue) / (1 - bgValue)
        }
        ColorTransform.setTint(displayObject.requestColorTransform(), colorValue, alpha)
        displayObject.applyColorTransform()
    }
}
