package app.landscape.scenery

import app.landscape.widgets.FireSmoke
import app.core.DebugFlags
import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class StreetHouseFour(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door

    /**
     * All three layers are lit, including the door layer w3.
     */
    protected override fun doCreateWindows() {
        val lib = windowLights.library
        lib.addLitLayer("w1")
        lib.addLitLayer("w2")
        val doorLayer = lib.addLitLayer("w3") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        door.location = Vector2(820f * scaleFactor, 1154f * scaleFactor)
        door.priority = 8
        door.schedule.setInterval(120f)
        door.schedule.setCapacity(1)
        doorLayer.addDoor(door)
    }

    /**
     * Smoke is left out in test runs.
     */
    init {
        if (!DebugFlags.isTest) {
            // The offsets 30 and 5 place the smoke relative to this house.
            FireSmoke.attach(this, 30F, 5F, pseudoZ)
        }
    }
}
