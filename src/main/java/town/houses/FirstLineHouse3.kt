/*
 * Builds the fourth house: seven sprites plus a cafe scene layer with a night window and a door.
 * The init block also attaches a BalconyScene as a child. The room layer is published through
 * cafeRoom, which can be read from outside but is assigned only in addWidgets.
 */
package town.houses

import interior.BuildingBase
import interior.Door
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer

class FirstLineHouse3(path: String, bmpTextureSize:Float): BuildingBase(path, bmpTextureSize) {


    /**
     * Created together with the house and added as a child in the init block below.
     */
    private val balconyScene = BalconyScene()

    lateinit var cafeRoom: SceneLayer
        private set
    lateinit var door: Door

    override fun addWidgets() {
        val building = requireHost()
        val assets = building.layersBuilder()

        assets.addSprite("w1")
        assets.addSprite("w2")
        assets.addSprite("w3")

        assets.addSprite("w4")

        assets.addSprite("w5"); assets.addSprite("w6")
        assets.addSprite("w7")

        val loc = SceneLayer(this, 2)
        cafeRoom = loc
        loc.renderer.timeWake = 9f
        // The sleep value 1 is smaller than the wake value 9. In the shops of houses 0 and 1 the
        // sleep value 23 is the larger one.
        loc.renderer.timeSleep = 1f
        loc.addItem(NightWindow(loc, "w8"))
        this.door = Door(loc).apply {
            openSound = "door_open-02"
            closeSound = "door_close-01"
            enterScreenPoint = Vector2(450 * scaleFactor, 1147 * scaleFactor)

            frontDoorAnimation.setMaxAngle(120f)
            frontDoorAnimation.setMode(2)

        }
        loc.addItem(door)
    }

    init {
        addChild2(balconyScene)

    }







}
