/*
 * Mini mart building whose setup places a night window in a scene layer shifted by random offsets.
 */
package app.town2

import app.core.Size
import app.random.RandomUtils
import house.room.NightWindow
import house.room.SceneLayer
import interior.BuildingBase

class MiniMart(path: String, scale: Float) : BuildingBase(path, scale) {

    companion object {
        private val rangeSmall = Size(6f,6.1f)
        private val rangeLarge = Size(23f,23f)
    }

    override fun onSetup() {
        val layer2 = SceneLayer(this, 2)
        // Both offsets are drawn afresh on each setup from the two fixed ranges.
        layer2.offsetX = RandomUtils.randomInRange(rangeSmall)
        layer2.offsetY = RandomUtils.randomInRange(rangeLarge)
        layer2.addChild(NightWindow(layer2, "w1"))
    }
}
