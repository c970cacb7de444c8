/*
 * Train that fixes, per instance, the carriage wall color, whether windows are open and a time
 * factor that sets how full its carriages are. colorIndex starts at -1 and timeFactor at 0, so
 * updateTimeFactor must run before the carriages read them.
 */
package app.train

import app.random.WeightedSelector
import landscape2.LandscapeView3
import app.core.Log2
import kotlin.math.min
import kotlin.random.Random

class PassengerTrain(
    landscapeView: LandscapeView3
) : Train(landscapeView, "passenger") {

    companion object {
        /**
         * Shared by all instances and used only to log a rotating test index.
         */
        private var instanceCount = 0
    }

    private var timeFactor = 0f
    private val colorPalette = WeightedSelector(
        arrayOf(
            Pair(0.1f, 0x7C3131),
            Pair(0.3f, 0x385675),
            Pair(0.6f, 0x517840)
        )
    )
    private var colorIndex = -1
    private val isWindowOpen = Random.nextFloat() < 0.5

    init {
        Log2.i("testColorIndex=" + (instanceCount % colorPalette.size))
        instanceCount++
    }

    fun getColorIndex(): Int = colorIndex

    fun isWindowOpen(): Boolean = isWindowOpen

    fun getTimeFactor(): Float = timeFactor

    fun updateTimeFactor() {
        // The color is picked once, on the first call; later calls keep it.
        if (colorIndex == -1) {
            colorIndex = colorPalette.pick()
        }
        val hour = context.moment.localRealHour
        var factor = PassengerFactory.getDensityCurve().valueAt(hour) as Float

        // Quiet hours are sometimes doubled or forced full, and busy hours sometimes halved or
        // forced to 0.1; e.g. 0.4 becomes 0.8 with a 20 percent chance, and a later 10 percent
        // draw overrides either result with 1.
        if (factor < 0.5) {
            if (Random.nextFloat() < 0.2) factor *= 2f
            if (Random.nextFloat() < 0.1) factor = 1f
        } else {
            if (Random.nextFloat() < 0.2) factor /= 2f
            if (Random.nextFloat() < 0.1) factor = 0.1f
        }
        timeFactor = min(1f, factor)
    }

    fun setColorIndex(value: Int) {
        colorIndex = value
    }
}
