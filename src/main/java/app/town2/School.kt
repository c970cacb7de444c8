/*
 * School building with a garland lamp, eleven rooms, two front doors and a weekday-only light
 * schedule. Ten rooms are made through the private createRoom, which sets a renderer chance; w14
 * is made with factory.newRoom and gets no such setting. initRoomParams gives rooms random wake
 * and sleep hours on weekdays and clears them on weekends.
 */
package app.town2

import app.core.Size
import random.RandomSource
import app.random.RandomUtils
import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import interior.BuildingBase
import interior.Door
import lamp.LampSprite

class School(path: String, scale: Float) : BuildingBase(path, scale) {

    companion object {
        private val flickerRangeA = Size(8f, 8.1f)
        private val flickerRangeB = Size(15f, 17f)
    }

    init {
        val lamp = LampSprite("garland")
        lamp.pseudoZ = 310f
        lamp.setStyle(2)
        lamp.periodOverride = 5000
        lamp.setIntensity(0.6f)
        addChild2(lamp)
    }

    private lateinit var door1: Door
    private lateinit var door2: Door

    /**
     * Creates a room through the factory and sets its renderer chance before returning it; onSetup
     * uses this for every room except w14.
     */
    private fun createRoom(name: String): SceneLayer {
        val room = asHouse().getRoomFactory2().createRoom(name)
        room.renderer.setChance(0.9f, 1500000)
        return room
    }

    override fun onSetup() {
        val factory = asHouse().getRoomFactory2()
        createRoom("w1").also { it.addChild(NightWindow(it, "w2")) }
        createRoom("w3")
        createRoom("w4")
        createRoom("w5")
        createRoom("w6")
        createRoom("w7")
        createRoom("w8").also { factory.createWindowRoom(it, "w9") }
        createRoom("w10").also { it.addChild(NightWindow(it, "w11")) }
        createRoom("w12")
        createRoom("w13")
        factory.newRoom("w14")

        val layer11 = SceneLayer(this, 1)

        // The two doors share layer11 and the same slide range and angle, but differ in sounds,
        // mode and entry x (798 versus 834, times scaleFactor).
        door1 = Door(layer11, "door1")
        door1.openSound = "door_open-01"
        door1.closeSound = "door_close-03"
        door1.enterScreenPoint = Vector2(798 * scaleFactor, 1040 * scaleFactor)
        door1.slideRange = 4
        door1.frontDoorAnimation.setMaxAngle(120f)
        door1.frontDoorAnimation.setMode(1)
        layer11.addChild(door1)

        door2 = Door(layer11, "door2")
        door2.openSound = "door_open-02"
        door2.closeSound = "door_close-02"
        door2.enterScreenPoint = Vector2(834 * scaleFactor, 1040 * scaleFactor)
        door2.slideRange = 4
        door2.frontDoorAnimation.setMaxAngle(120f)
        door2.frontDoorAnimation.setMode(2)
        layer11.addChild(door2)
    }

    override fun initRoomParams(room: SceneLayer) {
        val light = room.renderer
        val weekend = context2.day.isWeekend
        if(weekend) {
            // On weekends both times become NaN, ignoreTime is forced off, and the random draws
            // below are skipped.
            light.timeWake = Float.NaN
            light.timeSleep = Float.NaN
            light.ignoreTime = false
            return
        }
        // With these ranges the % 24 leaves the value unchanged (a draw of 8.05 stays 8.05); it
        // only changes values if a range goes past 24.
        val timeWake = RandomUtils.randomInRange(flickerRangeA) % 24
        light.timeWake = timeWake
        val timeSleep = RandomUtils.randomInRange(flickerRangeB) % 24
        light.timeSleep = timeSleep
        // Roughly one weekday room in twenty gets ignoreTime set to true.
        light.ignoreTime = RandomSource.nextFloat() < 0.05f
    }
}
