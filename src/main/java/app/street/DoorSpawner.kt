/*
 * Turns a door into a spawn location. Its x comes from the door's entry screen point and its depth
 * is projected from that point's second coordinate. Setting active also toggles the door, and each
 * exit is handed to the spawnHandler.
 */
package app.street

import app.man.script.Man
import interior.Door
import valrarex.LaneBounds

open class DoorSpawner(streetLife: StreetLife, val door: Door, locationId: String?) : SpawnSource() {

    init {
        this.locationId = locationId
        x = door.enterScreenPoint.toArray()[0]
        z = streetLife.landscapeView.projector.depthAt(door.enterScreenPoint.toArray()[1])
    }

    override var active: Boolean
        get() = super.active
        set(value) {
            super.active = value
            // The door's own state follows every change, including the one made by onEnter.
            door.setActive(value)
        }

    var walkPath: LaneBounds? = null
    /**
     * This must be assigned before any exit, or onExit throws.
     */
    lateinit var spawnHandler: SpawnHandler

    override fun onEnter(man: Man) {
        door.placeManAtDoor(man)
        active = true
    }

    override fun onExit(man: Man) {
        spawnHandler.handle(this, man)

    }

    interface SpawnHandler {
        fun handle(spawner: DoorSpawner, man: Man)
    }

}
