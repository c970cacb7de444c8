package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseTwo(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * w1 is unlit and w2 is the lit door layer.
     */
    protected override fun doCreateWindows() {
        val lib = windowLights.library
        lib.addLayer("w1")
        val doorLayer = lib.addLitLayer("w2") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        // Unscaled art coordinates, times scaleFactor.
        door.location = Vector2(236f * scaleFactor, 1156f * scaleFactor)
        door.priority = 8
        door.schedule.setInterval(180f)
        // The longest interval of these houses, 180, with a single slot.
        door.schedule.setCapacity(1)
        doorLayer.addDoor(door)
    }
}
