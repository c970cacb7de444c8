/*
 * Tracks the men standing in the strip of street between leftX and rightX, and the free StopPoints
 * in it, keeping both lists sorted by x. computeSpawnX uses them as point obstacles and returns an
 * x inside the widest free gap. addMan subscribes to each man's onDisposed, so a disposed man
 * drops out of the list by itself. StopPoint calls removeLocation when entered and addLocation
 * when exited. When FeatureFlags is enabled, the constructor also adds a PinMarker that shows the
 * strip.
 */
package app.config.flags

import app.man.script.Man
import random.RandomSource
import app.random.RandomUtils
import app.street.StreetLife
import app.street.Street
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import kotlin.math.max

class Disposable(
    val streetLife: StreetLife,
    val street: Street,
    private val leftX: Float,
    private val centerX: Float,
    private val rightX: Float,
    private val spread: Float)
{

    @JvmField
    var walkSpeed = 4.5f

    private val men = ArrayList<Man>()

    private val locations = ArrayList<StopPoint>()

    /**
     * Casts the event to ActorEvent and its actor to Man, then unsubscribes and removes that man.
     */
    private val manRemovedListener: ObjectEventListener<Any?> = object: ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val event = o as ActorEvent
            val man = event.actor as Man
            removeMan(man)
        }
    }

    /**
     * Inserts after the last man with a smaller x, so a man with equal x goes before the existing
     * ones. Example: xs [1,3,5] and x=4 give index 2, so the list becomes [1,3,4,5].
     */
    private fun insertMan(man: Man) {
        var i = 0
        var index = 0
        val iterator = men.iterator()
        while (iterator.hasNext()) {
            i++
            val other = iterator.next()
            if (other.x < man.x) {
                index = i
            }
        }
        men.add(index, man)
    }

    private fun unsubscribeMan(man: Man) {
        man.onDisposed.removeListener(manRemovedListener)
    }

    init {
        if (FeatureFlags.isEnabled()) {
            // The marker is placed at the projected y for depth centerX and spans leftX..rightX.
            // All three values are divided by scaleFactor.
            val projector = streetLife.requiredContext.projector
            val y = projector.projectY(0f, centerX)
            val pin = PinMarker("mark" + leftX)
            pin.positionX = leftX / streetLife.scaleFactor
            pin.positionY = y / streetLife.scaleFactor
            pin.width = (rightX - leftX) / streetLife.scaleFactor
            streetLife.addChild2(pin)
        }
    }

    /**
     * Walks the two sorted lists together, as in a merge step, taking the smaller x each time; on
     * equal x the location is taken first. It measures the gap from the previous obstacle,
     * starting at leftX, then the last gap up to rightX, and the first widest gap wins. Example:
     * leftX 0, rightX 100, a man at 30 and a location at 50 give gaps 30, 20 and 50, so the gap
     * starts at 50 and is 50 wide.
     */
    private fun computeSpawnX(): Float {
        var largestGap = 0f
        var gapStartX = leftX
        var occupiedStart = leftX
        var occupiedEnd = 0f
        val menIterator = men.iterator()
        val locationIterator = locations.iterator()
        var man: Man? = null
        var location: StopPoint? = null
        val debugLimit = 1000
        var step = 0
        while (man != null || location != null || menIterator.hasNext() || locationIterator.hasNext()) {
            // Throws on the 1000th pass, so 1000 or more combined men and locations always fail.
            if (++step == debugLimit) {
                throw IllegalStateException("Check failed.")
            }
            if (man == null && menIterator.hasNext()) {
                man = menIterator.next()
            }
            if (location == null && locationIterator.hasNext()) {
                location = locationIterator.next()
            }
            val nextObstacleStartX: Float
            val nextObstacleEndX: Float
            if (man != null) {
                if (location != null) {
                    if (man.x < location.x) {
                        nextObstacleStartX = man.x
                        man = null
                    } else {
                        nextObstacleStartX = location.x
                        location = null
                    }
                } else {
                    nextObstacleStartX = man.x
                    man = null
                }
            } else if (location != null) {
                nextObstacleStartX = location.x
                location = null
            } else {
                throw IllegalStateException("Required value was null.")
            }
            nextObstacleEndX = nextObstacleStartX
            occupiedEnd = nextObstacleEndX
            // An obstacle left of the previous one, or left of leftX, gives a negative width that
            // never wins, but occupiedStart still moves to it.
            val gapWidth = occupiedEnd - occupiedStart
            if (gapWidth > largestGap) {
                largestGap = gapWidth
                gapStartX = occupiedStart
            }
            occupiedStart = occupiedEnd
        }
        val gapWidth = rightX - occupiedStart
        if (gapWidth > largestGap) {
            largestGap = gapWidth
            gapStartX = occupiedStart
        }
        val projector = streetLife.requiredContext.projector
        // The margin keeps the spawn away from both edges of the gap. Example: scale 1 gives a
        // margin of 13.65, so a 50-wide gap at 50 yields 63.65 plus a random value up to 22.7. A
        // gap narrower than two margins always yields gapStart plus the margin.
        val margin = projector.getScaleAt(centerX) * 13.65f
        return gapStartX + margin + RandomSource.instance.nextFloat() * max(0f, largestGap - 2f * margin)
    }

    fun addMan(man: Man) {
        insertMan(man)
        man.onDisposed.addListener(manRemovedListener)
    }

    fun clearAll() {
        val menIterator = men.iterator()
        while (menIterator.hasNext()) {
            val man = menIterator.next()
            unsubscribeMan(man)
        }
        men.clear()
        locations.clear()
    }

    /**
     * Unsubscribing before dispose means that, if dispose fires onDisposed, manRemovedListener
     * cannot call removeMan and change men while this loop iterates it. Locations are kept.
     */
    fun disposeMen() {
        val menIterator = men.iterator()
        while (menIterator.hasNext()) {
            val man = menIterator.next()
            unsubscribeMan(man)
            man.dispose()
        }
        men.clear()
    }

    /**
     * The returned point is not added to locations here.
     */
    fun createRandomLocation(): StopPoint {
        val location = StopPoint(this)
        location.x = computeSpawnX()
        location.z = RandomUtils.randomFloat(centerX, spread)
        return location
    }

    fun createSpawnLocation(): StopPoint {
        val location = StopPoint(this)
        location.x = computeSpawnX()
        location.z = RandomUtils.randomFloat(centerX, spread)
        return location
    }

    fun removeLocation(location: StopPoint) {
        locations.remove(location)
    }

    fun removeMan(man: Man) {
        unsubscribeMan(man)
        men.remove(man)
    }

    /**
     * Uses the same insertion rule as insertMan, so locations stays sorted by x for computeSpawnX.
     */
    fun addLocation(newLocation: StopPoint) {
        var i = 0
        var index = 0
        val iterator = locations.iterator()
        while (iterator.hasNext()) {
            i++
            val location = iterator.next()
            if (location.x < newLocation.x) {
                index = i
            }
        }
        locations.add(index, newLocation)
    }

}
