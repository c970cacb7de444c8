package interior

import house.room.HouseScene

abstract class BuildingBase(path: String, scale: Float) : HouseScene(path, scale) {
    /**
     * Read-only view of the private asset factory.
     */
    val roomFactory2: SceneAssets
        get() = roomFactory
    private val roomFactory = SceneAssets(this)
    fun asHouse(): BuildingBase {
        return this
    }
}
