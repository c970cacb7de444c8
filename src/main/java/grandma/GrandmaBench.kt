/*
 * Drives a grandma who sits on the bench with grandpa, who is added as a neighbour in init. run()
 * either places her at route node 34, shifted by the bench offset, or queues commands to walk
 * there, and then queues action state 2000 with argument 0. The argument of state 2000 indexes
 * benchAnims, and update2 keeps her on the route and eases her height while that state lasts.
 * onIdle either queues the leaving sequence or keeps her sitting. Bus events arrive through
 * onEvent and handleEvent, where they turn her head, count grandpa's replies or cut the stay short
 * on rain.
 */
package grandma

import app.landscape4.CharacterWalker
import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import app.events.EventBus.Event
import app.telvario.ThinkingLink
import math.MathUtils
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Actor2dScript
import app.spine.SpineActor

/**
 * бабушка на скамейке
 */
class GrandmaBench(moodActor: MoodActor, actor: SpineActor, private val variant: Int, depth: Int = 0) : GrandmaActor("grandma_bench", moodActor, actor, depth), EventBus.EventListener {

    /**
     * The index is the argument of state 2000: 0 start, 1 end, 2 idle, and 3 to 6 the wake-up
     * clips.
     */
    private val benchAnims: Array<String> = arrayOf("bench/start", "bench/end", "bench/idle", "bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
    /**
     * Counts grandpa's replies that carry argument 1; interaction requests stop once this reaches
     * 2.
     */
    private var responseCount = 0
    /**
     * Kept so that finish() can refresh its links.
     */
    private var thinkingLink: ThinkingLink? = null
    private var rained = false
    /**
     * Returned as the speed scale for every bench clip; it stays 1 here.
     */
    private var benchScale = 1f

    init {
        gravityEnabled = false
        getNeighbors().add(gameModel.grandpaActor)
    }

    private fun reactToActor(target: Actor) {
        val playingAnims = arrayOf(benchAnims[0], benchAnims[2])
        // The head turns toward the target only while track 0 plays the start or idle clip, not
        // the end or wake-up clips.
        if (playingAnims.asList().contains(trackAnims[0])) {
            this.setHeadVariation(HeadVariation.TARGET, target, 8000)
        }
    }

    override fun setState2(state: Int, v: Int) {
        if (DebugFlags.logEnabled && this.logEnabled) {
            Log2.log("===${actor.name}.setState(${getStateName(state)}, $v)")
        }
        // Only code 2000 plays a clip; other codes of 2000 or more are just stored. An argument
        // outside 0..6 makes benchAnims[stateArg] throw.
        if (state >= 2000) {
            stateValue = state
            stateArg = v
            if (state == 2000) {
                playAnimation(0, benchAnims[stateArg], false)
                // For example, the idle argument 2 with responseCount 0 or 1 posts a request
                // carrying the flags; after two replies it posts nothing.
                if (stateArg == 2 && responseCount < 2) {
                    this.eventBus.post(Event("interaction_request", this, flags))
                }
            }
        } else {
            super.setState2(state, v)
        }
    }

    override fun getSpeedScale(track: Int, name: String): Float {
        return if (benchAnims.contains(name)) benchScale else super.getSpeedScale(track, name)
    }

    fun handleEvent(event: Event) {
        when (event.getType()) {
            "interaction_response" -> {
                // checkNotNull throws IllegalStateException when the event has no sender.
                val walker = checkNotNull(event.getSender())
                if (walker.actor == gameModel.grandpaActor && event.getArg() == 1) {
                    // grandpa responds grandmas remark
                    responseCount++
                    thinkingLink = ThinkingLink(walker, this)
                }
            }
            "dog_bark", "beware_road" -> {
                val actor: Actor = checkNotNull(event.getSender()?.actor)
                reactToActor(actor)
            }
            "rain" -> {
                rained = true
                // Drops the queued idle sitting commands (2000 with argument 2) so she does not
                // sit on, then queues command 9 with 0.
                removeCmd {
                    it.first == 2000 && listOf(2).contains(it.second)
                }
                addCmd(9, 0)
            }
            "appear" -> {
                val sender = checkNotNull(event.getSender())
                if (sender.actor.name == "tractor") {
                    this.setHeadVariation(HeadVariation.TARGET, sender.actor)
                }
            }
            "disappear" -> {
                val leavingActor = checkNotNull(event.getSender()).actor
                // The head goes back to random only if it is still aimed at the tractor that is
                // leaving.
                if (leavingActor.name == "tractor" && this.getHeadTarget() == leavingActor) {
                    this.setHeadVariation(HeadVariation.RANDOM)
                }
            }
        }
    }

    override fun onApproach(data: ApproachData) {
        // Fed by the approach data registered in run(), which is "grandpa" with 100f.
        val target = checkNotNull(data.cachedActor)
        if (target.name == "grandpa") {
            reactToActor(target)
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish(). The bus subscription is removed last.
        thinkingLink?.refreshLinks()
        this.eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Once it has rained or sceneTime exceeds 180, she plays the end clip (argument 1) and
        // then commands 14, 18, 500 and 5 follow. Otherwise only variant 0 queues more sitting,
        // and other variants queue nothing here.
        if (rained || (this.sceneTime > 180)) {
            addCmd(2000, 1)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else if (variant == 0) {
            // grandma on bench
            addCmd(2000, 2)
        }
    }

    override fun run() {
        val dx = gameModel.benchController.actorOffset(actor)
        // With flag 1 she is placed at once: components[0] of node 34 plus dx becomes worldX, and
        // components[1] becomes worldZ.
        if (hasFlag(1)) {
            val sample = route.getNode(34).pos
            actor.worldX = sample.components[0] + dx
            actor.worldZ = sample.components[1]
        } else {
            // walk to bench
            addCmd(18)
            addCmd(501)
            addCmd(12, dx)
            addCmd(11, 34)
        }
        // Queued after any walk commands. The six subscriptions are made after super.run().
        addCmd(2000, 0)
        super.run()
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_response", this)
        addApproach(ApproachData("grandpa", 100f))
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // dts is dt / 1000, so dt 16 gives 0.016 for the track advance and the damping.
        val dts = dt / 1000f
        if (state2 == 2000) {
            // bench action: follow the route and ease the sitting height
            advanceTrack(0, dts)
            separateNeighbors(dts)
            // worldZ follows the nearest route point plus 1 on every frame of the action.
            actor.worldZ = route.nearestPointOnGraph(position).components[1] + 1f
            // Argument 0 damps worldY toward -10 at rate 2 and argument 1 damps it toward 0. Idle
            // and the wake-up clips set -10 at once.
            when (stateArg) {
                0 -> {
                    actor.worldY = MathUtils.damp(actor.worldY, 0f - 10f, 2f, dts)
                }
                1 -> {
                    actor.worldY = MathUtils.damp(actor.worldY, 0f - 0f, 2f, dts)
                }
                else -> {
                    actor.worldY = -10f
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, turnMode: Boolean): String? {
        // Covers only the start and end clips; the other bench clips go to the base rule.
        return if (walkAnim == benchAnims[0] || walkAnim == benchAnims[1]) {
            if (turnMode) "rotation/0" else null
        } else {
            super.getRotationAnim(walkAnim, turnMode)
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Leaving the end clip adds a 0.25 delay before the next clip.
        return if (cur == benchAnims[1]) {
            0.25f
        } else {
            super.getTransitionDelay(cur, next)
        }
    }

    override fun onEvent(e: Any) {
        // The cast throws ClassCastException for anything that is not an Event.
        handleEvent(e as Event)
    }

    override fun getStateName(state: Int): String {
        // This name appears in the setState2 log line.
        return if (state == 2000) "ACTION" else super.getStateName(state)
    }

    companion object

}
