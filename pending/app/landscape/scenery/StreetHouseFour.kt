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
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addWindow("w1")
        lib.addWindow("w2")
        val doorLayer = lib.addWindow("w3") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        door.enterScreenPoint = Vector2(820f * scaleFactor, 1154f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(1)
        doorLayer.addChild(door)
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
