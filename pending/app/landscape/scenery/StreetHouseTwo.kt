package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseTwo(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * w1 is unlit and w2 is the lit door layer.
     */
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addPlainWindow("w1")
        val doorLayer = lib.addWindow("w2") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        // Unscaled art coordinates, times scaleFactor.
        door.enterScreenPoint = Vector2(236f * scaleFactor, 1156f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(180f)
        // The longest interval of these houses, 180, with a single slot.
        door.frontDoorAnimation.setMode(1)
        doorLayer.addChild(door)
    }
}
