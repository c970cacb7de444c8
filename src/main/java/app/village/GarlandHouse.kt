/*
 * Builds a house with a garland lamp and a single randomly offset layer. Two night windows and the
 * door are placed on that layer. No chimney smoke is attached here.
 */
package app.village

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import lamp.LampSprite
import app.core.Size
import house.room.SceneLayer
import house.room.NightWindow

class GarlandHouse(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    /**
     * Holds the layer built in addWidgets; stays null until then.
     */
    private var windowLayer: SceneLayer? = null

    init {
        val garland = LampSprite("garland")
        garland.pseudoZ = 245f
        garland.periodOverride = 2000
        garland.thresholdOverride = 0.1f
        garland.speedOverride = 0.5f
        garland.setStyle(1)
        addChild2(garland)
    }

    override fun addWidgets() {
        val container = SceneLayer(this, 2)
        windowLayer = container
        // Each call takes new offsets from random() on the shared companion sizes, so windows and
        // door shift together.
        container.offsetX = largeSize.random()
        container.offsetY = smallSize.random()
        container.addChild(NightWindow(container, "w1"))
        container.addChild(NightWindow(container, "w2"))
        // slideRange is not set here, so the door keeps Door's default.
        door = Door(container)
        door.openSound = "door_open-01"
        door.closeSound = "door_close-03"
        door.enterScreenPoint = Vector2(683 * getScale(), 1119 * getScale())
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)
    }

    companion object {
        /**
         * Shared by all instances and never modified in the shown code.
         */
        private val largeSize = Size(6.75f, 7.1666665f)
        private val smallSize = Size(0f, 0.5f)
    }
}
