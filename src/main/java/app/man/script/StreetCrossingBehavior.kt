/*
 * Walks a man along z across a street map, interpolating x between the start and target, and stops
 * him at targetZ. In the walking state, each tick advances z by vz without passing the man ahead,
 * whom updateBlockingMen sets. On reaching crossingZ of the nearest lane ahead, the man either
 * keeps walking or, if a vehicle would reach him first, waits 500 ms and checks again.
 * updateBlockingMen runs on start and whenever the map fires onAdd or onRemove. Each armature loop
 * completion snaps the man to the target once he has passed it. doStart registers the listeners
 * that doFinish removes.
 */
package app.man.script

import app.anim.ArmatureInstance
import app.landscape3.StreetVehicle
import app.street.Avenue
import app.street.GridCell
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import valrarex.LaneBounds
import app.core.DirectionUtils
import app.core.Log2
import kotlin.math.abs

class StreetCrossingBehavior(man: Man, private val streetMap: Avenue) : ManScript(man) {
    /**
     * controlPoint runs on every loop completion, even when the behavior is no longer running;
     * only the alignment depends on isRunning.
     */
    class LoopCompleteListener(private val man: Man, private val behavior: StreetCrossingBehavior) : ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            handleLoopComplete(e)
        }

        private fun handleLoopComplete(value: Event) {
            man.controlPoint()
            if (!behavior.isRunning) return
            behavior.onLoopComplete()
        }
    }

    /**
     * Assigned in doStart and read in doFinish, so finishing requires a prior start.
     */
    private lateinit var armature: ArmatureInstance
    private var crossingStreet: LaneBounds? = null
    private var crossingZ = 0f
    var blocked = false
    private var state = CROSS_STREET
    /**
     * startZ and startX come from the man's position in doStart. targetX defaults to startX when
     * left as NaN, and a NaN targetZ makes snapToTarget log and do nothing.
     */
    private var startZ = Float.NaN
    var targetZ = Float.NaN
    private var startX = Float.NaN
    var targetX = Float.NaN
    /**
     * Milliseconds left to wait in WAIT_APPROACH; -1 when not waiting.
     */
    private var pauseTimer = -1L
    /**
     * -1 means no slower man ahead limits this one.
     */
    private var blockingX: Float = -1f

    private val loopListener = LoopCompleteListener(man, this)
    private val loopCompleteListener = ObjectEventListener<Any?> {
        updateBlockingMen()
    }
    private val mapChangeListener = ObjectEventListener<Any?> {
        updateBlockingMen()
    }

    override fun doStart() {
        man.setPreviousMan(null)
        // Direction 3 walks with the Back armature; every other direction uses Front.
        val armatureName = if (man.direction == 3) "Back" else "Front"
        man.body.play("walk")
        armature = man.body.getArmature(armatureName) ?: throw IllegalStateException("Required value was null.")
        startX = man.worldX
        if (targetX.isNaN()) {
            targetX = startX
        }
        startZ = man.worldZ
        updateBlockingMen()
        findNearestStreet()
        man.body.startAnimation()
        man.body.isEnabled = this.isEnabled
        armature.addEventListener("loopComplete", loopListener)
        streetMap.onAdd.addEventListener(loopCompleteListener)
        streetMap.onRemove.addEventListener(mapChangeListener)
    }

    override fun doFinish() {
        man.setPreviousMan(null)
        armature.removeEventListener("loopComplete", loopListener)
        streetMap.onAdd.removeEventListener(loopCompleteListener)
        streetMap.onRemove.removeEventListener(mapChangeListener)
    }

    override fun doTick(deltaTime: Long) {
        when (state) {
            CROSS_STREET -> {
                var z = man.worldZ
                z += man.vz * deltaTime
                val prev = man.getPreviousMan()
                // do not step past the man walking ahead
                if (prev == null || (z > prev.worldZ) != (man.direction == 3)) {
                    man.worldZ = z
                }
                checkCrossingPoint()
                val currentZ = man.worldZ
                // Fraction of the z distance covered. With startZ 0, targetZ 200 and z 50, part is
                // 0.25 and x lies a quarter of the way from startX to targetX.
                val part = (currentZ - startZ) / (targetZ - startZ)
                man.worldX = startX + (targetX - startX) * part
                // The value left in isOnBike is the one computed for the last location: reserved
                // and within 30 scaled units of z.
                val distance = 30 * man.landscapeVectorScale
                val locations = streetMap.locations
                if (locations != null) {
                    for (i in locations.indices) {
                        val l = locations[i]
                        man.isOnBike = l.reserved && abs(z - l.z) < distance
                    }
                }
                // While blocked, the target check runs every tick rather than only at loop
                // completion.
                if (blocked) {
                    snapToTarget()
                }
            }
            WAIT_APPROACH -> {
                pauseTimer -= deltaTime
                if (pauseTimer < 0) {
                    onPauseEnd()
                }
            }
        }
    }

    private fun onLoopComplete() {
        alignToTarget()
    }

    private fun checkCrossingPoint() {
        val side = DirectionUtils.sign(man.direction)
        // Distance still to walk before the crossing point, signed by direction. A NaN crossingZ
        // makes this NaN, so the comparison fails and no check happens.
        val pathLeft = (man.worldZ - crossingZ) * side
        if (pathLeft <= 0) {
            tryCrossStreet()
        }
    }

    private fun tryCrossStreet() {
        val street = crossingStreet ?: throw IllegalStateException("Required value was null.")
        val car = findApproachingCar(street)
        if (car == null) {
            resumeWalking()
            return
        }
        // The time to cross the lane width plus 5 scaled units is compared with the car's time to
        // reach the man. With a walk time of 500 and a drive time of 600 the man walks on, while a
        // drive time of 400 makes him wait.
        val dz: Float = abs(street.z2 - street.z1) + man.landscapeVectorScale * 5f
        val side = DirectionUtils.sign(car.direction).toFloat()
        val frontX = (car.worldX + car.getScaledBaseHeight() * side / 2)
        val dx = side * (man.worldX - frontX)
        val timeToWalk = abs(dz / man.vz)
        val timeToDrive: Float = abs(dx / car.vx)
        // the car would reach the man before he is across, so wait
        if (timeToDrive < timeToWalk) {
            setState(WAIT_APPROACH)
            pauseTimer = 500
            return
        }
        resumeWalking()
    }

    private fun resumeWalking() {
        setState(CROSS_STREET)
        // findNearestStreet skips the street just used, so the next crossing point belongs to the
        // following lane.
        findNearestStreet()
    }

    /**
     * Only a real change refreshes whether the body animates.
     */
    private fun setState(newState: Int) {
        if (state == newState) return
        state = newState
        updateArmaturePlay()
    }

    /**
     * For each vehicle the front is half the scaled base height from worldX in its driving
     * direction. The nearest vehicle whose front has not passed the man is kept. A vehicle whose
     * front has passed him while its rear has not is alongside him, so it is returned at once.
     */
    private fun findApproachingCar(street: LaneBounds): StreetVehicle? {
        val actors = street.getActors()
        var car: StreetVehicle? = null
        var minDx = Float.MAX_VALUE
        for (i in actors.indices) {
            val sprite = actors[i]
            if (sprite is StreetVehicle) {
                val actor = sprite as StreetVehicle
                val rightSide = DirectionUtils.sign(actor.direction).toFloat()
                val frontX = (actor.worldX + actor.getScaledBaseHeight() * rightSide / 2)
                var dx = man.worldX - frontX
                dx *= rightSide
                if (dx >= 0) {
                    if (dx < minDx) {
                        minDx = dx
                        car = actor
                    }
                } else {
                    val carLeftSide = -rightSide
                    val carRearX: Float = actor.worldX + (carLeftSide * actor.getScaledBaseHeight() / 2)
                    val right = man.worldX
                    val dxToSide = rightSide * (right - carRearX)
                    if (dxToSide > 0) {
                        car = actor
                        break
                    }
                }
            }
        }
        return car
    }

    private fun alignToTarget() {
        if (state != CROSS_STREET) return
        if (blocked) return
        snapToTarget()
    }

    override fun onEnabledChanged(value: Boolean) {
        if (man.isDisposed) return
        updateArmaturePlay()
    }

    private fun updateArmaturePlay() {
        // The body animates only while the behavior is enabled and the man is not waiting at a
        // lane.
        val enabled = isEnabled && state != WAIT_APPROACH
        man.body.isEnabled = enabled
    }

    /**
     * Direction 4 walks toward smaller z and finishes once below targetZ, while the others finish
     * once above it. In both cases z is clamped to targetZ first.
     */
    private fun snapToTarget() {
        if (targetZ.isNaN()) {
            Log2.d("targetZ is Float.NaN")
            return
        }
        if (man.direction == 4) {
            if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }
        } else {
            if (man.worldZ > targetZ) {
                man.worldZ = targetZ
                finish()
            }
        }
    }

    private fun onPauseEnd() {
        val on = -1L
        pauseTimer = on
        if (pauseTimer != on) return
        // The man has not moved while waiting, so the crossing check passes again and the vehicle
        // test repeats.
        checkCrossingPoint()
    }

    /**
     * Only men who walk in the same direction and are ahead are considered. blockingX becomes the
     * smallest limitX below this man's base limit, and prev becomes the nearest such man. For
     * direction 3 that is the smallest z above this man's z.
     */
    private fun updateBlockingMen() {
        blockingX = -1f
        val actors = streetMap.actors
        var prev: Man? = null
        for (i in actors.indices) {
            val m = actors[i] as Man
            if (man === m) continue
            if (man.direction != m.direction) continue
            if (m.worldZ == man.worldZ) continue
            if ((m.worldZ > man.worldZ) != (man.direction == 3)) continue
            if (m.limitX < man.getBaseLimitX()) {
                if (blockingX == -1f || m.limitX < blockingX) {
                    blockingX = m.limitX
                }
            }
            if (prev == null || m.worldZ < prev.worldZ == (m.direction == 3)) {
                prev = m
            }
        }
        if (man === prev) Log2.d("same man")
        // A man ahead whose chain of previous men already contains this man is dropped, so the
        // chain cannot loop back.
        if (prev != null && prev.findInPreviousMen(man, 0)) {
            Log2.d("myMan prev loop, myMan.z=" + man.worldZ + ", prev.z=" + prev.worldZ)
            prev = null
        }
        man.setPreviousMan(prev)
        applyMovement()
    }

    /**
     * The crossing point lies 4 units from the lane edge: z2 + 4 normally, or z1 − 4 for direction
     * 3. For direction 3, with the actor at z 10 and z1 50, the point is 46 and delta is 36. Lanes
     * behind the actor and the previous street are skipped; if none is left, crossingStreet is
     * null and crossingZ is NaN.
     */
    private fun findNearestStreet() {
        val prevStreet = crossingStreet
        crossingStreet = null
        crossingZ = Float.NaN
        var minDistance = Float.NaN
        val items = streetMap.items
        val margin = 4f
        for (i in items.indices) {
            val item = items[i] as GridCell
            val s = item.segment
            if (s !is LaneBounds) continue
            val street= s
            if (prevStreet === street) continue
            var z = street.z2 + margin
            var delta = actor.worldZ - z
            if (man.direction == 3) {
                z = street.z1 - margin
                delta = z - actor.worldZ
            }
            if (delta < 0) continue
            if (minDistance.isNaN() || delta < minDistance) {
                crossingZ = z
                crossingStreet = street
                minDistance = delta
            }
        }
    }

    private fun applyMovement() {
        // The base limit applies unless a slower man ahead set blockingX, in which case his limit
        // replaces it.
        man.setLimitX(man.getBaseLimitX())
        if (blockingX != -1f) {
            man.setLimitX(blockingX)
        }
        man.applyLimit()
    }

    companion object {
        private val CROSS_STREET = 1
        private val WAIT_APPROACH = 2
    }
}
