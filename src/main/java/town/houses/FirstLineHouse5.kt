/*
 * Builds the sixth house: four sprites and one room layer holding a night window and a door, plus
 * a FireSmoke attachment made at construction. The wake value comes from a range whose bounds are
 * both 6. The sleep value is drawn between 19 and 19.5.
 */
package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import app.random.RandomUtils
import app.core.Size
import app.landscape.widgets.FireSmoke

/**
 * Шестой дом
 */
class FirstLineHouse5(path: String, bmpTextureSize:Float):
    BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    private companion object {
        /**
         * Both bounds are 6, which leaves the draw no spread.
         */
        private val widthRange = Size(6f, 6f)
        private val heightRange = Size(19f, 19.5f)
    }

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")


        run {
            val loc = SceneLayer(this, 2)
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w5"))

            this.door = Door(loc).apply {
                openSound = "door_open-01"
                closeSound = "door_close-01"
                enterScreenPoint = Vector2(908 * scaleFactor, 1153 * scaleFactor)

                // Mode 1 with a maximum angle of 80, a smaller swing limit than the 120 used by
                // most of the neighbouring doors.
                frontDoorAnimation.setMode(1)
                frontDoorAnimation.setMaxAngle(80f)

            }
            loc.addItem(door)
        }
    }

    init {
        // Set once at construction, with the house itself as the target.
        FireSmoke.attach(this, 105f, 10f, 225f)
    }

}
