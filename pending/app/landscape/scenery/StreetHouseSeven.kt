package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseSeven(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * The lit w1 comes first, then the unlit door layer w2.
     */
    protected override fun doCreateWindows() {
        val lib = windowLights.library
        lib.addLitLayer("w1")
        val doorLayer = lib.addLayer("w2") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        // Unscaled art coordinates, times scaleFactor.
        door.location = Vector2(1219f * scaleFactor, 1157f * scaleFactor)
        door.priority = 8
        door.schedule.setInterval(120f)
        door.schedule.setCapacity(2)
        doorLayer.addDoor(door)
    }
}
