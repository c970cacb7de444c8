/*
 * Builds a building scene at pseudoZ 310. The constructor adds smoke, two garland lamp sprites and
 * a clock, and onSetup then creates windows, rooms and two front doors through the house room
 * factory. Both doors sit in room w14 and share their sounds, but they differ in entry point,
 * slide range and animation speed.
 */
package app.landscape5

import app.clock2.Clock
import app.landscape.widgets.FireSmoke
import gl.particles.Vector2
import house.room.NightWindow
import interior.BuildingBase
import interior.Door
import lamp.LampSprite

class GarlandLandscape(path: String) : BuildingBase(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        FireSmoke.create(this, (228L).toFloat(), (6L).toFloat(), this.pseudoZ)
        val staticLampSprite = LampSprite("garlandStatic")
        staticLampSprite.pseudoZ = 310f
        staticLampSprite.setStyle(2)
        addChild2(staticLampSprite)
        val lampSprite = LampSprite("garland")
        lampSprite.pseudoZ = 310f
        lampSprite.setStyle(4)
        lampSprite.speedOverride = 0.5f
        addChild2(lampSprite)
        val clock = Clock("clock", 310f)
        addChild2(clock)
    }

    override fun onSetup() {
        val rf = asHouse().getRoomFactory2()
        // The layer returned for plain window w1 also hosts NightWindow w2.
        val roomLayer = rf.addPlainWindow("w1")
        roomLayer.addChild(NightWindow(roomLayer, "w2"))
        rf.addPlainWindow("w3")
        rf.createRoom("w4")
        val w5 = rf.createRoom("w5")
        rf.createWindowRoom(w5, "w6")
        val w7 = rf.createRoom("w7")
        rf.createWindowRoom(w7, "w8")
        rf.createWindowRoom(w7, "w9")
        val w10 = rf.createRoom("w10")
        rf.createWindowRoom(w10, "w11")
        val w12 = rf.createRoom("w12")
        rf.createWindowRoom(w12, "w13")
        val roomFront = rf.createRoom("w14")
        val door1 = Door(roomFront, "door1")
        this.door1 = door1
        door1.openSound = "door_open-02"
        door1.closeSound = "door_close-01"
        // Entry points are given in unscaled pixels and multiplied by scaleFactor, so with a
        // factor of 2, door1's x of 552 becomes 1104.
        door1.enterScreenPoint = (Vector2(552 * this.scaleFactor, 1030f * this.scaleFactor))
        door1.slideRange = 8
        door1.frontDoorAnimation.setMode(2)
        roomFront.addChild(door1)
        val door2 = Door(roomFront, "door2")
        this.door2 = door2
        door2.openSound = "door_open-02"
        door2.closeSound = "door_close-01"
        door2.enterScreenPoint = (Vector2(594 * this.scaleFactor, 1030f * this.scaleFactor))
        door2.slideRange = 4
        door2.frontDoorAnimation.setSpeed(120f)
        door2.frontDoorAnimation.setMode(2)
        roomFront.addChild(door2)
        val w15 = rf.createRoom("w15")
        rf.createWindowRoom(w15, "w16")
    }
}
