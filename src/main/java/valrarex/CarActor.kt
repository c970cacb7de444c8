/*
 * Moves a street car along its lane and decides when it stops and restarts. In state 0 each tick
 * caps its target speed and acceleration factor for a tapped stop, a pending stop point and the
 * nearest same-direction car ahead, then passes them to approachSpeed and updateMovement. When the
 * car halts it resets, and in state 1 waitTimer and departureTimer count down until start() runs
 * again; start() picks a new lead car and moves stateListener onto it. Passing a stop point fires
 * poiStop on eventDispatcher, and the cabin, flasher and beacon tints follow the color transforms.
 */
package valrarex

import app.core.DirectionUtils
import app.core.Size
import app.landscape3.ActorStateChange
import app.landscape3.StreetVehicle
import app.lamp.BeaconLight
import app.random.RandomUtils
import app.street.StreetLife
import app.street.StreetLocation
import color.ColorTransform
import gl.particles.Vector2
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent

abstract class CarActor(streetLife: StreetLife, symbolName: String): StreetVehicle(streetLife, symbolName, 0.85f) {

    companion object {
        /**
         * Range for stopWaitTime: a tapped car waits between 60000 and 90000 of tick time before
         * waitTimer restarts it.
         */
        private val WAIT_RANGE = Size(60_000f, 90_000f)

        /**
         * Free space between two cars: centre distance minus half of each scaled base height, with
         * a taken as the car in front for a's direction. E.g. a facing 2 at screenX 300, b at 200,
         * heights 40 and 60: 300 - 200 - 20 - 30 = 50. Callers pass the lead car as a.
         */
        private fun computeGap(a: CarActor, b: CarActor): Float {
            var l = 0f
            var r = 0f
            if (a.direction == 2) {
                l = a.screenX
                r = b.screenX
            } else {
                l = b.screenX
                r = a.screenX
            }
            return l - r - a.getScaledBaseHeight() / 2f - b.getScaledBaseHeight() / 2f
        }
    }

    /**
     * Set by a tap in state 0; tick then aims for speed 0 and, once halted, arms waitTimer with
     * stopWaitTime. Cleared by reset.
     */
    private var stopRequested = false
    private var stopPoint: StreetLocation? = null
    /**
     * Car chosen by findLeadCar in start(). stateListener is attached to its changeEvent, so it
     * must be removed before this is replaced or the car is disposed.
     */
    private var leadCar: CarActor? = null

    private var lightsOn = false
    protected var beacon: BeaconLight? = null
    val eventDispatcher = EventDispatcher()

    /**
     * Countdown in state 1 to a call of start(); -1 means no restart is pending. Set from
     * stopWaitTime after a tapped stop, or by stateListener.
     */
    private var waitTimer = -1L
    private var stopWaitTime = -1L
    /**
     * x of the pending stop point, or NaN when there is none.
     */
    private var stopX = Float.NaN
    /**
     * Countdown in state 1 after halting behind a lead in state 1; when it runs out the symbol is
     * set back with null. -1 means idle.
     */
    private var departureTimer = -1L

    /**
     * Scratch list, cleared and refilled on each adjustScreenX call.
     */
    private val carsAhead = ArrayList<CarActor>()

    /**
     * Palette index for the flasher lamp; -1 keeps the lamp on lightColorTransform.
     */
    protected var colorIndex3 = -1

    /** Where a rider sits on this vehicle, from its origin; riders are placed by whoever adds them. */
    @JvmField
    val seatOffset = Vector2(0f, 0f)

    /** Direction 1 faces left (toward -x, as directionSign gives), 2 faces right. */
    fun setFacingLeft(value: Boolean) {
        direction = if (value) 1 else 2
    }

    /** A car set moving starts at its full speed instead of pulling away from a standstill. */
    fun setMoving(value: Boolean) {
        ensureSizeSet()
        vx = if (value) speed else 0f
    }

    private var followDistance = 0f
    private var minGap = 0f

    init {
        val scale = landscapeVectorScale
        // Per-car spacing: followDistance is 20..100 and minGap 50..100, both times
        // landscapeVectorScale. E.g. scale 2 and a draw of 0.5 give followDistance (20 + 40) * 2 =
        // 120.
        followDistance = (20f + 80f * Random.nextFloat()) * scale
        minGap = (50f + 50f * Random.nextFloat()) * scale
        setHeadLightPosition(35f, 12f)
    }

    /**
     * Scans the street's actors for the closest CarActor with the same direction that is ahead in
     * world x. Returns null if there is none, and throws when the car has no current location.
     */
    private fun findLeadCar(): CarActor? {
        val location = currentLocation ?: throw IllegalStateException("Required value was null.")
        val actors = location.getStreet().getActors()
        val n = actors.size
        var minDistance = Float.MAX_VALUE
        var result: CarActor? = null
        for (i in 0 until n) {
            val a = actors[i]
            if (a !is CarActor || this === a) {
                continue
            }
            if (direction != a.direction) {
                continue
            }
            // Comparing two booleans picks the side: facing 2 needs a.worldX > worldX, facing 1
            // needs that to be false, so a car at exactly the same x counts as ahead only when
            // facing 1.
            val aheadOfThis = (a.worldX > worldX) == (direction == 2)
            if (!aheadOfThis) {
                continue
            }
            val distance = abs(a.worldX - worldX)
            if (result == null || distance < minDistance) {
                minDistance = distance
                result = a
            }
        }

        return result
    }

    private fun dispatchPoiStop() {
        // waitCallback in CarStopBehavior listens on this dispatcher and starts its wait when this
        // fires.
        val event = ActorEvent("poiStop", this)
        eventDispatcher.fire(event)
    }

    /**
     * tick calls this when the car halts and sets waitTimer only afterwards, since this clears it.
     */
    override fun reset() {
        stopRequested = false
        waitTimer =-1
        super.reset()
    }

    /**
     * Adjusts the next screen x value so the car keeps its gap to the other cars moving in the same direction.
     */
    override fun adjustScreenX(x: Float): Float {
        // Collects every other same-direction car, keeping the list ordered from the car furthest
        // along the travel direction back: each car is inserted before the first one it is ahead
        // of.
        carsAhead.clear()
        val location = currentLocation ?: throw IllegalStateException("Required value was null.")
        val street = location.getStreet()
        val n = street.getActors().size
        for (i in 0 until n) {
            val a = street.getActors()[i]
            if (a !is CarActor) {
                continue
            }
            if (this === a) {
                continue
            }
            if (direction != a.direction) {
                continue
            }
            val size = carsAhead.size
            var insertAt = size
            for (j in 0 until size) {
                val cc = carsAhead[j]
                val aheadOfCar = (a.worldX > cc.worldX) == (a.direction == 2)
                if (aheadOfCar) {
                    insertAt = j
                    break
                }
            }
           carsAhead.add(insertAt, a)
        }

        // For each car, gapOk means x is far enough behind it (this car's minGap), inFront far
        // enough ahead of it (that car's minGap); otherwise x is moved to just behind it. The
        // front-to-back order lets a corrected x be checked again against the cars behind. E.g.
        // facing 2, car at 500, half heights 20 and 20, minGap 60: x 430 fails both tests, so x
        // becomes 500 - 100 = 400.
        var newScreenX = x
        val dSign = DirectionUtils.sign(direction)
        val s = carsAhead.size
        for (i in 0 until s) {
            val car = carsAhead[i]
            val gapOk = (car.worldX - newScreenX) * dSign - (car.getScaledBaseHeight() / 2 + getScaledBaseHeight() / 2 + minGap) > 0
            val inFront = (newScreenX - car.worldX) * dSign - (car.getScaledBaseHeight() / 2 + getScaledBaseHeight() / 2 + car.minGap) > 0
            if (gapOk || inFront) {
                continue
            }
            newScreenX = car.worldX - (car.getScaledBaseHeight() / 2 + getScaledBaseHeight() / 2 + minGap) * dSign
        }

        return newScreenX
    }

    /** Which of a car's two signal sounds to give: 1 or 2, with even chances. */
    protected fun pickSignalVariant(): Int = if (Random.nextFloat() < 0.5f) 1 else 2

    /**
     * Used by applyColorTransforms for the cabin; open so subclasses can tint it another way.
     */
    protected open fun applyTint(dob: DisplayObject) {
        dob.setColorTransform(lightColorTransform)
    }

    override fun doAdded() {
        super.doAdded()
        // Brings beacon visibility in line with lightsOn once the car is added.
        refreshLights()
    }

    override fun doDispose() {
        // Detaches from the lead car so its state changes no longer reach this car.
        leadCar?.changeEvent?.removeListener(stateListener)
        super.doDispose()
    }

    /**
     * A tap in state 0 requests a stop and draws its wait; a tap in state 1 restarts the car
     * unless the lead car is also in state 1 and no more than followDistance away.
     */
    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        if (getState() == 0) {
            stopRequested = true
            stopWaitTime = RandomUtils.randomInRange(WAIT_RANGE).toLong()
        }
        if (getState() == 1) {
            val leadCar = leadCar
            if (leadCar != null && leadCar.getState() == 1) {
                val gap = computeGap(leadCar, this)
                if (gap <= followDistance) {
                    return
                }
            }
            start()
        }
    }

    /**
     * Listens on the lead car. When that car leaves state 1 while this car waits in state 1, a
     * restart is scheduled. That is 20% immediate, otherwise up to 2000, and 1% of those
     * 5000..15000.
     */
    private val stateListener = object : ObjectEventListener<Any> {
        override fun onEvent(value: Any) {
            val state = (value as ActorStateChange).oldState
            if (state == 1 && this@CarActor.getState() == 1) {
                if (Random.nextFloat() < 0.2) {
                    // 0 is not -1, so tick counts it below zero on the next frame and restarts the
                    // car.
                    waitTimer = 0
                } else {
                    waitTimer = (Random.nextFloat() * 2000f).toLong()
                    if (Random.nextFloat() < 0.01) {
                        waitTimer = ((5 + Random.nextFloat() * 10f) * 1000f).toLong()
                    }
                }
            }
        }
    }

    fun setLightsOn(value: Boolean) {
        // Nothing changes when the value is the same.
        if (lightsOn == value) return
        lightsOn = value
        refreshLights()
    }

    /**
     * Any earlier stop is cleared first. A new one is kept only if it lies beyond a point 50
     * scaled units in front of the car along its facing. E.g. facing right, screenX 100, scale 1:
     * the threshold is 150, so a stop at 140 is dropped and one at 200 is kept.
     */
    fun setStopPoint(x: StreetLocation?) {
        val speed = landscapeView.getScale()
        stopPoint = null
        stopX = Float.NaN
        if (x == null) return
        val direction = directionSign
        val darr = screenX + 50 * speed * direction
        val dist = (x.x - darr) * direction
        if (dist > 0) {
            stopPoint = x
            stopX = x.x
        }
    }

    protected fun updateBeacon() {
        val beacon = beacon ?: return
        // The beacon takes on the car's current light color before it updates.
        ColorTransform.copy(lightColorTransform, beacon.colorTransform)
        beacon.update()
    }

    protected fun refreshLights() {
        val beacon = beacon ?: return
        // The beacon is shown only while lightsOn, and recolored only when shown.
        beacon.isVisible = lightsOn
        if (lightsOn) {
            updateBeacon()
        }
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()
        val cabin = container.getChildByNameOrNull("cabin")
        if (cabin != null) {
            applyTint(cabin)
        }
        // A hidden flasher is left as it is. A flasher that is a container has its body tinted
        // with colorTransform, otherwise the flasher itself is; its lamp gets lightColorTransform
        // or, when colorIndex3 is set, layerColorTransform with that palette merged with
        // colorTransform.
        val flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null && flasher.isVisible) {
            var cont: DisplayObjectContainer? = null
            var body: DisplayObject? = null
            var lamp: DisplayObject? = null
            if (flasher is DisplayObjectContainer) {
                cont = flasher
                body = cont.getChildByNameOrNull("body")
                lamp = cont.getChildByNameOrNull("lamp")
            }
            var d: DisplayObject = if (body != null) { body } else { flasher }
            d.setColorTransform(colorTransform)
            if (lamp != null) {
                d = lamp
                var ct = lightColorTransform
                if (colorIndex3 != -1) {
                    ct = layerColorTransform
                    ColorTransform.setPalette(ct, colorIndex3)
                    ColorTransform.mergeInto(ct, colorTransform)
                }
                d.setColorTransform(ct)
            }
        }
        if(beacon != null) {
            updateBeacon()
        }
    }

    override fun start() {
        // The old lead loses stateListener before the nearest car ahead is found and listened to.
        super.start()
        val leadCar = leadCar
        leadCar?.changeEvent?.removeListener(stateListener)
        val car = findLeadCar()
        this.leadCar = car
        car?.changeEvent?.addListener(stateListener)
    }

    override fun tick(t: Long) {
        super.tick(t)
        val scale = landscapeVectorScale
        when(getState()) {
            1-> {
                // State 1: departureTimer first restores the normal symbol, then a pending
                // waitTimer restarts the car.
                if (departureTimer != -1L) {
                    departureTimer -= t
                    if (departureTimer < 0) {
                        departureTimer = -1
                        setSymbolNormal(null)
                    }
                }
                if (waitTimer == -1L) return
                waitTimer -= t
                if (waitTimer < 0) {
                    waitTimer = -1
                    start()
                }
            }
            0-> {
                val screenX = screenX
                val dSign = directionSign
                var finalMaxSpeed = speed
                var finalAccFactor = accelerationFactor
                // A tap stop targets speed 0 with the normal acceleration factor.
                if (stopRequested) finalMaxSpeed = 0f
                var loop = false
                // A stop point already passed ends the trip: reset, forget the stop and fire
                // poiStop. When the distance left is below vx²/(2·accelerationFactor), the factor
                // becomes vx²/(2·dist) and the target speed a crawl of 0.01 scaled. E.g. vx 4,
                // factor 2, dist 3: 16/2/2 = 4 > 3, so the factor becomes 16/3/2 ≈ 2.67.
                if (!stopX.isNaN()) {
                    val dist = (stopX - screenX) * dSign
                    if (dist < 0) {
                        reset()
                        stopPoint = null
                        stopX = Float.NaN
                        dispatchPoiStop()
                        return
                    } else {
                        val vX = vx
                        if (dist < vX*vX / accelerationFactor / 2f) {
                            finalAccFactor = vX*vX/dist/2f
                            finalMaxSpeed = min(finalMaxSpeed, 0.01f * scale)
                        }
                    }
                }
                // timeNeeded is diff²/(2·factor), the distance needed to match the lead's speed.
                // Within followDistance plus that, speed is capped at the lead's, and a faster
                // closing raises the factor so speeds match at followDistance. E.g. vx 3, lead 1,
                // factor 1: 4/1/2 = 2; followDistance 10 and gap 11 give 11 < 12 and 2 > 1, so the
                // factor becomes 4/1/2 = 2.
                val leadCar = leadCar
                if(leadCar != null) {
                    val gap = computeGap(leadCar, this)
                    val vX = vx
                    val leadVelocityX = leadCar.vx
                    val velocityDiff = vX - leadVelocityX
                    val timeNeeded = velocityDiff * velocityDiff /finalAccFactor / 2f
                    if (gap > followDistance + timeNeeded) {
                    } else {
                        finalMaxSpeed = min(finalMaxSpeed, leadVelocityX)
                        if (velocityDiff > 0) {
                            if (timeNeeded > gap - followDistance) {
                                finalAccFactor = velocityDiff * velocityDiff / (gap - followDistance) / 2f
                            }
                        }

                        // loop marks a car held at or below its own speed behind a lead in state
                        // 1.
                        loop = finalMaxSpeed <= vx && leadCar.getState() == 1
                    }
                }
                val dt = t.toFloat()
                approachSpeed(dt, finalMaxSpeed, finalAccFactor)
                updateMovement(dt)
                // Near zero speed the car resets: a tap stop then arms waitTimer with
                // stopWaitTime, a loop stop sets departureTimer to (1000..1005) times the scale;
                // otherwise nothing happens.
                if (vx.absoluteValue < 0.0001f * scale) {
                    if (stopRequested) {
                        reset()
                        waitTimer = stopWaitTime
                    } else if (loop) {
                        departureTimer = ((1000f+ Random.nextFloat() * 5f) * scale).toLong()
                        reset()
                    }
                }
            }
        }

        val light = beacon
        // The beacon animates only while visible.
        if (light != null && light.isVisible) {
            light.tick(t)
        }
    }
}
