package interior

import house.room.HouseScene

abstract class BuildingBase(path: String, scale: Float) : HouseScene(path, scale) {
    /**
     * Read-only view of the private asset factory.
     */
    fun getRoomFactory2(): SceneAssets = sceneAssets
    private val sceneAssets = SceneAssets(this)

    /** The content hook: a building adds its windows here through requireHost().layersBuilder(). */
    protected open fun addWidgets() {
    }

    override fun onSetup() {
        addWidgets()
    }

    fun requireHost(): BuildingBase = this

    fun layersBuilder(): SceneAssets = sceneAssets

    fun asHouse(): BuildingBase {
        return this
    }
}
