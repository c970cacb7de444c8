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

    override fun onBuild() {
        val scene = buildingScene()
        val assets = scene.assets

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")

        assets.addSprite("w4")
        assets.addSprite("w5")
        assets.addSprite("w6")
        assets.addSprite("w7")
        val loc = SceneLayer(this, 2)
        loc.tag = "shop"
        // Size of the shop layer, 9 by 23.
        loc.width = 9f; loc.height = 23f
        loc.addItem(NightWindow(loc, "w8"))

        this.door = Door(loc).apply {
            openAnimation = "door_open-01"
            closeAnimation = "door_close-02"
            // The door position is given in texture units and multiplied by scaleFactor; at 0.5 it
            // lands at (-116.5, 573).
            position = Vector2(-233f * scaleFactor, 1146 * scaleFactor)
            zOrder = 4

            // Speed 120 and direction 1; FirstLineHouse1 uses the same speed with direction 2.
            motion.speed = 120f
            motion.direction = 1
        }
        loc.addItem(door)


    }

}
