/*
 * Builds the mountains part from the five values in the companion array. Child i is named
 * mountain(i+1)_mc and gets its value both in the constructor and in setScale4. For example, index
 * 2 becomes mountain3_mc with 5000.
 */
package app.landscape2

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class MountainsLandscape : LandscapePart("mountains_mc") {
    init {
        val mountainHeights = mountainHeights
        for (i in mountainHeights.indices) {
            val child = mountainHeights[i]
            val sprite = DecorSprite("mountain" + (i + 1) + "_mc", child)
            sprite.setScale4(child)
            addChild2(sprite)
        }
    }

    companion object {
        private var mountainHeights = floatArrayOf(1e3f, 2e3f, 5e3f, 7e3f, 1e4f)
    }
}
