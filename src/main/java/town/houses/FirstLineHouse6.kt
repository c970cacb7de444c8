/*
 * Builds the seventh house: five sprites and two room layers, each with one night window and its
 * own random wake and sleep values. Only the second room holds the door that is stored in door.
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
 * Седьмой дом.
 */
class FirstLineHouse6(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    private companion object {
        /**
         * The upper bound is 10 + 1/6 in float arithmetic, about 10.1667. 1/6f is a float
         * division, so it does not truncate to 0 as the integer division 1/6 would.
         */
        private val widthRange = Size(9.75f, 10 + 1/6f)
        private val heightRange = Size(21f, 21.5f)
    }

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")
        assets.addSprite("w5")


        run {
            val loc = SceneLayer(this, 2)
            // Each room draws separately, so one room might wake at 9.8 and the other at 10.1.
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w6"))
        }

        run {
            val loc = SceneLayer(this, 2)
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w7"))

            // The only Door in this house is built on the second room layer.
            this.door = Door(loc).apply {
                openSound = "door_open-01"
                closeSound = "door_close-03"
                enterScreenPoint = Vector2(1064 * scaleFactor, 1143 * scaleFactor)

                frontDoorAnimation.setMode(2)
                frontDoorAnimation.setMaxAngle(120f)
            }

            loc.addItem(door)
        }
    }

}
