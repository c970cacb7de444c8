package seating

import util.IntBounds
import app.man.script.ManScript
import app.random.RandomUtils
import random.RandomSource
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent

/**
 * The seat must already have an occupant; that man runs this script.
 */
class SitScript(private val bench: Bench, private val seat: Seat): ManScript(seat.occupant ?: throw IllegalStateException("Required value was null.")) {
    private var layerTimer = -1L
    private var turnTimer = -1L
    private var standTimer = -1L
    private var recheckTimer = -1L
    private var frontTimer = -1f
    private var startPending = false
    private var sitDown = false


    private val contextListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        private fun onContextEvent(value: DataEvent) {
            val delta = value.data as LandscapeDelta
            if (delta.all || delta.weather) {
                updateStandTimer()
            }
        }

        override fun onEvent(value: Any) {
            onContextEvent(value as DataEvent)
        }
    }

    private fun markStartPending() {
        startPending = true
    }

    /**
     * Stops the fidget timer; the turn and stand timers are left running.
     */
    private fun resetFront() {
        if (recheckTimer != -1L) {
            recheckTimer = -1L
        }
        man.worldY = 0f
        man.getManBody().setArmature("Front")
        frontTimer = RandomUtils.randomIntInRange(FRONT_DELAY).toFloat()
    }

    private fun placeOnSeat() {
        man.canWalk = false
        man.getManBody().updateNewspaper(RandomSource.shared.nextFloat() < .5f)
        man.worldX = seat.positionX
        val projector = man.projector ?: throw IllegalStateException("Required value was null.")
        // The y comes from the projector at the bench's world x and z, so he lines up with the
        // bench on screen.
        man.worldY = projector.unprojectY(bench.worldX, bench.worldZ)
        man.worldZ = bench.worldZ
        man.direction = 4
        turnTimer = RandomUtils.randomIntInRange(ARRIVE_DELAY).toLong()
        recheckTimer = RandomUtils.randomIntInRange(FIDGET_DELAY).toLong()
        updateStandTimer()
    }

    private fun setFrontLayer() {
        val display = man.getManBody()
        display.setArmature("Front")
        display.requireArmature().animator.play("default")
        layerTimer = 250L
    }


    // Counts down to standing up while the bench is unavailable, cancels the countdown once it is available again
    private fun updateStandTimer() {
        val a = bench.isAvailable()
        // Returns when nothing changes: an available bench with no countdown, or an unavailable
        // bench with one already running.
        if (a == (standTimer == -1L)) {
            return
        }
        if (a) {
            standTimer = -1L
        } else {
            standTimer = RandomUtils.randomIntInRange(SEAT_CHECK_DELAY).toLong()
        }
    }

    private fun clearLayerFlag() {
        val appearance = man.getManBody()
        if (!appearance.newspaperVisible) {
            appearance.updateNewspaper(false)
        }
    }

    fun setSitDown(value: Boolean) {
        sitDown = value
    }

    /**
     * Not cancelled means the man stood up on his own, so the listener can route him back; the
     * seat is freed in either case.
     */
    override fun onFinish() {
        man.canWalk = true
        man.context.changeEvent.remove(contextListener)
        if (!isCancelled) {
            bench.listener?.onSeated(seat, man)
        }
        bench.freeSeat(seat)
    }

    override fun onStart() {
        seat.sitting = true
        man.context.changeEvent.add(contextListener)
        // With sitDown set he goes straight onto the seat; otherwise the Front armature plays for
        // 250 ms first.
        if (sitDown) {
            placeOnSeat()
        } else {
            setFrontLayer()
        }
        val streetLife = man.streetLife
        if (!streetLife.containsMan(man)) {
            streetLife.addActor(man)
        }
    }

    override fun onTick(dt: Long) {

        // A timer at -1 is idle. Each one counts down by dt and fires once it drops below zero.
        if (layerTimer != -1L) {
            layerTimer -= dt
            if (layerTimer < 0L) {
                layerTimer = -1
                placeOnSeat()
            }
        }

        if (turnTimer != -1L) {
            turnTimer -= dt
            if (turnTimer < 0L) {
                turnTimer = -1L
                resetFront()
            }
        }

        // After 10 to 60 s on an unavailable bench, he turns to the front and then finishes.
        if (standTimer != -1L) {
            standTimer -= dt
            if (standTimer < 0L) {
                standTimer = -1L
                resetFront()
            }
        }

        // resetFront arms this 200 ms delay; when it runs out, the next block finishes the script.
        if (frontTimer != -1f) {
            frontTimer -= dt
            if (frontTimer < 0) {
                frontTimer = -1f
                markStartPending()
            }
        }

        if (recheckTimer != -1L) {
            recheckTimer -= dt
            if (recheckTimer < 0L) {
                // Re-arms itself every 5 to 20 s for as long as he sits.
                recheckTimer = RandomUtils.randomIntInRange(FIDGET_DELAY).toLong()
                clearLayerFlag()
            }
        }

        if (startPending) {
            startPending = false
            finish()
        }

    }

    /**
     * A tap sends him through resetFront, so the script ends about 200 ms later.
     */
    override fun onEventPropagated(event: PixiEvent) {
        resetFront()
    }


    companion object {
        private val SEAT_CHECK_DELAY = IntBounds(10000, 60000)
        private val ARRIVE_DELAY = IntBounds(10000, 60000)
        private val FIDGET_DELAY = IntBounds(5000, 20000)
        private val FRONT_DELAY = IntBounds(200, 200)
    }
}
