/*
 * Base for items placed in a room. The room forwards its activity, which reaches onActiveChanged
 * only on a real change, and its color transforms, which are stored before the abstract apply
 * runs.
 */
package house.room

abstract class RoomItem(@JvmField var room: SceneLayer) {
    val house: HouseScene
        get() = room.house
    var disposed = false
        private set
    @set:JvmName("assignActive")
    protected var active = false
    /**
     * Assigned only by applyColors; reading either one earlier throws.
     */
    protected lateinit var colorTransform: FloatArray
    protected lateinit var airColorTransform: FloatArray


    open fun onPrepare() {
    }

    open fun onFinish() {
    }

    open fun dispose() {
        disposed = true
    }

    protected abstract fun apply()

    protected open fun onActiveChanged(value: Boolean) {
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        onActiveChanged(value)
    }

    fun applyColors(ct: FloatArray, airCt: FloatArray) {
        colorTransform = ct
        airColorTransform = airCt
        apply()
    }
}
