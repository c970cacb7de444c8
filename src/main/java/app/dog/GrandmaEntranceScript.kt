/*
 * Drives a scripted dog actor through an entrance run and then a randomized stroll along route
 * nodes, followed by events that interrupt it. The `run` method picks the entrance from `variant`
 * and queues state commands. Custom states 2000–2004 are set up in `setState2` and advanced each
 * frame in `update2`; lower state numbers go to `DogActor`. When the queue empties, `onIdle`
 * builds a new random walk with `pickMove`. `onFetchEvent` reacts to "beware_road", "music_play"
 * and "appear", and sets `busy` so that the next `onIdle` queues a follow-up instead of a walk.
 * The actor's scale is checked against a fixed value after each state change and frame.
 */
package app.dog

import app.random.WeightedSelector
import app.spine.SpineActor
import app.log3.AppLog
import app.core.DebugFlags
import app.core.DirectionUtils
import app.events.EventBus.Event
import gl.particles.ActorTransform
import gl.particles.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt
import grandma.GrandmaBench
import grandma.GrandmaCoffee
import grandma.MoodActor as ScriptGrandmaController
import app.grandpa.GrandpaBenchScene
import app.grandpa.GrandpaCoffee
import app.grandpa.AnimalActor as ScriptGrandpaController

class GrandmaEntranceScript(actor: SpineActor, val variant: Int): DogActor(actor) {
    /**
     * Sum of the durations of the tracks queued by `playTrack` for the current scripted phase; it
     * is reset to 0 whenever a phase starts and later divides time to get progress.
     */
    private var elapsedTime = 0f
    /**
     * Seconds spent in the current timed phase, added up from the clamped frame delta in `update2`
     * and compared against `elapsedTime`.
     */
    private var moveTime = 0f
    /**
     * Selects the second stop list in `getSequence`; only variant 4 sets it, and it never goes
     * back to false here.
     */
    private var alternate = false
    /**
     * Set by the "music_play" and "appear" handlers; while true those handlers ignore further
     * events, and the next `onIdle` queues a follow-up instead of a walk and clears it.
     */
    private var busy = false
    private val startPosition = Vector2(-407.81247f, 410f)
    private val endPosition = Vector2(240.62498f, 410f)

    /**
     * Plays on track 0 and adds the entry's duration to `elapsedTime`, so a row of calls gives the
     * total length of the sequence; a null entry adds 0.
     */
    private fun playTrack(name: String) {
        val e = playAnimation(0, name, false, true)
        elapsedTime += e?.getTrackDuration() ?: 0f
    }

    /**
     * Returns a new array on each call; `pickMove` and `onIdle` index into it by position 0..4,
     * and the route node ids come from its values.
     */
    private fun getSequence() = if (alternate) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)

    /**
     * Picks the next stop index after `i`, keeping the walk going in `direction` (2 = higher
     * index, 1 = lower) unless it is already at that end. For example, i=1 and direction 2 redraw
     * until `next` is 2, 3 or 4. With i=4 and direction 2 the last branch allows any of 0..3,
     * which turns the walk around. It returns the new index and direction.
     */
    private fun pickMove(i: Int, direction: Int, random: Random): Pair<Int, Int> {
        var next = i
        if (direction == 2 && i < getSequence().size - 1) {
            while (next <= i) {
                next = random.nextInt(getSequence().size)
            }
        } else if (direction == 1 && i > 0) {
            while (next >= i) {
                next = random.nextInt(getSequence().size)
            }
        } else {
            // The end and no-direction case only rules out staying put; with a five-entry sequence
            // this loop always ends.
            while (next == i) {
                next = random.nextInt(getSequence().size)
            }
        }
        // A turn is queued only when the direction changes; the facing argument is the result of
        // `DirectionUtils.toSign` passed through (x+1)/2.
        val newDirection = if (next > i) 2 else 1
        if (newDirection != direction) {
            addCommand(1030)
            addCommand(1031)
            addCommand(1000, (DirectionUtils.toSign(newDirection) + 1) / 2)
        }
        // Weighted choice of what to do at the next stop
        val action = intArrayOf(
            WeightedSelector(arrayOf(2f to 0, 1f to 1, 1.5f to 2, 0.75f to 3, 0.5f to 4, 0.5f to 5, 1f to 6, 1f to 7, 1.5f to 8)).pick()
        )[0]
        when (action) {
            1 -> {
                addCommand(1031)
                addCommand(1009, 0)
                // Waits draw from the global `Random`, not from the `random` parameter, and range
                // from 10000 to 30000 inclusive.
                addCommand(4, Random.nextInt(10000..30000))
                addCommand(1010, 0)
                addCommand(4, Random.nextInt(10000..30000))
            }
            2 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(10000..30000))
                addCommand(1018, 0)
                addCommand(4, Random.nextInt(10000..30000))
            }
            3 -> {
                addCommand(1031)
                // Choices 0 and 1 queue one command; choice 2 queues both, in that order.
                when (random.nextInt(3)) {
                    0 -> addCommand(1015, 0)
                    1 -> addCommand(1016, 0)
                    2 -> {
                        addCommand(1015, 0)
                        addCommand(1016, 0)
                    }
                }
            }
            4 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(10000..30000))
                addCommand(1017, 0)
                addCommand(4, Random.nextInt(10000..30000))
            }
            5 -> {
                addCommand(1031)
                addCommand(1022, 0)
            }
            6 -> {
                addCommand(1031)
                addCommand(1024)
            }
            7 -> {
                addCommand(1031)
                addCommand(1023, 0)
            }
            8 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(10000..30000))
            }
        }
        // The move to the chosen stop comes after any action commands, so the actor acts first and
        // then walks on.
        addCommand(1, getSequence()[next])
        return next to newDirection
    }

    override fun setState2(state: Int, arg: Int) {
        if (isLogEnabled && DebugFlags.verbose) {
            AppLog.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }
        // States below 2000 belong to `DogActor`; only the scripted entrance states 2000–2004 are
        // handled below.
        if (state < 2000) {
            super.setState2(state, arg)
            check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
            return
        }
        setStateValue(state)
        setStateArg(arg)
        when (stateValue) {
            2000 -> {
                // Entrance from node 10 heading in direction 2: the runs, walks and turn are
                // queued back to back, and their total length sets the glide speed below.
                val node = route.getNode(10).point
                actor.worldX = node.coords[0]
                actor.worldZ = node.coords[1]
                setDirectionValue(2)
                onFacingChanged()
                setAnimPrefix("run")
                setCurrentSpeed(runSpeedValue)
                spine.alpha = 1f
                elapsedTime = 0f
                moveTime = 0f
                playTrack("entrance_script/start_run")
                repeat(4) {
                    playTrack("entrance_script/run")
                }
                playTrack("entrance_script/end_run")
                repeat(8) {
                    playTrack("entrance_script/walking")
                }
                playTrack("entrance_script/turn_walking_start")
                setSavedPosition(toImageSpace(route.getNode(10).point))
                val target = toImageSpace(startPosition)
                // Only the x and z components of the velocity are set
                val velocity = velocity
                // The velocity spreads the distance over the sequence's length in scaled time; for
                // example, 10 s of tracks at timeScale 2 cover the gap to `startPosition` in 5 s.
                val step = target.sub(getSavedPosition()).divide(elapsedTime / timeScale)
                velocity.values[0] = step.coords[0]
                velocity.values[2] = step.coords[1]
            }
            2001 -> {
                // A passive phase that only plays one track; `update2` leaves state 2001 once
                // `moveTime` has covered its scaled duration.
                elapsedTime = 0f
                moveTime = 0f
                playTrack("entrance_script/turn_walking_passive_movement")
            }
            2002 -> {
                elapsedTime = 0f
                moveTime = 0f
                // Records the current spot in image space as the start of the curved approach that
                // `update2` eases toward node 0.
                setSavedPosition(toImageSpace(Vector2(actor.worldX, actor.worldZ)))
                playTrack("entrance_script/turn_walking_end")
                playTrack("entrance_script/turn_start_run_profile")
            }
            2003 -> {
                // Mirror of state 2000: it starts 234.37498 units left of node 11, faces direction
                // 1, plays one more run loop and heads for `endPosition`.
                val node = route.getNode(11).point.sub(Vector2(234.37498f, 0f))
                actor.worldX = node.coords[0]
                actor.worldZ = node.coords[1]
                setDirectionValue(1)
                onFacingChanged()
                setAnimPrefix("run")
                setCurrentSpeed(runSpeedValue)
                spine.alpha = 1f
                elapsedTime = 0f
                moveTime = 0f
                playTrack("entrance_script/start_run")
                repeat(5) {
                    playTrack("entrance_script/run")
                }
                playTrack("entrance_script/end_run")
                repeat(8) {
                    playTrack("entrance_script/walking")
                }
                playTrack("entrance_script/turn_walking_start")
                setSavedPosition(toImageSpace(node))
                val target = toImageSpace(endPosition)
                val velocity = velocity
                val step = target.sub(getSavedPosition()).divide(elapsedTime / timeScale)
                velocity.values[0] = step.coords[0]
                velocity.values[2] = step.coords[1]
            }
            2004 -> {
                elapsedTime = 0f
                moveTime = 0f
                // Mirror of state 2002; the curve in `update2` ends at node 23 instead of node 0.
                setSavedPosition(toImageSpace(Vector2(actor.worldX, actor.worldZ)))
                playTrack("entrance_script/turn_walking_end")
                playTrack("entrance_script/turn_start_run_profile")
            }
        }
        check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
    }

    /**
     * Queues the next batch of behaviour whenever the command queue runs dry, unless the actor is
     * locked.
     */
    override fun onIdle() {
        if (isLocked()) {
            return
        }
        // A pending follow-up from an event handler takes priority over a walk and clears `busy`,
        // so the walk resumes on the next idle call.
        if (busy) {
            addCommand(1034)
            addCommand(1035, 21)
            busy = false
            return
        }
        if (animPrefixValue == "run") {
            addCommand(1005, 0)
        }
        // Each walk starts from stop index 1 facing direction 2, whatever the actor's real
        // position.
        var (location, facing) = 1 to 2
        // Draws 5 to 9 moves, because the upper bound is exclusive.
        repeat(random.nextInt(5, 10)) {
            val (nextLocation, nextFacing) = pickMove(location, facing, random)
            location = nextLocation
            facing = nextFacing
        }
        // The alternate route ends at node 32, after turning toward direction 2 first if needed.
        if (alternate) {
            if (facing == 1) {
                addCommand(1000, 1)
            }
            addCommand(1006, 0)
            addCommand(1, 32)
        } else {
            addCommand(1006, 0)
            // The normal route goes to the end stop in the current direction if not already there,
            // then exits via node 22 (direction 2) or node 24 (direction 1).
            if (facing == 2) {
                if (location < 4) {
                    addCommand(1, getSequence()[4])
                }
                addCommand(1, 22)
            } else {
                if (location > 0) {
                    addCommand(1, getSequence()[0])
                }
                addCommand(1, 24)
            }
        }
        addCommand(5, 0)
    }

    /**
     * Sets up the entrance for `variant` before `super.run()`; the event subscriptions are made
     * after it. Variants outside 0..4 only run the base behaviour.
     */
    override fun run() {
        check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
        when (variant) {
            0 -> {
                addCommand(2000, 0)
                addCommand(2001, 0)
                addCommand(2002, 0)
            }
            1 -> {
                addCommand(2003, 0)
                addCommand(2001, 0)
                addCommand(2004, 0)
                addCommand(1, 5)
                addCommand(1000, 1)
            }
            2 -> {
                // Places the actor 100 units beyond the right edge of the view, at node 24's
                // depth, but never left of node 0, so it runs in toward stop 5.
                val p = Vector2(landscapeView.viewWidth(), 0f)
                val gateWalk = route.getNode(0).point
                actor.worldZ = route.getNode(24).point.coords[1]
                actor.setScreenX(container.globalToLocal(p, p).coords[0])
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, gateWalk.coords[0])
                setDirectionValue(1)
                onFacingChanged()
                setAnimPrefix("run")
                setCurrentSpeed(runSpeedValue)
                addCommand(1, 5)
                addCommand(1000, 1)
            }
            3 -> {
                // Places the actor 100 units left of the view's left edge but never right of node
                // 1. It then visits the last and the first stop of the sequence.
                val p = Vector2(0f, 0f)
                val gateWalk = route.getNode(1).point
                actor.worldZ = route.getNode(24).point.coords[1]
                actor.setScreenX(container.globalToLocal(p, p).coords[0])
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, gateWalk.coords[0])
                setDirectionValue(2)
                onFacingChanged()
                setAnimPrefix("run")
                setCurrentSpeed(runSpeedValue)
                addCommand(1, getSequence().last())
                addCommand(1000, 0)
                addCommand(1, getSequence().first())
                addCommand(1000, 1)
            }
            4 -> {
                // Must be set before the `getSequence` calls below, so those indices resolve
                // against the alternate list.
                alternate = true
                val p = Vector2(landscapeView.viewWidth(), 0f)
                val gateWalk = route.getNode(getSequence()[1]).point
                actor.worldZ = route.getNode(getSequence()[4]).point.coords[1]
                actor.setScreenX(container.globalToLocal(p, p).coords[0])
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, gateWalk.coords[0])
                setDirectionValue(1)
                onFacingChanged()
                setAnimPrefix("run")
                setCurrentSpeed(runSpeedValue)
                addCommand(1, getSequence()[0])
                addCommand(1000, 1)
            }
        }
        super.run()
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("music_play", this)
        eventBus.subscribe("appear", this)
    }

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)
        // Delta time is in seconds, capped at 0.1 s so that a long frame cannot make the actor
        // jump.
        val dt = min(deltaMs * 0.001f, 0.1f)
        when (stateValue) {
            2000 -> {
                // Moves at `computeSpeed()` units per second straight toward `startPosition`; it
                // leaves the state when track 0 finishes or has no entry.
                val temp = startPosition.sub(position)
                temp.setLength(1f)
                val offset = temp.times(dt * computeSpeed())
                actor.worldX += offset.coords[0]
                actor.worldZ += offset.coords[1]
                if (trackEntries[0]?.isComplete() != false) {
                    setState2(3)
                }
            }
            2001 -> {
                moveTime += dt
                // Progress is clamped to 0..1; for example, with elapsedTime 2 and timeScale 1,
                // one second gives r = 0.5.
                val r = min(max(moveTime * timeScale / elapsedTime, 0f), 1f)
                if (r >= 1f) {
                    setState2(3)
                }
            }
            2002 -> {
                moveTime += dt
                val r = min(max(moveTime * timeScale / elapsedTime, 0f), 1f)
                val entranceWalk = toImageSpace(route.getNode(0).point)
                // Horizontal and vertical progress ease in at different rates: at r = 0.5, x has
                // covered about 26.8% of the gap (0.5^1.9) and y 25% (0.5²).
                val x = getSavedPosition().coords[0] + (entranceWalk.coords[0] - getSavedPosition().coords[0]) * r.pow(1.9f)
                val y = getSavedPosition().coords[1] + (entranceWalk.coords[1] - getSavedPosition().coords[1]) * (r * r)
                // The curve is worked out in image space, and only the x and z of the world point
                // are applied to the actor.
                val zPosition = toWorldSpace(Vector2(x, y))
                val position = Vector2(zPosition.coords[0], zPosition.coords[2])
                actor.worldX = position.coords[0]
                actor.worldZ = position.coords[1]
                if (r >= 1f) {
                    setState2(3)
                    setDirectionValue(2)
                    // On arrival the state moves on first; then the actor faces direction 2 with a
                    // velocity of 140 along x.
                    setVelocity(ActorTransform(140f, 0f, 0f))
                }
            }
            2003 -> {
                val temp = endPosition.sub(position)
                temp.setLength(1f)
                val offset = temp.times(dt * computeSpeed())
                actor.worldX += offset.coords[0]
                actor.worldZ += offset.coords[1]
                if (trackEntries[0]?.isComplete() != false) {
                    setState2(3)
                }
            }
            2004 -> {
                moveTime += dt
                val r = min(max(moveTime * timeScale / elapsedTime, 0f), 1f)
                val entranceWalk = toImageSpace(route.getNode(23).point)
                val x = getSavedPosition().coords[0] + (entranceWalk.coords[0] - getSavedPosition().coords[0]) * r.pow(1.9f)
                val y = getSavedPosition().coords[1] + (entranceWalk.coords[1] - getSavedPosition().coords[1]) * (r * r)
                val zPosition = toWorldSpace(Vector2(x, y))
                val position = Vector2(zPosition.coords[0], zPosition.coords[2])
                actor.worldX = position.coords[0]
                actor.worldZ = position.coords[1]
                if (r >= 1f) {
                    setState2(3)
                    setDirectionValue(1)
                    // A negative x velocity matches the direction 1 facing set at the end of this
                    // exit.
                    setVelocity(ActorTransform(-140f, 0f, 0f))
                }
            }
        }
        check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
    }

    override fun onFetchEvent(event: Event) {
        if (isLogEnabled) {
            AppLog.info("===" + actor.name + ".onEvent(" + event.getType() + ")")
        }
        // The thread check runs before the base handler, so event handling off the landscape
        // thread fails before any state changes.
        landscapeView.landscape.threadController.checkThread()
        super.onFetchEvent(event)
        when (event.getType()) {
            "beware_road" -> {
                if (isLocked()) {
                    return
                }
                // Compares the actor's y with the nearest point on the primary subgraph and acts
                // only when it is within 20 units. For example, deltaY = -5 picks step -20 and a z
                // target 15 below the current worldZ.
                val actorY = position.coords[1]
                val targetY = route.subgraph(gameModel.primaryIndices).nearestPointOnGraph(position).coords[1]
                val deltaY = actorY - targetY
                val step = if (deltaY < 0f) -20 else 20
                if (abs(deltaY) > abs(step.toFloat())) {
                    return
                }
                val worldZ = actor.worldZ
                setZSettleTarget(worldZ + (step - deltaY))
                setZSettleTime(2f)
                // The dodge commands are queued only when a road node lies at least 250 units
                // ahead. A negative result means none was found.
                val carItem = gameModel.findNearestSpot(position, direction, 250f)
                if (carItem < 0) {
                    return
                }
                resetMotion()
                addCommand(1006)
                addCommand(12, 0)
                addCommand(13, step)
                addCommand(11, carItem)
                addCommand(1005)
                setState2(3)
            }
            "music_play" -> {
                if (isLocked()) {
                    return
                }
                if (busy) {
                    return
                }
                resetMotion()
                // The entrance-state check lists 2001 twice; when none of those states is queued,
                // three leading commands run first.
                if (!hasCommandInIds(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    addCommand(1030)
                    addCommand(1031)
                    addCommand(1034)
                }
                addCommand(1035, 9)
                addCommand(1031)
                addCommand(1009)
                // Three repeats of command 1017, each followed by a wait drawn from 2000 to 5000
                // inclusive.
                repeat(3) {
                    addCommand(1017)
                    addCommand(4, random.nextInt(2000..5000))
                }
                setState2(3)
                busy = true
            }
            "appear" -> {
                if (isLocked()) {
                    return
                }
                if (busy) {
                    return
                }
                // A missing sender throws an IllegalStateException with the given message.
                val widget = (event.getSender() ?: error("Required value was null.")).actor
                // Reacts only when the sender is the model's grandma or grandpa actor and that
                // actor's script is a bench or coffee scene; any other sender is ignored.
                val isTarget = when (widget) {
                    gameModel.grandmaActor -> {
                        // The casts assume each of those actors carries that script type; a
                        // different type throws a ClassCastException.
                        val script = (widget.script as ScriptGrandmaController).tween
                        script is GrandmaBench || script is GrandmaCoffee
                    }
                    gameModel.grandpaActor -> {
                        val script = (widget.script as ScriptGrandpaController).script2
                        script is GrandpaBenchScene || script is GrandpaCoffee
                    }
                    else -> false
                }
                if (!isTarget) {
                    return
                }
                resetMotion()
                if (!hasCommandInIds(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    addCommand(1030)
                    addCommand(1031)
                    addCommand(1034)
                }
                addCommand(1035, 9)
                addCommand(1031)
                addCommand(1018)
                addCommand(4, Random.nextInt(10000..30000))
                setState2(3)
                busy = true
            }
        }
    }

    companion object
}
