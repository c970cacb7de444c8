/*
 * Moves a Spine actor along a road route by queuing commands and states on its base actor. doStart
 * places the actor just outside one view edge according to variant and queues a walk to route node
 * 0 or 1. It then subscribes to "beware_road" events. Each idle callback plans again: a weighted
 * random prelude of commands, then a walk to a reachable node from a fixed list. A "beware_road"
 * event shifts the actor sideways to a set gap from the nearest track point. When a spot ahead is
 * found, it also replaces the queue with a fixed command sequence. dispose ends the subscription.
 */
package road

import app.random.WeightedSelector
import app.spine.SpineActor
import app.core.Log2
import app.events.EventBus
import gl.particles.Vector2
import kotlin.math.absoluteValue
import kotlin.random.Random

/**
 * Actor moving along the road.
 */
class RoadActor(actor: SpineActor, private val variant: Int) : BaseActor(actor), EventBus.EventListener {

    /**
     * Node ids that planRoute draws from at random until one is on the route and reachable from
     * the current position.
     */
    private val options = listOf(5, 23, 1, 18, 2, 7, 8, 9, 12, 20)

    private fun planRoute(random: Random) {
        // The weights total 9, so choice 0 (no prelude) comes up with chance 2/9, and each of
        // choices 1 to 7 with chance 1/9.
        val choice = WeightedSelector<Int>(arrayOf(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(1f, 3),
            Pair(1f, 4),
            Pair(1f, 5),
            Pair(1f, 6),
            Pair(1f, 7),
        )).pick()

        // Every nonzero choice opens with command 7. Choices 1, 3, 5 and 7 close with command 6,
        // while 4 and 6 do not. Choice 2 inserts command 4 with a random value from 4000 to 9999,
        // since nextInt(6000) yields 0 to 5999.
        when (choice) {
            0 -> Unit
            1 -> {
                addCommand(7, 0)
                addCommand(1004, 0)
                addCommand(6, 0)
            }
            2 -> {
                addCommand(7, 0)
                addCommand(1005, 0)
                addCommand(4, random.nextInt(6000) + 4000)
                addCommand(1006, 0)
                addCommand(6, 0)
            }
            3 -> {
                addCommand(7, 0)
                addCommand(1007, 0)
                addCommand(6, 0)
            }
            4 -> {
                addCommand(7, 0)
                addCommand(1008, 0)
            }
            5 -> {
                addCommand(7, 0)
                addCommand(1009, 0)
                addCommand(6, 0)
            }
            6 -> {
                addCommand(7, 0)
                addCommand(1010, 0)
            }
            7 -> {
                addCommand(7, 0)
                addCommand(1011, 0)
                addCommand(6, 0)
            }
        }
        // Picks random actions until one of them starts
        while (tryStartAction(options.random()) == 0) {

        }

    }

    /**
     * Starts a walk to the route node [nodeId] (state 1 with the node, as doStart queues it):
     * 1 when the node is on the route and a path leads there, else 0.
     */
    private fun tryStartAction(nodeId: Int): Int {
        // The short-circuit || skips findPathFrom when the node is absent; an empty path counts as
        // unreachable, the same as a missing node.
        if (route.getNodeOrNull(nodeId) == null || route.findPathFrom(position, nodeId).isEmpty()) return 0
        addCommand(1, nodeId)
        return 1
    }

    /** Brings the facing just set to the body and its held items, as a facing change does. */
    private fun applyDirection() = onFacingChanged()

    override fun dispose() {
        super.dispose()
        // Unsubscribing here balances the subscribe at the end of doStart.
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        planRoute(random)
    }

    override fun doStart() {
        // Variant 0 enters from the right edge: the view width is mapped into container space,
        // pushed 100 further out, then clamped to at least route point 0's x. Variant 1 mirrors
        // this from the left edge toward point 1. Any other variant gets no placement and no
        // command.
        when (variant) {
            0 -> {
                val origin = Vector2(landscapeView.landscape.viewWidth.toFloat(), 0f)
                val end = route.getPoint(0).getPosition()
                // Both variants take their depth from the second coordinate of route point 24.
                actor.worldZ = route.getPoint(24).getPosition().toArray()[1]
                actor.screenX = container.globalToLocal(origin, origin).toArray()[0]
                actor.worldX += 100f
                actor.worldX = maxOf(actor.worldX, end.toArray()[0])
                setDirectionValue(1)
                // The facing is applied right after it is set, so the body and held items match
                // before the first walk command.
                applyDirection()
                addCommand(1, 0)
            }
            1 -> {
                val origin = Vector2(0f, 0f)
                val end = route.getPoint(1).getPosition()
                actor.worldZ = route.getPoint(24).getPosition().toArray()[1]
                actor.screenX = container.globalToLocal(origin, origin).toArray()[0]
                actor.worldX -= 100f
                actor.worldX = minOf(actor.worldX, end.toArray()[0])
                setDirectionValue(2)
                applyDirection()
                addCommand(1, 1)
            }
        }
        // The start command is queued before the base start, and the event subscription comes
        // last.
        super.doStart()

        eventBus.subscribe("beware_road", this)
    }

    override fun onEvent(value: Any) {
        handleEvent(value as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        if (isLogEnabled) {
            Log2.info("===" + actor.name + ".onEvent(" + event.getType() + ")")
        }
        if (event.getType() == "beware_road") {
            val position = route.subgraph(gameModel.primaryIndices).nearestPointOnGraph(this.position)
            // The sign of dz picks the side: a negative dz gives a gap of -20, and zero or
            // positive gives 20. The actor is therefore pushed to its own side of the track.
            val dz = (this.position.toArray()[1] - position.toArray()[1])

            val gap = if (dz < 0) {
                -20
            } else {
                20
            }
            // Too far from the track to react
            if (dz.absoluteValue > gap.absoluteValue) return

            // worldZ moves by gap - dz, leaving the actor 20 from the track. For example, dz = 5
            // gives +15 and dz = -8 gives -12. Any |dz| over 20 returned above.
            setTargetZ(actor.worldZ + (gap - dz))
            setSmoothTime(2f)
            // The search uses the current facing and a reach of 250, and its result becomes the
            // argument of command 11 below.
            val delta = gameModel.findNearestSpot(this.position, direction, 250f)
            // A negative result means no road node lies far enough ahead, so the sideways move is
            // kept but the command queue is left alone.
            if (delta < 0) return

            // The whole queue is replaced: state 1002, commands 12, 13 (with the gap) and 11 (with
            // the spot), then state 1001 and phase 3, in that order.
            clearCommands()
            queueState(1002)

            addCommand(12, 0)
            addCommand(13, gap)
            addCommand(11, delta)
            queueState(1001)
            setPhase(3)
        }
    }

}
