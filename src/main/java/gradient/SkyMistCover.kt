/*
 * Supplies a two-point mist gradient spanning ratio 0 to 255, built lazily from the landscape fog
 * color at two anchor heights. After invalidate, the gradient is rebuilt on the next read.
 * Invalidate runs when the landscape reports an all or air change, or when SkyModel is resized,
 * and it also flags mist in the model's pending changes. Distance lookups clamp the distance to
 * the model height, turn it into a ratio and read the gradient at that ratio.
 */
package gradient

import color.AlphaColor
import app.gradient.GradientUtil
import app.gradient.GradientControlPoint
import app.core.Log2
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener

class SkyMistCover(private val skyModel: SkyModel) {
    private var initialized = false
    private val alphaColor = AlphaColor()

    /**
     * This listener is added in init and stays registered on the landscape context until dispose
     * removes it.
     */
    private val deltaListener = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta: LandscapeDelta = value.data as LandscapeDelta
            if (delta.all || delta.air) {
                invalidate()
            }
        }
    }

    init {
        skyModel.landscapeContext.changeEvent.add(deltaListener)
    }

    /**
     * This list is reused: getGradientPoints overwrites the color, ratio and alpha of both entries
     * in place, so anyone holding the list sees later rebuilds.
     */
    private val gradientPoints = arrayListOf<GradientControlPoint>(
        GradientControlPoint(0xFFFFFF, 0f, 0f),
        GradientControlPoint(0xFFFFFF, 255f, 0f)
    )

    private fun getAlphaColorForRatio(
        ratio: Float,
        result: AlphaColor,
    ): AlphaColor? {
        val gradient = getGradientPoints() ?: return null
        val alpha = GradientUtil.getLinearAlphaColor(gradient, ratio, result)
        if (alpha == null) {
            Log2.log("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=${ratio}, gradient array...\n$gradient")
            // On a missing point, returns a new fully transparent white instead of filling result.
            return AlphaColor(0xFFFFFF, 0f)
        }
        return alpha
    }

    private fun isReady(): Boolean {
        return true
    }

    fun dispose() {
        skyModel.landscapeContext.changeEvent.remove(deltaListener)
    }

    fun getAlphaColor(dist: Float, result: AlphaColor): AlphaColor {
        // Throws only when getGradientPoints returns null.
        return getAlphaColorAt(dist, result) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Clamps the distance to the sky height and maps it to a ratio in 0..255.
     */
    fun getAlphaColorAt(dist: Float, result: AlphaColor): AlphaColor? {
        var effectiveDist = dist
        val range: Float = skyModel.height
        if (dist < 0f) {
            effectiveDist = 0f
        } else if (dist > range) {
            effectiveDist = range
        }
        // Example: height 400 and dist 100 give 100 / 400 * 255 = 63.75. A negative dist gives 0,
        // and any dist past the height gives 255.
        @Suppress("UnnecessaryVariable") val ratio: Float = effectiveDist / range * 255f
        return getAlphaColorForRatio(ratio, result)
    }


    fun getGradientPoints(): ArrayList<GradientControlPoint>? {
        if (!isReady()) return null
        if (!initialized) {
            initialized = true
            val points = gradientPoints
            val fog = skyModel.landscapeContext.fog
            fun computeFogColor(anchorY: Float, ratio: Float, dstGradient: GradientControlPoint) {
                fog.getFogColorInto(anchorY, alphaColor)
                dstGradient.color = alphaColor.color
                dstGradient.ratio = ratio
                dstGradient.alpha = alphaColor.alpha
            }
            // Fog at anchor 2000 becomes the ratio 0 end and fog at anchor 7000 the ratio 255 end.
            // alphaColor is shared scratch, so each value is copied into its point before the next
            // call.
            computeFogColor(2000f, 0f, points[0])
            computeFogColor(7000f, 255f, points[1])
        }
        return gradientPoints
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun invalidate() {
        initialized = false
        skyModel.markChanged()
    }
}
