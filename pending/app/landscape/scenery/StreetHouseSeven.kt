package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseSeven(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * The lit w1 comes first, then the unlit door layer w2.
     */
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addWindow("w1")
        val doorLayer = lib.addPlainWindow("w2") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        // Unscaled art coordinates, times scaleFactor.
        door.enterScreenPoint = Vector2(1219f * scaleFactor, 1157f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        doorLayer.addChild(door)
    }
}
