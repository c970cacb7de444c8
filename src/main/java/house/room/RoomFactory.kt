/*
 * Builds type 1 rooms that register with the house, configures their light chance, and gives named
 * rooms a NightWindow item.
 */
package house.room

open class RoomFactory(private val house: HouseScene) {
  fun newRoom(name: String?): SceneLayer {
    return newNamedRoom(name)
  }

  fun newNamedRoom(name: String?): SceneLayer {
    val room = newBlankRoom()
    room.title = name
    if (name != null) {
      val child = NightWindow(room, name)
      room.addChild(child)
    }
    return room
  }

  fun newBlankRoom(): SceneLayer {
    val room = SceneLayer(house, 1)
    room.renderer.setChance(0.6f, 1500000)
    return room
  }

  companion object
}
