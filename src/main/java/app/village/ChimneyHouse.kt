/*
 * Builds a house with chimney smoke, windows, rooms and a door. The door sits on its own layer
 * rather than a window layer. After scene colouring, the chimney and a snow sprite are recoloured.
 */
package app.village

import app.landscape.widgets.FireSmoke
import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.SceneLayer

class ChimneyHouse(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    init {
        FireSmoke.attach(this, 171f, 0f, width)
    }

    override fun addWidgets() {
        val windows = requireHost().layersBuilder()
        windows.createRoom("w1")
        windows.addWindow("w2")
        windows.addWindow("w3")
        windows.createRoom("w4")
        windows.createRoom("w5")
        windows.createRoom("w6")
        // A separate layer holds the door, since every window here is created without being kept.
        val container = SceneLayer(this, 1)
        door = Door(container)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-01"
        door.enterScreenPoint = Vector2(1261 * getScale(), 1113 * getScale())
        // Zero slide range means BenchDoorScript targets exactly the door's entry x.
        door.slideRange = 0
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)
    }

    override fun onColorsApplied(ct: FloatArray, airCt: FloatArray, isNight: Boolean) {
        // HouseScene.updateColors has lit the body and the "light" channel by distance already.
        // The chimney copies the body transform, so it must come after the body has been lit.
        container.getChildByNameOrNull("chimney")?.setColorTransform(ct)
        // Missing children are skipped by the safe calls. The snow sprite gets a transform looked
        // up under "snow" at the house's pseudoZ instead of the body transform.
        container.getChildByNameOrNull("snow2")?.let {
            val fs = it.requestColorTransform()
            context2.findColorTransform(fs, pseudoZ, "snow")
            it.applyColorTransform()
        }
    }
}
