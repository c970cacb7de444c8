/*
 * Fills the landscape part at construction with eight snowing plants tree0 to tree7, then adds
 * plants fir1 and fir2 without setting snowing.
 */
package app.scene2

import landscape2.LandscapePart

class ForestLayer : LandscapePart() {
    init {
        for (i in 0 until 8) {
            val plant = Plant("tree$i")
            addChild2(plant)
            plant.snowing = true
        }

        var fir = 0
        for (i in 0 until 2) {
            fir++
            val plant = Plant("fir$fir")
            addChild2(plant)
        }
    }

    companion object {
    }
}
