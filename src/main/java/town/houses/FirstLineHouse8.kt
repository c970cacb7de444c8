/*
 * Builds the last house: one back sprite, four sprites, and one room layer with two night windows
 * and a door. Its companion ranges are the same as those of FirstLineHouse7, so both houses draw
 * wake 7 and sleep between 1 and 1.5 for their rooms.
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
 * Дом последний
 */
class FirstLineHouse8(path: String, bmpTextureSize: Float) : BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    private companion object {
        private val widthRange = Size(7f, 7f)
        private val heightRange = Size(1f, 1.5f)

    }

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        // The back sprite comes first, as in FirstLineHouse1.
        assets.addBackSprite("w0")
        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")


        run {
            val loc = SceneLayer(this, 2)
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w5"))
            loc.addItem(NightWindow(loc, "w6"))
            this.door = Door(loc).apply {
                openSound = "door_open-01"
                closeSound = "door_close-03"
                enterScreenPoint = Vector2(1363 * scaleFactor, 1140 * scaleFactor)

                frontDoorAnimation.setMode(2)
                // A maximum angle of 100, between house 7's 90 and the 120 used by most of the
                // others.
                frontDoorAnimation.setMaxAngle(100f)
            }

            loc.addItem(door)
        }

    }

}
