/*
 * Building that attaches fire smoke when constructed. Its addWidgets registers four windows, w1 to
 * w4, through the layer builder. Window w5 is built separately: it sits as a NightWindow in its
 * own SceneLayer, whose renderer wake and sleep times come from the companion's ranges.
 */
package secondline

import app.landscape.widgets.FireSmoke
import app.random.RandomUtils
import interior.BuildingBase
import app.core.Size
import house.room.SceneLayer
import house.room.NightWindow

class SecondLineHouse8(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    init {
        FireSmoke.attach(this, 70f, 5f, 310f)
    }

    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addWindow("w1")
        l.addWindow("w2")
        l.addWindow("w3")
        l.addWindow("w4")
        // start and end are picked at random from the two ranges
        val layer = SceneLayer(this, 2)
        // Each instance draws its own times, although the ranges are shared by all instances.
        layer.renderer.timeWake = RandomUtils.randomInRange(smallSize)
        layer.renderer.timeSleep = RandomUtils.randomInRange(largeSize)
        layer.addChild(NightWindow(layer, "w5"))
    }
    companion object {
        /**
         * The wake range, 8.5 to 11, ends well before the sleep range, 20 to 23, begins.
         */
        private val smallSize = Size(8.5f, 11f)
        private val largeSize = Size(20f, 23f)
    }
}
