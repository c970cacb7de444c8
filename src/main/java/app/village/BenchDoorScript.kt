/*
 * Drives people between a house door, a bench and a gate spawn source. Nothing happens until
 * attachListeners installs the two listeners. A person spawned at the door either goes out through
 * it and sits on the bench, or goes out and walks to the gate. A person who sits down later either
 * walks back in through the door or leaves along the street to the gate. The busy flag tracks
 * whether a door script is running. It is raised and cleared by the scripts' start and finish
 * signals, and every change is copied into gateLocation.active.
 */
package app.village

import app.man.script.DoorScript
import app.man.script.Man
import app.man.script.ManRouteScript
import app.street.DoorSpawner
import app.street.SpawnSource
import app.street.StreetLocation
import app.street.Street
import rs.lib.mp.event.ObjectEventListener
import seating.Bench
import seating.Seat
import seating.SitAction
import random.RandomSource
import app.script.MotionTween
import app.script.ScriptQueue
import app.core.Log2

class BenchDoorScript(
    private var street: Street,
    val bench: Bench,
    val doorLocation: DoorSpawner,
    private var gateLocation: SpawnSource,
    private val doorX: Float) {

    /**
     * True from a door or seat script's start signal until its finish signal; read to pick routes
     * and to log overlaps.
     */
    private var busy = false

    private val seatListener = object : Bench.SeatListener {
        override fun onSeated(seat: Seat, man: Man) {
            // With a free door there is a 50% chance of going back inside; a busy door always
            // sends the sitter out to the street.
            val script = if (RandomSource.shared.nextFloat() < 0.5f && !busy) {
                buildSeatScript(seat)
            }
            else {
                buildSeatExitScript(seat)
            }
            man.runScript(script)
        }
    }

    private val manListener = object : DoorSpawner.SpawnHandler {
        override fun handle(location: DoorSpawner, man: Man) {
            if (busy) {
                Log2.error("Door is busy")
            }
            doorLocation.door.setOpen(true)
            // All four conditions must hold; the 50% roll is evaluated last, so it is only drawn
            // when the bench can take the person.
            val script = if (man.isBusy && bench.isAvailable() && bench.hasFreeSeat() && RandomSource.shared.nextFloat() < 0.5f) {
                // checkNotNull throws IllegalStateException if chooseSeat finds no seat, which
                // hasFreeSeat is relied on to prevent.
                val seat = checkNotNull(bench.chooseSeat(man))
                buildDoorSeatSequence(seat)
            } else {
                buildDoorOpening(man)
            }
            // These listeners fire alongside any the builder already attached. setBusyState
            // returns early on an unchanged value, so repeats do not notify the gate again.
            script.onStartSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
                override fun onEvent(value: MotionTween.FinishEvent) {
                    setBusyState(true)
                }
            })
            script.onFinishSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
                override fun onEvent(value: MotionTween.FinishEvent) {
                    setBusyState(false)
                }
            })
            man.runScript(script)
        }
    }

    /**
     * The route rises from the seat, steps 2 units back from the bench z, then walks to the door
     * x. A DoorScript follows only if the route was not cancelled.
     */
    private fun buildSeatScript(seat: Seat): ManRouteScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        // The route needs the person already seated; a seat without an occupant throws
        // IllegalStateException here.
        val man: Man = checkNotNull(seat.occupant)
        val casks = ArrayList<StreetLocation>()
        val l1 = StreetLocation()
        l1.x = seat.positionX
        l1.z = bench.worldZ
        casks.add(l1)
        val l2 = StreetLocation()
        l2.x = seat.positionX
        l2.z = bench.worldZ - 2
        casks.add(l2)
        val door = doorLocation.door
        val l3 = StreetLocation()
        // Jitter is slideRange*2*(0.5-r), giving ±slideRange; with slideRange 8 and r 0.75 the
        // target is door x − 8 × 0.5 = door x − 4. A house with slideRange 0 gets the exact door
        // x.
        l3.x = (door.enterScreenPoint.components[0] + door.slideRange * 2 * (0.5 - RandomSource.shared.nextFloat())).toFloat()
        casks.add(l3)
        val r: ManRouteScript = ManRouteScript(man, casks)
        r.onFinishCallback = object : MotionTween.MotionListener {
            override fun onFinished(t: MotionTween) {
                if (t.isCancelled) return
                // Walk back in through the door
                val enter = DoorScript(man, doorLocation)
                enter.direction = 3
                man.runScript(enter)
            }
        }
        r.onStartSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(true)
            }
        })
        r.onFinishSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(false)
            }
        })
        return r
    }

    /**
     * Same three points as buildSeatScript, then a fourth on the street road at the street's z. On
     * uncancelled finish the person is routed on to the gate. This route does not touch the busy
     * flag.
     */
    private fun buildSeatExitScript(seat: Seat): ManRouteScript {
        val man: Man = checkNotNull(seat.occupant)
        val door = doorLocation.door
        val casks = ArrayList<StreetLocation>()
        val l1 = StreetLocation()
        l1.x = seat.positionX
        l1.z = bench.worldZ
        casks.add(l1)
        val l2 = StreetLocation()
        l2.x = seat.positionX
        l2.z = bench.worldZ - 2
        casks.add(l2)
        val l3 = StreetLocation()
        l3.x = door.enterScreenPoint.components[0] + door.slideRange * 2 * (0.5f - RandomSource.shared.nextFloat())
        casks.add(l3)
        val l4 = StreetLocation()
        l4.road = street
        l4.z = street.getZ()
        casks.add(l4)
        val r: ManRouteScript = ManRouteScript(man, casks)
        r.onFinishCallback = object : MotionTween.MotionListener {
            override fun onFinished(t: MotionTween) {
                if (t.isCancelled) return
                walkToGate(man)
            }
        }
        return r
    }

    /**
     * The queue runs the DoorScript first, then a route to the seat x ending in a SitAction. Only
     * the door step marks the door busy.
     */
    private fun buildDoorSeatSequence(seat: Seat): ScriptQueue {
        if (busy) {
            Log2.error("Door is busy")
        }
        val man: Man = checkNotNull(seat.occupant)
        val q = ScriptQueue()
        val s = DoorScript(man, doorLocation)
        s.direction = 4
        // The person leaves the door towards the bench depth rather than doorX.
        s.exitZ = bench.worldZ
        s.onStartSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(true)
            }
        })
        s.onFinishSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(false)
            }
        })
        q.enqueue(s)
        val casks = ArrayList<StreetLocation>()
        val approach = StreetLocation()
        approach.x = seat.positionX
        casks.add(approach)
        casks.add(SitAction(street, seat))
        val ws: ManRouteScript = ManRouteScript(man, casks)
        // Auto-advance is set so the route moves on to the SitAction without waiting.
        ws.setAutoAdvance(true)
        q.enqueue(ws)
        return q
    }

    /**
     * If the DoorScript is cancelled, its finish listener returns before clearing busy, so only
     * other listeners can reset the flag.
     */
    private fun buildDoorOpening(man: Man): MotionTween {
        if (busy) {
            Log2.error("Door is busy")
        }
        val s = DoorScript(man, doorLocation)
        s.direction = 4
        s.exitZ = doorX
        s.onStartSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(true)
            }
        })
        s.onFinishSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                if (value.script.isCancelled) return
                setBusyState(false)
                walkToGate(man)
            }
        })
        return s
    }

    /**
     * Public entry for a person arriving at the house. It returns a bench route or a door script
     * without running it, so the caller must start it.
     */
    fun buildApproachScript(man: Man): MotionTween {
        // The || busy term means a busy door sends the person to the bench whenever the bench is
        // available with a free seat, so checkNotNull on chooseSeat relies on hasFreeSeat.
        val script = if (bench.isAvailable() && bench.hasFreeSeat() && (man.isBusy && RandomSource.shared.nextFloat() < 0.5f || busy)) {
            val seat = checkNotNull(bench.chooseSeat(man))
            buildWanderScript(seat)
        } else {
            // E.g. bench available and free, person not busy, door idle: the condition fails and
            // the person goes in through the door.
            buildDoorClosing(man)
        }
        return script
    }

    /**
     * Starts from gateLocation and asks menController for a random finish. A finish equal to the
     * start is only logged, and the route is still searched and run.
     */
    private fun walkToGate(man: Man) {
        val menController = man.streetLife.menController
        val start = gateLocation
        val finish = menController.randomiseRouteFinish(man, start)
        if (finish === start) {
            Log2.error("start == finish")
        }
        val casks = ArrayList<StreetLocation>()
        // findRoute fills casks in place; the resulting list is handed to a new ManRouteScript.
        menController.pathFinder.findRoute(start, finish, casks)
        man.runScript(ManRouteScript(man, casks))
    }

    /**
     * The first point lands at z between doorX + 20 and doorX + 40, e.g. dx 0.5 gives doorX + 30.
     * The route then moves to the seat x and 1 unit in front of the bench, then sits.
     */
    private fun buildWanderScript(seat: Seat): ManRouteScript {
        val man: Man = checkNotNull(seat.occupant)
        val casks = ArrayList<StreetLocation>()
        val approach = StreetLocation()
        val dx: Float = RandomSource.shared.nextFloat()
        approach.z = doorX + 20 + 20 * dx
        casks.add(approach)
        val l1 = StreetLocation()
        l1.x = seat.positionX
        casks.add(l1)
        val l2 = StreetLocation()
        l2.z = bench.worldZ - 1
        casks.add(l2)
        casks.add(SitAction(street, seat))
        val ws: ManRouteScript = ManRouteScript(man, casks)
        ws.setAutoAdvance(true)
        return ws
    }

    private fun buildDoorClosing(man: Man): DoorScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val s = DoorScript(man, doorLocation)
        s.direction = 3
        s.onStartSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(true)
            }
        })
        // Unlike buildDoorOpening, busy is cleared even when the script was cancelled.
        s.onFinishSignal.add(object : ObjectEventListener<MotionTween.FinishEvent> {
            override fun onEvent(value: MotionTween.FinishEvent) {
                setBusyState(false)
            }
        })
        return s
    }

    /**
     * Skips unchanged values, so the gate is only written on a real transition.
     */
    private fun setBusyState(value: Boolean) {
        if (busy === value) return
        busy = value
        notifyGateBusy()
    }

    private fun notifyGateBusy() {
        val value = busy
        // The gate source is active exactly while the door is busy.
        gateLocation.active = value
    }


    /**
     * Assigning replaces any listener already on the bench or spawn handler on the door spawner.
     */
    fun attachListeners() {
        bench.listener = seatListener
        doorLocation.spawnHandler = manListener
    }

    companion object {

    }
}
