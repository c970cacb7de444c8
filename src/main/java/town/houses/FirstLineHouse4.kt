/*
 * Builds the fifth house from three back sprites, one front sprite, a two-part scene layer whose
 * second part gets a HouseEffect, two more sprites, and one room layer with three night windows
 * and a door. The init block attaches FireSmoke to the house. The wake and sleep values are random
 * for each instance, and the sleep draw can pass 24 before it is folded back below 24.
 */
package town.houses

import interior.BuildingBase
import interior.Door
import effect.HouseEffect
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import app.random.RandomUtils
import app.core.Size
import app.landscape.widgets.FireSmoke

/**
 * Дом пятый
 */
class FirstLineHouse4(path: String, bmpTextureSize:Float):
    BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    private companion object {
        /**
         * Bounds for the random timeWake draw. heightRange, documented below, feeds timeSleep.
         */
        private val widthRange = Size(10.5f, 11f)
        /**
         * Sleep time from 23:00 to 1:00 past midnight, taken modulo 24 where it is drawn.
         */
        private val heightRange = Size(23f, 25f)
    }

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        assets.addBackSprite("w1")
        assets.addBackSprite("w2")
        assets.addBackSprite("w3")
        // This is the only front sprite among these houses.
        assets.addFrontSprite("w4")

        run {
            val layer = assets.createSceneLayer()
            assets.addLayerPart(layer, "w5")
            val part = assets.addLayerPart(layer, "w6")
            // Built around the part w6, and the result is not kept in any field here.
            HouseEffect(part)
        }

        assets.addSprite("w7"); assets.addSprite("w8")


        run {
            val loc = SceneLayer(this, 2)
            loc.renderer.timeWake = RandomUtils.randomInRange(widthRange)
            // The modulo folds draws back below 24: a draw of 24.4 becomes 0.4, while 23.7 stays
            // 23.7.
            loc.renderer.timeSleep = RandomUtils.randomInRange(heightRange) % 24

            loc.addItem(NightWindow(loc, "w9"))
            loc.addItem(NightWindow(loc, "w10"))
            loc.addItem(NightWindow(loc, "w11"))

            this.door = Door(loc).apply {
                openSound = "door_open-01"
                closeSound = "door_close-01"
                enterScreenPoint = Vector2(813 * scaleFactor, 1147 * scaleFactor)

                frontDoorAnimation.setMaxAngle(120f)
                frontDoorAnimation.setMode(2)

            }
            loc.addItem(door)
        }
    }

    init {
        // Attached once, when the house is constructed, with fixed arguments.
        FireSmoke.attach(this, 71f, 14f, 225f)
    }

}
