/*
 * Builds the second house: one back sprite, six sprites, and a shop scene layer with a night
 * window and a door. It has the same shape as FirstLineHouse0, apart from the back sprite, the
 * door sounds, the entry point and animation mode 2 instead of 1.
 */
package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer

/**
 * Второй дом
 */
class FirstLineHouse1(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()
        // Added with addBackSprite rather than addSprite, unlike the other parts here.
        assets.addBackSprite("w0")
        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")
        assets.addSprite("w5")
        assets.addSprite("w6")

        val loc = SceneLayer(this, 2)
        loc.title = "shop"
        loc.renderer.timeWake = 9f; loc.renderer.timeSleep = 23f

        loc.addItem(NightWindow(loc, "w7"))

        this.door = Door(loc).apply {
            openSound = "door_open-03"
            closeSound = "door_close-01"
            // At scaleFactor 2 the door's entry point becomes (188, 2282).
            enterScreenPoint = Vector2(94 * scaleFactor, 1141 * scaleFactor)
            slideRange = 4

            frontDoorAnimation.setMaxAngle(120f)
            frontDoorAnimation.setMode(2)
        }
        loc.addItem(door)

    }

}
