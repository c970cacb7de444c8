/*
 * Builds a house with rooms, window-backed rooms and plain windows. The door is placed on its own
 * scene layer. No smoke or garland is added.
 */
package app.village

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.SceneLayer
import house.room.NightWindow

class PlainHouse(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    override fun addWidgets() {
        val windows = requireHost().layersBuilder()
        val body = windows.createRoom("w1")
        body.addChild(NightWindow(body, "w2"))
        windows.createRoom("w3")
        // Window w4 is created and used as the host of room w5; w6 and w7 are paired the same way.
        windows.createWindowRoom(windows.addWindow("w4"), "w5")
        windows.createWindowRoom(windows.addWindow("w6"), "w7")
        windows.addWindow("w8")
        windows.addWindow("w9")
        val container = SceneLayer(this, 1)
        door = Door(container)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        door.enterScreenPoint = Vector2(1103 * getScale(), 1103 * getScale())
        // BenchDoorScript lets walkers target up to 8 units either side of the entry x.
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)
    }
}
