package building

import house.room.HouseScene
import house.room.RoomFactory
import house.room.SceneLayer
import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task2

/**
 * A house scene whose picture comes from its own preload task rather than from the landscape's
 * tree. The subclass builds the display object around [content] and its rooms in createRooms; once
 * the content is attached the rooms, snow and colours bind to its children, and a later content
 * swap goes through releaseContent and attachContent.
 *
 * @param distance the pseudo-z of the building, also the distance its colours are computed for
 */
abstract class BuildingPart(path: String, distance: Float) : HouseScene(path, distance) {
    /** The building's picture, set by the subclass once its preload finishes. */
    var content: DisplayObject? = null

    private val rooms = Rooms(roomFactory)

    fun getRooms(): Rooms = rooms

    fun getDistance(): Float = pseudoZ

    fun getLoader(): MpPixiRenderer = context2.renderer

    fun getHostLandscape(): Landscape = landscape

    @JvmName("requireLandscapeContext")
    fun getContext(): LandscapeContext = context2

    fun getSeasonId(): String? = context2.day.seasonId

    /** True once the preload task has finished without error. */
    fun isLoaded(): Boolean = getPreloadTask()?.isSuccess() == true

    fun addPart(part: LandscapePart) = addChild2(part)

    /** The container the building stands in, where parts of the scene beside it (a door) live. */
    fun getContentContainer(): DisplayObjectContainer? = parent?.dob as? DisplayObjectContainer

    protected open fun addChildParts() {
    }

    protected abstract fun createRooms()

    protected abstract fun createDisplayObject(): DisplayObject

    protected open fun onPreloadFinish(preloadTask: Task2) {
    }

    protected open fun onContentReady() {
    }

    protected open fun doDetach() {
    }

    /** Colours the building's own parts; [flag] tells whether it is night. */
    protected open fun doUpdateColorTransform(roofTransform: FloatArray, snowTransform: FloatArray, flag: Boolean) {
    }

    override fun onInit() {
        addChildParts()
        createRooms()
        super.onInit()
    }

    override fun onPreload(preloadTask: Task2) {
        onPreloadFinish(preloadTask)
    }

    override fun createContainer(): DisplayObject? = createDisplayObject()

    override fun onAttachSetup() {
        (content as? DisplayObjectContainer)?.let { setContainer(it) }
        super.onAttachSetup()
        onContentReady()
    }

    override fun onDetach() {
        super.onDetach()
        doDetach()
    }

    override fun onColorsApplied(ct: FloatArray, airCt: FloatArray, isNight: Boolean) {
        doUpdateColorTransform(ct, airCt, isNight)
    }

    /** Unbinds the rooms from the current content before it is taken out. */
    protected fun releaseContent() {
        detachContainer()
    }

    /** Binds the rooms and snow to new content that has taken the old one's place. */
    protected fun attachContent(mc: DisplayObjectContainer) {
        setContainer(mc)
        attachContainer(mc)
        onContentReady()
    }

    /** Makes the building's rooms; each registers itself with the building when made. */
    class Rooms(private val factory: RoomFactory) {
        /** A room with a window of this name. */
        fun createRoom(name: String): SceneLayer = factory.newNamedRoom(name)

        /** A named room with no window item. */
        fun createEmptyRoom(name: String): SceneLayer = factory.newBlankRoom().also { it.title = name }
    }
}
