package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

/**
 * House scenery element
 */
class StreetHouseOne(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * Layers are added in order w1 to w3, and only the door layer is lit.
     */
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addPlainWindow("w1")
        lib.addPlainWindow("w2")
        val doorLayer = lib.addWindow("w3") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        // The door position is in unscaled art pixels, multiplied by scaleFactor.
        door.enterScreenPoint = Vector2(102f * scaleFactor, 1152f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        // This door has an interval of 120 and a capacity of 2.
        door.frontDoorAnimation.setMode(2)
        doorLayer.addChild(door)
    }
}
