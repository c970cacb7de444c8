/*
 * Root village part at pseudo-depth 200. It adds the palm grove, houses, lantern row and a
 * background decor sprite, in that order.
 */
package app.village4

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class VillageScene : LandscapePart("village_mc") {

    init {
        setPseudoZ(200f)
        addChild(PalmGrove())
        addChild(VillageHouses())
        addChild(LanternRow())
        addChild(DecorSprite("greenBack1_mc", 200f))
    }

    companion object {
    }
}
