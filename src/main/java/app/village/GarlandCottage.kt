/*
 * Builds a cottage with chimney smoke, a garland lamp, rooms and windows, and a door on the last
 * window layer. Some windows are paired with rooms behind them, and one night window sits inside
 * the body room.
 */
package app.village

import app.landscape.widgets.FireSmoke
import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import lamp.LampSprite
import house.room.NightWindow

class GarlandCottage(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    init {
        FireSmoke.attach(this, 130f, 0f, width)

        val garland = LampSprite("garland")
        garland.pseudoZ = 245f
        garland.periodOverride = 2000
        garland.thresholdOverride = 0.1f
        garland.speedOverride = 0.5f
        garland.setStyle(1)
        addChild2(garland)
    }

    override fun addWidgets() {
        val windows = requireHost().layersBuilder()
        val body = windows.createRoom("w1")
        // The night window w2 is parented to room w1, not to a window layer.
        body.addChild(NightWindow(body, "w2"))
        windows.createRoom("w3")
        windows.addWindow("w4")
        windows.addWindow("w5")
        // Window w6 is created first and then passed as the host for room w7; w8 and w9 follow the
        // same pattern.
        windows.createWindowRoom(windows.addWindow("w6"), "w7")
        windows.createWindowRoom(windows.addWindow("w8"), "w9")
        val container = windows.addWindow("w10")

        door = Door(container)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-01"
        door.enterScreenPoint = Vector2(315 * getScale(), 1103 * getScale())
        // Zero slide range pins walkers to the exact entry x.
        door.slideRange = 0
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)
    }
}
