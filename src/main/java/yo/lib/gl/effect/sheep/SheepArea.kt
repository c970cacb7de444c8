package yo.lib.gl.effect.sheep

import navigation.Outline
import random.RandomSource

/**
 * The pasture: the outline the sheep graze in, in unscaled landscape units (x across, y down the
 * screen). Random points are drawn inside its bounds until one falls within the outline.
 */
class SheepArea {
    private var outline: Outline? = null

    fun setOutline(value: Outline) {
        outline = value
    }

    fun contains(x: Float, y: Float): Boolean =
        checkNotNull(outline).containsPoint(x.toDouble(), y.toDouble())

    /** A random point inside the outline, written to [out] as x, y; the bounds centre after many misses. */
    fun randomPoint(out: FloatArray): FloatArray {
        val bounds = checkNotNull(checkNotNull(outline).getBounds())
        for (i in 0 until MAX_TRIES) {
            val x = bounds.x + bounds.width * RandomSource.nextFloat()
            val y = bounds.y + bounds.height * RandomSource.nextFloat()
            if (contains(x, y)) {
                out[0] = x
                out[1] = y
                return out
            }
        }
        out[0] = bounds.x + bounds.width / 2f
        out[1] = bounds.y + bounds.height / 2f
        return out
    }

    private companion object {
        const val MAX_TRIES = 50
    }
}
