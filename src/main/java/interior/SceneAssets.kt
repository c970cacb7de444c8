package interior

import app.landscape.people.PeoplePart
import house.room.HouseScene
import house.room.NightWindow
import house.room.RoomFactory
import house.room.SceneLayer

class SceneAssets(house: HouseScene) : RoomFactory(house) {
    /**
     * Adds the window without assigning any content.
     */
    fun createNamedRoom(parent: SceneLayer, name: String): NightWindow {
        val window = NightWindow(parent, name)
        parent.addChild(window)
        return window
    }

    /**
     * A null name gives an untitled blank room with no window. A name also adds a window of that
     * name with people content.
     */
    fun createRoom(name: String? = null): SceneLayer {
        val result = newBlankRoom()
        result.title = name
        if (name != null) {
            createWindowRoom(result, name)
        }
        return result
    }

    fun createWindowRoom(parent: SceneLayer, windowName: String): NightWindow {
        val result = NightWindow(parent, windowName)
        parent.addChild(result)
        result.setContent(PeoplePart(result))
        return result
    }

    /** A room with a window of this name and people content. */
    fun addWindow(name: String): SceneLayer = createRoom(name)

    /** The house's window sprite of this name, as a lit room of its own ([addWindow]). */
    fun addSprite(name: String): SceneLayer = addWindow(name)

    /** A window sprite on the house's back layer: a room of its own with no people content. */
    fun addBackSprite(name: String): SceneLayer = addPlainWindow(name)

    /** A window sprite on the house's front layer: a room of its own with people content. */
    fun addFrontSprite(name: String): SceneLayer = addWindow(name)

    /** A blank room that several window parts can share ([addLayerPart]). */
    fun createSceneLayer(): SceneLayer = createRoom()

    /** Adds the window of this name, with people content, as one part of a shared room. */
    fun addLayerPart(layer: SceneLayer, name: String): NightWindow = createWindowRoom(layer, name)

    /** A room with a window of this name and no content. */
    fun addPlainWindow(name: String): SceneLayer = newNamedRoom(name)
}
