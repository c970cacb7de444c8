package building

import house.room.RoomItem
import house.room.SceneLayer

/**
 * A part of a building's room that follows the building's content: attach runs when the content
 * is bound, detach when it is released, updateLight whenever the room's colours are applied. The
 * room holds it through [item].
 */
abstract class RoomPart(@JvmField val room: SceneLayer) {
    /** The room's plain colour transform; set before the first updateLight. */
    protected lateinit var colorTransform: FloatArray
    /** The colour transform of the lit (air) layer; set before the first updateLight. */
    protected lateinit var lightColorTransform: FloatArray

    /** The room item that carries this part's calls. */
    val item: RoomItem = object : RoomItem(room) {
        override fun onPrepare() {
            attach()
        }

        override fun onFinish() {
            detach()
        }

        override fun apply() {
            this@RoomPart.colorTransform = colorTransform
            this@RoomPart.lightColorTransform = airColorTransform
            updateLight()
        }
    }

    fun getLandscapePart(): BuildingPart = room.getBuilding() as BuildingPart

    open fun attach() {
    }

    open fun detach() {
    }

    open fun updateLight() {
    }
}
