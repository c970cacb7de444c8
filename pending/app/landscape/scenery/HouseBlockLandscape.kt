package app.landscape.scenery

import app.clock2.Clock
import app.landscape.widgets.DecorSprite
import interior.BuildingBase
import interior.Door
import gl.particles.Vector2

/**
 * Building with three doors on layers w1, w3 and w4 plus decorative sprites; door1 to door3 are
 * set only once addDoors has run.
 */
class HouseBlockLandscape(path: String, scale: Float): BuildingBase(path, scale) {
    lateinit var door1: Door
    lateinit var door2: Door
    lateinit var door3: Door

    init {
        Clock("clock", 170f).also { add(it) }
        DecorSprite("flowers_center", 170f).also {
            add(it)
        }

        ExtraController("name_board", 170f).also {
            add(it)
        }

        // The boards share the light named "light".
        DecorSprite("board1", 170f).also {
            it.lightName = "light"
            add(it)
        }
        DecorSprite("board2", 170f).also {
            it.lightName = "light"
            add(it)
        }
        DecorSprite("board3", 170f).also {
            it.lightName = "light"
            add(it)
        }
    }

    /**
     * Doors 1 and 3 share the -01 sounds and an 8-frame opening; the wider door2 uses the -02
     * sounds, 20 frames and a 100-wide entrance.
     */
    override fun addDoors() {
        val door_open_1 = "door_open-01"
        val door_close_1 = "door_close-01"
        val door_open_2 = "door_open-02"
        val door_close_2 = "door_close-02"
        val assets = this.parentLandscape.layers
        val layer1 = assets.getLayer("w1")
        this.door1 = Door(layer1, "door1")
        this.door1.openSoundName = door_open_1
        this.door1.closeSoundName = door_close_1
        this.door1.location = Vector2(453 * scaleFactor, 1156 * scaleFactor)
        this.door1.openFrameCount = 8
        this.door1.exit.width = 120f
        // Exit directions differ: door1 faces 1, door2 and door3 face 2.
        this.door1.exit.direction = 1

        layer1.addDoor(this.door1)

        // Layer w2 is looked up, but no door is added to it.
        assets.getLayer("w2")

        val layer3 = assets.getLayer("w3")
        this.door3 = Door(layer3, "door3")
        this.door3.openSoundName = door_open_1
        this.door3.closeSoundName = door_close_1
        this.door3.location = Vector2(753 * scaleFactor, 1156 * scaleFactor)
        this.door3.openFrameCount = 8
        this.door3.exit.width = 120f
        this.door3.exit.direction = 2

        layer3.addDoor(this.door3)

        val layer4 = assets.getLayer("w4")
        this.door2 = Door(layer4, "door2")
        this.door2.openSoundName = door_open_2
        this.door2.closeSoundName = door_close_2
        this.door2.location = Vector2(660 * scaleFactor, 1156 * scaleFactor)
        this.door2.openFrameCount = 20
        this.door2.entrance.width = 100f
        this.door2.exit.width = 100f
        this.door2.exit.direction = 2

        layer4.addDoor(this.door2)


    }

}
