/*
 * Walks a man into or out of a door and moves him between the street's actor list and the door's.
 * Direction 3 walks him to the depth of the door's entry point, hands him to the door and finishes
 * after a wait. Direction 4 keeps him hidden briefly, puts him back on the street at the entry
 * point and walks him to exitZ. Each walk is a Walker sub-script whose finish lands in
 * walkEndListener, onTick moves the timed states on, and onFinish gives back the location.active
 * claim taken in onStart.
 */
package app.man.script

import app.anim.ArmatureInstance
import app.core.DebugFlags
import app.core.Log2
import app.script.MotionTween
import app.street.DoorSpawner
import gl.particles.Vector2
import interior.Door
import kotlin.random.Random
import rs.lib.mp.event.ObjectEventListener

class DoorScript(man: Man, private val location: DoorSpawner) : ManScript(man) {
    /**
     * Takes these values: 0 before start, 2 walking, 3 waiting inside the door, 4 entry complete,
     * 5 hidden before coming out, 6 exit complete.
     */
    private var state = 0
    private var frontAnimation: ArmatureInstance? = null
    private var waitTimer = 0f
    private var walkTimer = 0f
    private var walkScript: Walker? = null
    val house: Door = location.door
    /**
     * -1 keeps the man's own direction; any other value is copied onto him in onStart, with 3
     * meaning enter and 4 meaning leave.
     */
    var direction = -1
    var projectedY = Float.NaN
        private set
    /**
     * Target depth of the outward walk. It stays NaN unless it is set before the script starts,
     * and the walker is aimed at it as it stands.
     */
    var exitZ = Float.NaN


    private val walkEndListener = object : ObjectEventListener<MotionTween.FinishEvent> {
        override fun onEvent(value: MotionTween.FinishEvent) {
            // The handler removes itself at once, so each Walker triggers it only one time, and a
            // cancelled walk changes nothing.
            val walker = checkNotNull(walkScript)
            walker.finishDispatcher.removeListener(this)
            if (walker.cancelled) return
            if (man.direction == 3) {
                man.worldZ = projectedY + 2
                state = 3
                man.setUmbrellaEnabled(false)
                waitTimer = 0f
                // The man's own origin is mapped into the door clip's coordinates while he is
                // still under his current parent, so after addActor he keeps the same screen spot.
                val enterPoint = Vector2()
                val globalEnter = man.localToGlobal(enterPoint)
                val localDoor = house.currentMc.globalToLocal(globalEnter)
                man.setDobX(localDoor.values[0])
                man.setDobY(localDoor.values[1])
                if (man.streetLife.verifyActorParent(man)) {
                    man.streetLife.removeActor(man)
                }
                house.addActor(man)
                house.setOpen(false)
            } else {
                man.worldZ = exitZ
                state = 6
                man.body.stopAnimation()
                man.setUmbrellaEnabled(true)
                house.setOpen(false)
                finish()
            }
        }
    }

    /**
     * location.active is cleared even on cancel. The bike, animation and door resets run only for
     * an uncancelled script, and exited runs only after a full entry (state 4).
     */
    override fun onFinish() {
        if (!location.active) {
            Log2.logSevere("DoorScript.doStart(), the door is NOT busy")
        }
        location.active = false
        if (cancelled) return
        man.setOnBike(false)
        man.isAnimated = true
        if (house.isOpen && man.isDisposed) {
            house.setOpen(false)
        }
        if (state == 4) {
            man.exited()
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {
        if (man.isDisposed) return
        val bodyDisplay = man.body
        var enableBody = false
        // The body shows only while the script is enabled and in state 2 or 3; in the other states
        // it is hidden.
        if (enabled && (state == 2 || state == 3)) {
            enableBody = true
        }
        bodyDisplay.isEnabled = enableBody
    }

    override fun onStart() {
        if (man.streetLife.containsMan(man)) {
            Log2.logInfo("man entering door, man=${man.name}")
        }
        if (direction != -1) {
            man.direction = direction
        }
        if (house.isAttached) {
            man.setOnBike(true)
            man.isAnimated = false
            house.setOpen(true)
            location.active = true
            man.body.trackName = "walk"
            if (man.direction == 3) {
                man.setUmbrellaEnabled(true)
                val projector = checkNotNull(man.projector)
                // The entry depth comes from projecting the screen Y of the door's entry point;
                // the inward walk ends there.
                projectedY = projector.depthAt(house.enterScreenPoint.values[1])
                val walker = Walker(man)
                walkScript = walker
                walker.clampToTarget = true
                walker.setTargetX(man.worldX)
                walker.setTargetZ(projector.depthAt(house.enterScreenPoint.values[1]))
                state = 2
                walker.finishDispatcher.addListener(walkEndListener)
                runSubScript(walker)
            }
            // Leaving starts hidden in state 5, and onTick brings the man out once walkTimer
            // passes 100.
            if (man.direction == 4) {
                val bodyDisplay = man.body
                frontAnimation = bodyDisplay.getArmature("Front")
                walkTimer = 0f
                state = 5
                man.setUmbrellaEnabled(false)
                man.body.stopAnimation()
                man.body.isEnabled = false
            }
            man.stopMovement()
            return
        }
        val debug = "door is not attached, man.disposed=${man.isDisposed}, house.attached=${house.isAttached}"
        if (DebugFlags.releaseBuild) {
            throw IllegalStateException(debug)
        }
    }

    override fun onTick(elapsed: Long) {
        if (house.disposed) {
            Log2.logSevere("DoorScript.doTick(), the door is already disposed")
            return
        }
        if (state == 3) {
            waitTimer += elapsed.toFloat()
            // After more than 2000 of elapsed time inside, state 4 is set before finish, which is
            // the state that makes onFinish call exited.
            if (waitTimer > 2000) {
                state = 4
                house.removeActor(man)
                finish()
            }
        }
        if (state == 5) {
            walkTimer += elapsed.toFloat()
            if (walkTimer > 100) {
                state = 2
                man.setUmbrellaEnabled(true)
                house.removeActor(man)
                man.streetLife.addActor(man)
                val projector = checkNotNull(man.projector)
                man.worldZ = projector.depthAt(house.enterScreenPoint.values[1])
                // X is spread around the entry point by up to slideRange either way. With entry X
                // 300, slideRange 10 and a random value of 0.25, the offset is 10 * 2 * (0.5 -
                // 0.25) = 5, giving 305.
                man.setScreenX(
                    (house.enterScreenPoint.values[0] + house.slideRange * 2 * (0.5 - Random.nextFloat())).toFloat()
                )
                man.setScreenY(house.enterScreenPoint.values[1])
                man.direction = 4
                val walker = Walker(man)
                walkScript = walker
                walker.clampToTarget = true
                walker.setTargetX(man.worldX)
                walker.setTargetZ(exitZ)
                walker.finishDispatcher.addListener(walkEndListener)
                runSubScript(walker)
            }
        }
    }

    companion object
}
