package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import app.random.RandomUtils
import app.core.Size

/**
 * Седьмой дом.
 */
class FirstLineHouse6(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {

    lateinit var door: Door

    private companion object {
        /**
         * The upper width bound is 10 + 1/6, roughly 10.1667.
         */
        private val widthRange = Size(9.75f, 10 + 1/6f)
        private val heightRange = Size(21f, 21.5f)
    }

    override fun onBuild() {
        val scene = buildingScene()
        val assets = scene.assets

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")
        assets.addSprite("w4")
        assets.addSprite("w5")


        run {
            // Both layers take separate random sizes from the same ranges; only the second gets
            // the door.
            val loc = SceneLayer(this, 2)
            loc.width = RandomUtils.randomInRange(widthRange)
            loc.height = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w6"))
        }

        run {
            val loc = SceneLayer(this, 2)
            loc.width = RandomUtils.randomInRange(widthRange)
            loc.height = RandomUtils.randomInRange(heightRange)
            loc.addItem(NightWindow(loc, "w7"))

            this.door = Door(loc).apply {
                openAnimation = "door_open-01"
                closeAnimation = "door_close-03"
                position = Vector2(1064 * scaleFactor, 1143 * scaleFactor)

                motion.direction = 2
                motion.speed = 120f
            }

            loc.addItem(door)
        }
    }

}
