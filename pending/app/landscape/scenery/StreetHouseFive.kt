package app.landscape.scenery

import app.landscape.widgets.FireSmoke
import app.core.DebugFlags
import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseFive(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * The lit layers w3 and unlit w4 are added after the door, so their order follows the door
     * layer.
     */
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addWindow("w1")
        val doorLayer = lib.addWindow("w2") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        door.enterScreenPoint = Vector2(965f * scaleFactor, 1132f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        doorLayer.addChild(door)
        lib.addWindow("w3")
        lib.addPlainWindow("w4")
    }

    /**
     * Smoke is skipped in tests. This house uses the offset 100 rather than 30.
     */
    init {
        if (!DebugFlags.isTest) {
            FireSmoke.attach(this, 100F, 5F, pseudoZ)
        }
    }
}
