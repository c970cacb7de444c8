/*
 * Builds a house block: the constructor adds a clock, a central flower sprite, a name board and
 * three boards tinted "light", all at 170. addWidgets then asks the host's layers builder for four
 * plain windows and puts a door on three of them, giving each door its open and close sound names,
 * a scaled entry point, a slide range and swing limits. door1 and door3 share the 01 sounds, slide
 * range 8 and a 120-degree front swing, and differ only in animation mode. door2 has the 02
 * sounds, slide range 20 and 100-degree limits on both its left and front animations. The lateinit
 * door fields are set only inside addWidgets, so reading them before that call throws.
 */
package app.landscape.scenery

import app.clock2.Clock
import app.landscape.widgets.DecorSprite
import interior.BuildingBase
import interior.Door
import gl.particles.Vector2

class HouseBlockLandscape(path: String, scale: Float): BuildingBase(path, scale) {
    lateinit var door1: Door
    lateinit var door2: Door
    lateinit var door3: Door

    init {
        Clock("clock", 170f).also { add(it) }
        DecorSprite("flowers_center", 170f).also {
            add(it)
        }

        LocationTitleItem("name_board", 170f).also {
            add(it)
        }

        DecorSprite("board1", 170f).also {
            it.baseColor = "light"
            add(it)
        }
        DecorSprite("board2", 170f).also {
            it.baseColor = "light"
            add(it)
        }
        DecorSprite("board3", 170f).also {
            it.baseColor = "light"
            add(it)
        }
    }

    override fun addWidgets() {
        val door_open_1 = "door_open-01"
        val door_close_1 = "door_close-01"
        val door_open_2 = "door_open-02"
        val door_close_2 = "door_close-02"
        val assets = requireHost().layersBuilder()
        val layer1 = assets.addPlainWindow("w1")
        this.door1 = Door(layer1, "door1")
        this.door1.openSound = door_open_1
        this.door1.closeSound = door_close_1
        // The entry point is given in unscaled units and multiplied by scaleFactor, so with
        // scaleFactor 0.5 this gives (226.5, 578).
        this.door1.enterScreenPoint = Vector2(453 * scaleFactor, 1156 * scaleFactor)
        this.door1.slideRange = 8
        this.door1.frontDoorAnimation.setMaxAngle(120f)
        this.door1.frontDoorAnimation.setMode(1)

        // The door is drawn as a child of its own window layer.
        layer1.addChild(this.door1)

        // "w2" is created with no door, and its layer is not kept.
        assets.addPlainWindow("w2")

        val layer3 = assets.addPlainWindow("w3")
        this.door3 = Door(layer3, "door3")
        this.door3.openSound = door_open_1
        this.door3.closeSound = door_close_1
        this.door3.enterScreenPoint = Vector2(753 * scaleFactor, 1156 * scaleFactor)
        this.door3.slideRange = 8
        this.door3.frontDoorAnimation.setMaxAngle(120f)
        this.door3.frontDoorAnimation.setMode(2)

        layer3.addChild(this.door3)

        val layer4 = assets.addPlainWindow("w4")
        this.door2 = Door(layer4, "door2")
        this.door2.openSound = door_open_2
        this.door2.closeSound = door_close_2
        this.door2.enterScreenPoint = Vector2(660 * scaleFactor, 1156 * scaleFactor)
        // This door slides 20 where the other two slide 8, and it is the only door given a
        // left-door angle limit.
        this.door2.slideRange = 20
        this.door2.leftDoorAnimation.setMaxAngle(100f)
        this.door2.frontDoorAnimation.setMaxAngle(100f)
        this.door2.frontDoorAnimation.setMode(2)

        layer4.addChild(this.door2)


    }

}
