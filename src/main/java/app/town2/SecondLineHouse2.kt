/*
 * Building with eight rooms from the room factory. Room w8 also holds the window room w9 and the
 * front door. door is assigned only in onSetup, so reading it before setup throws.
 */
package app.town2

import gl.particles.Vector2
import interior.BuildingBase
import interior.Door

class SecondLineHouse2(path: String, scale: Float) : BuildingBase(path, scale) {

    lateinit var door: Door

    override fun onSetup() {
        val factory = asHouse().getRoomFactory2()
        factory.createRoom("w1")
        factory.createRoom("w2")
        factory.createRoom("w3")
        factory.createRoom("w4")
        factory.createRoom("w5")
        factory.createRoom("w6")
        factory.createRoom("w7")
        factory.createRoom("w8").also {
            factory.createWindowRoom(it, "w9")

            door = Door(it)
            door.openSound = "door_open-03"
            door.closeSound = "door_close-01"
            // The entry point scales with scaleFactor: at 0.5 it becomes (512.5, 524.5).
            door.enterScreenPoint = Vector2(1025 * scaleFactor, 1049 * scaleFactor)
            door.slideRange = 4
            door.frontDoorAnimation.setMaxAngle(120f)
            door.frontDoorAnimation.setMode(2)
            it.addChild(door)
        }
    }
}
