/*
 * Builds the lanterns_mc part with eight lanterns, lantern1_mc to lantern8_mc, all at pseudo depth
 * 400.
 */
package scenery.airport

import landscape2.LandscapePart

class LanternsGroup : LandscapePart("lanterns_mc") {
    companion object {
    }

    init {
        var index = 0
        while (index < 8) {
            val path = "lantern" + (index + 1) + "_mc"
            addChild2(Lantern(400F, path))
            index += 1
        }
    }
}
