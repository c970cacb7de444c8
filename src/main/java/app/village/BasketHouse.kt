/*
 * Builds a village house with chimney smoke, a blinking garland lamp and a door. addWidgets lays
 * out windows w1 to w4 and room w5, hangs the door on the w4 layer, and adds a basket decor
 * sprite.
 */
package app.village

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import lamp.LampSprite
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.FireSmoke

class BasketHouse(path: String, width: Float) : BuildingBase(path, width) {
    lateinit var door: Door

    init {
        FireSmoke.attach(this, 15f, 17f, width)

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
        windows.addWindow("w1")
        windows.addWindow("w2")
        windows.addWindow("w3")
        // The last window layer is kept because the door is drawn inside it.
        val container = windows.addWindow("w4")

        door = Door(container)
        door.openSound = "door_open-03"
        door.closeSound = "door_close-01"
        door.enterScreenPoint = Vector2(897 * getScale(), 1105 * getScale())
        // BenchDoorScript aims walkers at the entry x plus up to 8 units either side, e.g. a
        // random 0.25 gives +4.
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(120f)
        door.frontDoorAnimation.setMode(2)
        container.addChild(door)

        windows.createRoom("w5")

        addChild2(DecorSprite("basket", 245f))
    }
}
