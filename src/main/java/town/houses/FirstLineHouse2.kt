/*
 * Builds the third house from four sprites, one scene layer made of two parts, and two room
 * layers. Each room layer draws its wake and sleep values separately from the companion ranges, so
 * two rooms of the same house get different values. Only the first room has a door. The second
 * holds three night windows.
 */
package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import app.random.RandomUtils
import app.core.Size

/**
 * Дом №3
 */
class FirstLineHouse2(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {

    companion object {
        /**
         * These bounds feed RandomUtils.randomInRange for timeWake, and heightRange feeds
         * timeSleep, whatever the names suggest.
         */
        private val widthRange = Size(8.5f, 9.1f)
        private val heightRange = Size(19f, 19.5f)
    }

    lateinit var door: Door

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()
        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")

        run {
            // Parts w5 and w6 are grouped into one layer made by the builder, not into a
            // SceneLayer of their own.
            val layer = assets.createSceneLayer()
            assets.addLayerPart(layer, "w5")
            assets.addLayerPart(layer, "w6")
        }

        run {
            val loc = SceneLayer(this, 2)
            // Each room draws afresh, for example 8.8 here and 8.6 for the next room.
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w7"))

            // Unlike houses 0 and 1, slideRange is not set here, so it keeps whatever value Door
            // gives it.
            this.door = Door(loc).apply {
                openSound = "door_open-02"
                closeSound = "door_close-02"
                enterScreenPoint = Vector2(180 * scaleFactor, 1157 * scaleFactor)

                frontDoorAnimation.setMaxAngle(120f)
                frontDoorAnimation.setMode(2)
            }
            loc.addItem(door)

        }

        run {
            val loc = SceneLayer(this, 2)
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w8"))
            loc.addItem(NightWindow(loc, "w9"))
            loc.addItem(NightWindow(loc, "w10"))

        }
    }

}
