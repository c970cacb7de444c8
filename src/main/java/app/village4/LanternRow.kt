/*
 * On construction, adds four LanternSprite children named lantern1_mc through lantern4_mc, since
 * the loop runs for i from 1 to 4 inclusive.
 */
package app.village4

import landscape2.LandscapePart

class LanternRow : LandscapePart() {
    init {
        var i = 1
        while (!(i > 4)) {
            val name = "lantern$i" + "_mc"
            addChild(LanternSprite(name))
            i++
        }
    }

    companion object {
    }
}
