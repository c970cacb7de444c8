package app.landscape.scenery

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseEight(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * Five lit layers before the door's w5, and w6 is added after it.
     */
    protected override fun doCreateWindows() {
        val lib = windowLights.library
        lib.addLitLayer("w1")
        lib.addLitLayer("w2")
        lib.addLitLayer("w3")
        lib.addLitLayer("w4")
        val doorLayer = lib.addLitLayer("w5") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        // The rightmost door in the street, given in unscaled coordinates.
        door.location = Vector2(1372f * scaleFactor, 1157f * scaleFactor)
        door.priority = 8
        door.schedule.setInterval(120f)
        door.schedule.setCapacity(2)
        doorLayer.addDoor(door)
        lib.addLitLayer("w6")
    }
}
