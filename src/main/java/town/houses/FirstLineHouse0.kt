/*
 * Builds the first house's layers: seven plain sprites, then a shop scene layer with one night
 * window and a door whose sounds, entry point and swing are configured. The public door field is
 * set only once addWidgets has run.
 */
package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer

/**
 * Первый дом
 */
class FirstLineHouse0(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")

        assets.addSprite("w4")
        assets.addSprite("w5")
        assets.addSprite("w6")
        assets.addSprite("w7")
        val loc = SceneLayer(this, 2)
        loc.title = "shop"
        // Fixed wake and sleep values of 9 and 23, rather than the random draws used by several
        // neighbouring houses.
        loc.renderer.timeWake = 9f; loc.renderer.timeSleep = 23f
        loc.addItem(NightWindow(loc, "w8"))

        this.door = Door(loc).apply {
            openSound = "door_open-01"
            closeSound = "door_close-02"
            // The entry point scales with scaleFactor. At scaleFactor 0.5 it is (-116.5, 573),
            // with a negative x.
            enterScreenPoint = Vector2(-233f * scaleFactor, 1146 * scaleFactor)
            slideRange = 4

            frontDoorAnimation.setMaxAngle(120f)
            frontDoorAnimation.setMode(1)
        }
        loc.addItem(door)


    }

}
