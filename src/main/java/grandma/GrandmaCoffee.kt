/*
 * Drives a grandma who drinks coffee at the bench, arriving as GrandmaBench does but using action
 * state 2002. The argument of state 2002 indexes coffeeAnims, and the same call shows or hides the
 * cup she holds. A separate cup skeleton is loaded in onPrepare and disposed in finish, so
 * onPrepare must run first for finish to work. On rain, every queued 2002 command is dropped, and
 * onIdle then sends her through the end clip and away.
 */
package grandma

import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import app.events.EventBus.Event
import gl.particles.Vector2
import math.MathUtils
import app.spine.SpineActor

/**
 * бабушка с чашкой кофе
 */
class GrandmaCoffee(moodActor: MoodActor, actor: SpineActor, depth: Int = 0) : GrandmaActor("grandma_coffee", moodActor, actor, depth), EventBus.EventListener {

    /**
     * The index is the argument of state 2002: 0 start, 1 end, 2 idle.
     */
    private val coffeeAnims = arrayOf("coffee/start", "coffee/end", "coffee/idle")
    private lateinit var cupActor: SpineActor
    private var rained: Boolean = false
    /**
     * Tracks whether the cup is attached, so repeated calls with the same value do nothing.
     */
    private var cupVisible = false

    init {
        speedMultiplier = 0.65f
        gravityEnabled = false
        getNeighbors().add(gameModel.grandpaActor)
    }

    private fun setCupShown(show: Boolean) {
        // For example, run() shows the cup and a later 2002 with argument 1 asks again; the second
        // request returns here without attaching a second cup.
        if (show == cupVisible) return
        cupVisible = show
        if (show) {
            attachItemToHand(0, 0, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            removeItem("cup")
        }
    }

    override fun setState2(state: Int, v: Int) {
        if (DebugFlags.logEnabled && this.logEnabled) {
            Log2.log("===${actor.name}.setState(${getStateName(state)}, $v)")
        }
        if (state >= 2000) {
            stateValue = state
            stateArg = v
            // Argument 2 (idle) hides the cup and argument 1 (end) shows it again. Argument 0
            // leaves it as it is.
            if (state == 2002) {
                if (stateArg == 2) {
                    setCupShown(false)
                } else if (stateArg == 1) {
                    setCupShown(true)
                }
                playAnimation(0, coffeeAnims[stateArg], false)
            }
        } else {
            super.setState2(state, v)
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // The callback starts "animation" on track 0 with the loop flag set.
        cupActor = loadSkeleton("cup", "animation", 1f) {
            it.spineObject.setAnimation(0, "animation", true)
        }
    }

    fun handleEvent(event: Event) {
        if (event.getType() == "rain") {
            rained = true
            // Removes every queued 2002 command whatever its argument, unlike the bench version,
            // which removes only argument 2.
            removeCmd{it.first == 2002}
            addCmd(9)
        }
    }


    override fun finish() {
        super.finish()
        // cupActor is lateinit, so this throws UninitializedPropertyAccessException if onPrepare
        // never ran.
        cupActor.dispose()
        removeItem("cup")
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Same leaving sequence as the bench grandma. There is no variant check, so every idle
        // call before that queues another argument 2.
        if (rained || (this.sceneTime > 180)) {
            addCmd(2002, 1)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500)
            addCmd(5)
        } else {
            addCmd(2002, 2)
        }
    }

    override fun run() {
        val dx = gameModel.benchController.actorOffset(actor)
        if (hasFlag(1)) {
            val sample = route.getNode(34).pos
            actor.worldX = sample.components[0] + dx
            actor.worldZ = sample.components[1]
        } else {
            addCmd(18)
            addCmd(501)
            addCmd(12, dx)
            addCmd(11, 34)
        }
        addCmd(2002, 0)
        // The cup is shown from the start, while the start clip plays.
        setCupShown(true)
        super.run()
        eventBus.subscribe("rain", this)
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dts = dt / 1000f
        if (state2 == 2002) {
            // coffee action: follow the route and ease the height
            advanceTrack(0, dts)
            separateNeighbors(dts)
            actor.worldZ = route.nearestPointOnGraph(position).components[1] + 1f
            // With no else branch, idle (argument 2) leaves worldY wherever the earlier damping
            // left it.
            when (stateArg) {
                0 -> {
                    actor.worldY = MathUtils.damp(actor.worldY, 0f - 10f, 2f, dts)
                }
                1 -> {
                    actor.worldY = MathUtils.damp(actor.worldY, 0f - 0f, 2f, dts)
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, turnMode: Boolean): String? {
        return if (walkAnim == coffeeAnims[1]) {
            if (turnMode) "rotation/0" else null
        } else {
            super.getRotationAnim(walkAnim, turnMode)
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The start clip hands over with no delay and the end clip waits 0.25.
        return if (cur == coffeeAnims[1]) 0.25f else if (cur == coffeeAnims[0]) 0f else super.getTransitionDelay(cur, next)
    }

    override fun onEvent(e: Any) {
        handleEvent(e as Event)
    }

    override fun getStateName(state: Int): String {
        return if (state == 2002) "ACTION" else super.getStateName(state)
    }

    companion object

}
