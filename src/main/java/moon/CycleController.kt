package moon

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Maps the lunar cycle onto the 16 shadow frames of [MoonSprite]. A phase of 0 (or 1) is the new
 * moon and 0.5 the full moon; the shadow shrinks toward the full moon from either side.
 */
object CycleController {
    /** Number of shadow frames in the moon atlas. */
    private const val FRAME_COUNT = 16

    /**
     * Returns the shadow index for [phase]: 0 at the new moon (the shadow covers the whole body),
     * rising as the lit part grows, and -1 at the full moon, where no shadow is drawn.
     */
    @JvmStatic
    fun toIndex(phase: Float): Int {
        if (phase.isNaN()) return -1
        val p = phase - floor(phase)
        // 0 at the new moon, 1 at the full moon
        val lit = min(p, 1f - p) * 2f
        val index = (lit * FRAME_COUNT).roundToInt()
        return if (index >= FRAME_COUNT) -1 else index
    }
}
