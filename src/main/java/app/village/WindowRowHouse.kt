/*
 * Builds a house whose door shares window layer w4 with rooms w5 and w6. The door's entry point
 * lies left of the building origin.
 */
package app.village

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2

class WindowRowHouse(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    override fun addWidgets() {
        val windows = requireHost().layersBuilder()
        windows.addWindow("w1")
        windows.createRoom("w2")
        windows.addWindow("w3")
        val container = windows.addWindow("w4")
        // Rooms w5 and w6 are both hosted on the same w4 layer that later receives the door.
        windows.createWindowRoom(container, "w5")
        windows.createWindowRoom(container, "w6")

        door = Door(container)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-01"
        // A negative x puts the entry point left of the origin, e.g. at scale 1 it is −208.
        door.enterScreenPoint = Vector2(-208 * getScale(), 1094 * getScale())
        door.slideRange = 0
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)
    }
}
