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

    override fun onBuild() {
        val scene = buildingScene()
        val assets = scene.assets
        // w0 goes on the back layer, behind the w1–w6 sprites.
        assets.addBackSprite("w0")
        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")
        assets.addSprite("w5")
        assets.addSprite("w6")

        val loc = SceneLayer(this, 2)
        loc.tag = "shop"
        // Fixed size 9 by 23, the same as FirstLineHouse0.
        loc.width = 9f; loc.height = 23f

        loc.addItem(NightWindow(loc, "w7"))

        this.door = Door(loc).apply {
            openAnimation = "door_open-03"
            closeAnimation = "door_close-01"
            position = Vector2(94 * scaleFactor, 1141 * scaleFactor)
            zOrder = 4

            motion.speed = 120f
            motion.direction = 2
        }
        loc.addItem(door)

    }

}
