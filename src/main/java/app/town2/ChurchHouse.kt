/*
 * Church building that adds a garland lamp when it is constructed. During setup it creates two
 * rooms through newRoom and builds a scene layer that holds a night window and the front door.
 * door is a lateinit field that is assigned only in onSetup, so reading it before setup has run
 * throws.
 */
package app.town2

import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import interior.BuildingBase
import interior.Door
import lamp.LampSprite

class ChurchHouse(path: String, scale: Float): BuildingBase(path, scale) {

    lateinit var door: Door

    init {
        val lamp = LampSprite("garland")
        lamp.pseudoZ = 310f
        lamp.setIntensity(0.6f)
        lamp.setStyle(2)
        addChild2(lamp)
    }

    override fun onSetup() {
        asHouse().getRoomFactory2().apply {
            newRoom("w1")
            newRoom("w2")
            val layer = SceneLayer(this@ChurchHouse, 1)
            layer.addChild(NightWindow(layer, "w3"))

            door = Door(layer)
            door.openSound = "door_open-02"
            door.closeSound = "door_close-01"
            // The entry point scales with scaleFactor: at 0.5 it becomes (84.5, 522.5).
            door.enterScreenPoint = Vector2(169 * scaleFactor, 1045 * scaleFactor)
            door.slideRange = 8
            door.frontDoorAnimation.setMaxAngle(120f)
            door.frontDoorAnimation.setMode(2)
            layer.addChild(door)
        }
    }
}
