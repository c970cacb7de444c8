/*
 * Configures a Rover street actor whose color is drawn at random from a two-entry palette.
 */
package valrarex

import app.registry.Registry
import random.RandomSource
import app.street.StreetLife

class RoverSymbol(streetLife: StreetLife) : CarActor(streetLife, "RoverSymbol") {
    companion object RoverCompanion {
        private val colorPalette = intArrayOf(0x222222, 0x215421)
    }

    init {
        setBaseScale(166.0f)
        setWheelScale(14.8f)
        addHeadLight(77f, -33f)
        // The random draw times the palette size is truncated to an index: a draw of 0.7 gives
        // 1.4, which is index 1.
        colorIndex = colorPalette[(colorPalette.size * RandomSource.nextDouble()).toInt()]
        defaultSymbolNames = arrayOf(Registry.getSymbolName(3))

    }
}
