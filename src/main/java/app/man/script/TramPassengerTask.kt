/*
 * Pairs a man with a tram car at a street door. In mode 1 the car comes first; the man appears at
 * the car's depth, walks back and goes in the door, and after a random pause the car leaves and
 * the task finishes. In other modes random timers open the door and bring the car. The man comes
 * out, and only once both the door script and the car have reported does he walk to the car,
 * shrinking and rising, before he is removed and the car leaves.
 */
package app.man.script

import app.script.MotionTween
import app.street.StreetDoor
import app.street.DoorScript as StreetDoorScript
import app.street.StreetLocation
import kotlin.random.Random
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import valrarex.CarActor

class TramPassengerTask(
    private var man: Man,
    private val doorLocation: StreetDoor,
    val mode: Int,
) : MotionTween() {
    private val streetLife = man.streetLife
    /** True removes and disposes the man when the task finishes. */
    private var autoRemove = true

    fun setAutoRemove(value: Boolean) {
        autoRemove = value
    }
    /**
     * Holds the scale at the start of a walk. targetScale is set in onStart to 70% of the man's
     * scale at that time, so a man at 1.0 reaches 0.7 at the car's depth.
     */
    private var savedScale = 0f
    private var targetScale = 0f
    private var state = 0
    private lateinit var car: CarActor
    private var carStarted = false
    private var doorOpened = false
    private var manReady = false
    /**
     * These countdowns each act once, when they first drop to zero or below. exitTimer is the 5000
     * retry used while the door is busy.
     */
    private var doorTimer = 0f
    private var exitTimer = 0f
    private var carTimer = 0f
    private var waitTimer = 0f
    private var startZ = 0f
    private var targetZ = 0f
    private var startY = 0f
    private var targetY = 0f

    /**
     * Cancels the task if the man gets disposed. State 4 is excluded because releaseMan disposes
     * him itself just before entering it.
     */
    private val tickListener2 = ObjectEventListener<Any?> {
        if (man.isDisposed && state != 4) {
            cancel()
        }
    }

    /**
     * Runs when the door script finishes. Mode 1 starts the final pause, while other modes mark
     * the door as done and walk only if the car is ready too.
     */
    private val carListener = ObjectEventListener<MotionTween.FinishEvent> { value ->
        val script = value.script as StreetDoorScript
        if (script.cancelled) return@ObjectEventListener
        if (this.mode == 1) {
            this.state = 4
            this.waitTimer = this.randomDelay()
        } else {
            this.doorOpened = true
            this.startWalkIfReady()
        }
    }

    /**
     * Runs on events from the car. Mode 1 places the man at the car and walks him to the door;
     * other modes mark the man as ready.
     */
    private val actorListener: (Any?) -> Unit = {
        if (this.mode == 1) {
            this.returnToCar()
        } else {
            this.manReady = true
            this.startWalkIfReady()
        }
        Unit
    }

    /**
     * Requires the man to belong to the street. He is removed and disposed, and state 4 then
     * starts the pause before the car leaves.
     */
    private fun releaseMan() {
        if (!man.streetLife.verifyActorParent(man)) {
            throw RuntimeException("Man doesn't belong to StreetLife")
        }
        man.streetLife.removeActor(man)
        man.dispose()
        state = 4
        waitTimer = randomDelay()
    }

    private fun randomDelay(): Float {
        // Returns a value between 500 and 2500; a random value of 0.25 gives (0.5 + 0.5) * 1000 =
        // 1000.
        return ((2 * Random.nextFloat() + 0.5) * 1000).toFloat()
    }

    private fun startCar() {
        car = man.streetLife.carController!!.factory.createCar()
        carStarted = true
        val location = StreetLocation()
        // The car is placed on the first lane of the door's walk path and told to stop at the
        // door.
        location.gate = checkNotNull(doorLocation.walkPath).lanes[0]
        location.anchor = 1
        val car = car
        car.applyLocation(location)
        car.setStopPoint(doorLocation)
        car.eventDispatcher.addListener(actorListener)
        car.start()
    }

    private fun beginWalkToCar() {
        state = 2
        startZ = man.worldZ
        targetZ = car.worldZ + 0.1f
        val bodyDisplay = man.body
        bodyDisplay.trackName = "walk"
        man.body.startAnimation()
        man.body.isEnabled = true
        man.setOnBike(true)
        man.isAnimated = false
        savedScale = man.scale
    }

    private fun enterDoor() {
        val script = StreetDoorScript(doorLocation, man)
        // Mode 1 enters the door with exitZ set to where the man already stands. Other modes come
        // out of the door and walk to road.z2 - 1.
        if (mode == 1) {
            man.direction = 3
            script.manScript.exitZ = man.worldZ
            script.finishDispatcher.addListener(carListener)
            runSubScript(script)
            return
        }
        man.setStop(doorLocation)
        man.direction = 4
        script.manScript.exitZ = checkNotNull(doorLocation.road).z2 - 1
        script.finishDispatcher.addListener(carListener)
        runSubScript(script)
    }

    private fun returnToCar() {
        state = 2
        savedScale = man.scale
        startZ = checkNotNull(doorLocation.road).z2 - 1
        targetZ = car.worldZ + 0.1f
        man.stopMovement()
        man.worldX = doorLocation.x
        // He starts at the car's depth with the reduced scale and raised Y, so the state 2 walk
        // toward startZ undoes both.
        man.worldZ = targetZ
        man.worldY = targetY
        man.scale = targetScale
        man.direction = 3
        val bodyDisplay = man.body
        bodyDisplay.setArmature("Back")
        man.body.trackName = "walk"
        man.body.startAnimation()
        man.body.isEnabled = true
        if (!man.streetLife.verifyActorParent(man)) {
            man.streetLife.addActor(man)
        }
    }

    private fun tryEnterDoor() {
        // A busy door is tried again after exitTimer runs down from 5000.
        if (!doorLocation.active) {
            enterDoor()
        } else {
            exitTimer = 5000f
        }
    }

    private fun startWalkIfReady() {
        if (!doorOpened || !manReady) return
        beginWalkToCar()
    }

    override fun onFinish() {
        streetLife.context.renderer.ticker.onTick.removeListener(tickListener2)
        if (carStarted) {
            car.eventDispatcher.removeListener(actorListener)
            carStarted = false
        }
        // Listeners are always removed, but with autoRemove false the man is left in place.
        if (!autoRemove) return
        if (man.streetLife.verifyActorParent(man)) {
            man.streetLife.removeActor(man)
        }
        if (!man.isDisposed) {
            man.dispose()
        }
    }

    override fun onStart() {
        streetLife.context.renderer.ticker.onTick.addListener(tickListener2)
        val vectorScale = man.landscapeVectorScale
        state = 1
        startY = 0f
        targetY = vectorScale * 20
        targetScale = man.scale * 0.7f
        if (mode == 1) {
            startCar()
        } else {
            doorTimer = Random.nextFloat() * 1000
            carTimer = Random.nextFloat() * 1000
        }
    }

    override fun onTick(elapsed: Long) {
        when (state) {
            1 -> {
                if (doorTimer > 0) {
                    doorTimer -= elapsed
                    if (doorTimer <= 0) {
                        tryEnterDoor()
                    }
                }
                if (carTimer > 0) {
                    carTimer -= elapsed
                    if (carTimer <= 0) {
                        startCar()
                    }
                }
                if (exitTimer > 0) {
                    exitTimer -= elapsed
                    if (exitTimer <= 0) {
                        tryEnterDoor()
                    }
                }
                return
            }

            2 -> {
                val frameStep = man.vz * elapsed
                var newZ = man.worldZ + frameStep
                if (man.direction == 3) {
                    // A walk toward the door (direction 3) ends at startZ and tries the door; a
                    // walk to the car (direction 4) ends at targetZ and releases the man.
                    if (newZ >= startZ) {
                        state = 1
                        newZ = startZ
                        tryEnterDoor()
                    }
                } else if (man.direction == 4 && newZ <= targetZ) {
                    state = 3
                    man.body.stopAnimation()
                    releaseMan()
                    return
                }
                // Y and scale follow the share of depth covered. With startZ 10, targetZ 4 and
                // worldZ 7, progress is 0.5, so Y sits halfway between startY and targetY.
                val progress = (man.worldZ - startZ) / (targetZ - startZ)
                man.worldY = startY + (targetY - startY) * progress
                man.scale = savedScale + (targetScale - savedScale) * progress
                man.worldZ = newZ
            }
        }
        if (state == 4) {
            waitTimer -= elapsed.toFloat()
            if (waitTimer <= 0f) {
                state = 1
                // After the pause the car restarts unless it has been disposed, and the task
                // finishes.
                if (!car.isDisposed) {
                    car.start()
                }
                finish()
            }
        }
    }

    companion object
}
