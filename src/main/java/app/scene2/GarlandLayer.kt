/*
 * Builds the town's lamp garlands at construction: three groups of named LampSprite items, all at
 * pseudo-depth 225, each group with its own style and blink settings, added as children of this
 * part.
 */
package app.scene2

import landscape2.LandscapePart
import lamp.LampSprite

class GarlandLayer : LandscapePart() {

    init {
        for (name in lampGarlandNames) {
            val s = LampSprite(name)
            s.setPseudoZ(225f)
            // Only this first group sets a period override; the other groups leave it unset.
            s.periodOverride = 2000
            s.thresholdOverride = 0.3f
            s.speedOverride = 0.5f
            s.setStyle(1)
            addChild2(s)
        }
        for (name in houseGarlandNames) {
            val s = LampSprite(name)
            s.setPseudoZ(225f)
            s.setStyle(4)
            s.thresholdOverride = 0.2f
            s.speedOverride = 0.5f
            addChild2(s)
        }

        for (name in treeNames) {
            val s = LampSprite(name)
            s.setPseudoZ(225f)
            // Tree lamps get only a style, with no threshold or speed overrides.
            s.setStyle(2)
            addChild2(s)
        }
    }

    companion object {
        private val lampGarlandNames = arrayOf(
            "GarlandLamps",
            "GarlandHouse3",
        )

        private val houseGarlandNames = arrayOf(
            "GarlandHouse2",
            "GarlandFineFood",
        )

        private val treeNames = arrayOf(
            "GarlandTree4",
            "GarlandTree5",
        )
    }
}
