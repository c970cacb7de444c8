package interior

import house.room.HouseScene

abstract class BuildingBase(path: String, scale: Float) : HouseScene(path, scale) {
    /**
     * Read-only view of the private asset factory.
     */
    fun getRoomFactory2(): SceneAssets = sceneAssets
    private val sceneAssets = SceneAssets(this)
    fun asHouse(): BuildingBase {
        return this
    }
}
