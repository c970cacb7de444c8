/*
 * Builds a house with chimney smoke, four windows and a door hung on the w4 window layer. Window
 * w5 is added before w4, and only w4 is kept as the door's container.
 */
package app.village

import app.landscape.widgets.FireSmoke
import interior.BuildingBase
import interior.Door
import gl.particles.Vector2

class CornerHouse(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    init {
        FireSmoke.attach(this, 137f, 5f, width)
    }

    override fun addWidgets() {
        val windows = requireHost().layersBuilder()
        windows.addWindow("w1")
        windows.addWindow("w2")
        windows.addWindow("w3")
        windows.addWindow("w5")
        val container = windows.addWindow("w4")

        door = Door(container)
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        // The entry point is scaled by the building scale, so it follows the house's drawn size.
        door.enterScreenPoint = Vector2(57 * getScale(), 1100 * getScale())
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)
    }
}
