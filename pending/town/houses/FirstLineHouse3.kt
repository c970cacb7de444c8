package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer

class FirstLineHouse3(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {


    /**
     * The balcony part is a child of this house, so it is attached, started and detached together
     * with the house.
     */
    private val balconyScene = BalconyScene()

    lateinit var cafeRoom: SceneLayer
        private set
    lateinit var door: Door

    override fun onBuild() {
        val scene = buildingScene()
        val assets = scene.assets

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")

        assets.addSprite("w4")

        assets.addSprite("w5"); assets.addSprite("w6")
        assets.addSprite("w7")

        val loc = SceneLayer(this, 2)
        // Exposed read-only so outside code can reach the cafe layer; it is set only in onBuild.
        cafeRoom = loc
        loc.width = 9f
        // Height is 1 here, against 23 in houses 0 and 1.
        loc.height = 1f
        loc.addItem(NightWindow(loc, "w8"))
        this.door = Door(loc).apply {
            openAnimation = "door_open-02"
            closeAnimation = "door_close-01"
            position = Vector2(450 * scaleFactor, 1147 * scaleFactor)

            motion.speed = 120f
            motion.direction = 2

        }
        loc.addItem(door)
    }

    init {
        addChild2(balconyScene)

    }







}
