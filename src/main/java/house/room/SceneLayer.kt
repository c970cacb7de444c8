/*
 * Groups one room's items with its RoomLight. Constructing it registers it with the house, which
 * then forwards activity, prepare and finish calls, and color transforms to every item. New items
 * take the current enabled state. applyColors updates the light before recoloring items, and
 * activate disposes all items.
 */
package house.room

class SceneLayer(val house: HouseScene, val roomType: Int) {
    var activated = false
        private set
    @JvmField
    var title: String? = null
    private var enabled = false
    private val children = ArrayList<RoomItem>()
    @JvmField
    var offsetX = Float.NaN
    @JvmField
    var offsetY = Float.NaN
    @JvmField
    var renderer: RoomLight = RoomLight(this)


    init {
        house.addRoom(this)
    }

    fun addChild(child: RoomItem) {
        child.setActive(enabled)
        children.add(child)
    }

    fun addItem(child: RoomItem) = addChild(child)

    fun attachPart(part: building.RoomPart) = addChild(part.item)

    fun getBuilding(): HouseScene = house

    val light: RoomLight
        get() = renderer

    fun prepareChildren() {
        for (child in children) {
            child.onPrepare()
        }
    }

    fun finishChildren() {
        for (child in children) {
            child.onFinish()
        }
    }

    fun activate() {
        activated = true
        for (room in children) {
            room.dispose()
        }
    }

    /**
     * Propagates only real changes, so repeated calls do not notify items twice.
     */
    fun setActive(value: Boolean) {
        if (enabled == value) return
        this.enabled = value
        for (child in children) {
            child.setActive(value)
        }
    }

    override fun toString(): String {
        return title ?: "[Room]"
    }

    fun applyColors(ct: FloatArray, airCt: FloatArray) {
        renderer.update()
        for (child in children) {
            child.applyColors(ct, airCt)
        }
    }

    companion object
}
