/*
 * Builds the eighth house: six sprites and one room layer with a night window and a door. The door
 * also limits its left animation by copying the front animation's maximum angle after that angle
 * is set to 90.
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
 * Восьмой дом первой линии
 */
class FirstLineHouse7(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    private companion object {

        /**
         * Equal bounds of 7 leave no spread. heightRange gives a sleep value between 1 and 1.5,
         * which is smaller than the wake value.
         */
        private val widthRange = Size(7f, 7f)
        private val heightRange = Size(1f, 1.5f)
    }

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")

        assets.addSprite("w4")
        assets.addSprite("w5")
        assets.addSprite("w6")

        run {
            val loc = SceneLayer(this, 2)
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w7"))
            this.door = Door(loc).apply {
                openSound = "door_open-01"
                closeSound = "door_close-02"
                enterScreenPoint = Vector2(1271 * scaleFactor, 1157 * scaleFactor)
                slideRange = 4

                frontDoorAnimation.setMaxAngle(90f)
                // Must come after setMaxAngle on the front animation, because it reads
                // frontDoorAnimation.maximumAngle. If moved earlier, it would copy whatever angle
                // the front animation had before.
                leftDoorAnimation.setMaxAngle(frontDoorAnimation.maximumAngle)
                frontDoorAnimation.setMode(2)

            }

            loc.addItem(door)
        }


    }

}
