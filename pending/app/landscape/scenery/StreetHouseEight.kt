package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseEight(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * Five lit layers before the door's w5, and w6 is added after it.
     */
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addWindow("w1")
        lib.addWindow("w2")
        lib.addWindow("w3")
        lib.addWindow("w4")
        val doorLayer = lib.addWindow("w5") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        // The rightmost door in the street, given in unscaled coordinates.
        door.enterScreenPoint = Vector2(1372f * scaleFactor, 1157f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        doorLayer.addChild(door)
        lib.addWindow("w6")
    }
}
