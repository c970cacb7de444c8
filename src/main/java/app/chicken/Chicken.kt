/*
 * Controls a walking chicken character built on CharacterWalker. It queues numbered commands for
 * idle pecking and for fleeing, and adds two custom states, peck and start-run, which it handles
 * itself instead of passing them to the superclass. homePoint records the route node the chicken
 * belongs to. emitPeckSequence, scatter and onStateChanged change it, and runAway picks its escape
 * path from it. Flight starts on a tap near the actor, an approaching cat or dog, a book_fall
 * event close by, or the countdown armed by setFleeTimer. run registers the tap listener, the
 * event subscription and the approach radii; finish removes the first two.
 */
package app.chicken

import app.landscape4.CharacterWalker
import app.spine.SpineActor
import app.events.EventBus
import app.entity.Entity
import gl.particles.ActorTransform
import gl.particles.Vector2
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import app.core.DebugFlags
import app.core.Log2
import math.MathUtil
import rs.lib.mp.pixi.PixiEvent as RsMotionEvent

class Chicken(actor: SpineActor) : CharacterWalker("chicken", actor), EventBus.EventListener, Entity {
    private var homePoint = 25
    private var fleeTimer = 0

    init {
        turnMode = 1
        animTimeScale = 1f
        setWalkSpeedValue(45f)
        setRunSpeed(300f)
        friction = 1f
        turnRate = 1f
        acceleration = 4f
    }

    private val idleStates = listOf(27, 28)


    /**
     * The offset comes from Vector2.random(100f), with y scaled by 0.2. Node 23 forces y positive
     * and adds 20; node 34 forces y negative. For example, a scaled offset of (60, -10) becomes
     * (60, 30) for 23 and stays (60, -10) for 34.
     */
    private fun computeTarget(state: Int): Vector2 {
        val target = Vector2.random(100f).componentwiseTimes(Vector2(1f, 0.2f))
        when (state) {
            23 -> {
                target.data[1] = abs(target.data[1])
                target.data[1] += 20f
            }

            34 -> {
                target.data[1] = -abs(target.data[1])
            }
        }
        return target
    }

    private fun emitPeckSequence(state: Int) {
        val target = computeTarget(state)
        // Commands 12 and 13 carry the offset's x and y truncated to ints. When the node changes,
        // homePoint is updated and command 15 is queued in place of 11.
        addCmd(12, target.data[0].toInt())
        addCmd(13, target.data[1].toInt())
        if (state == homePoint) addCmd(11, state)
        else {
            homePoint = state
            addCmd(15, state)
        }

        // Half the time an extra peck of 1000–2999 ms comes first. nextInt(1, 3) then gives one or
        // two pairs, each a command 2 of 3000–5999 and a peck of 5000–8999 ms.
        if (random.nextBoolean()) {
            addCmd(STATE_PECK, Random.nextInt(1000, 3000))
        }

        val n = random.nextInt(1, 3)
        for (i in 0 until n) {
            val shared = Random
            addCmd(2, shared.nextInt(3000, 6000))
            addCmd(STATE_PECK, shared.nextInt(5000, 9000))
        }
    }

    override fun onIdle() {
        // Nothing is queued until the spine animation state exists. While the landscape is not
        // playing, only a single command 2 is queued.
        if (spine.state.isNull) return

        if (!landscapeView.isPlaying()) {
            addCmd(2, Random.nextInt(3000, 6000))
        } else {
            emitPeckSequence(homePoint)
        }
    }

    private fun onStageMotion(e: RsMotionEvent) {
        // The event is marked consumed before any checks, even when the touch is too far away to
        // matter.
        e.consumed = true
        if (e.isDown && !e.isCancelled && actor.parent !== null) {
            val point = Vector2(e.x, e.y)
            fleeIfNear(point, 40f, true)
        }
    }

    private fun fleeIfNear(point: Vector2, maxDelta: Float, mouse: Boolean) {
        // Proximity checks that do not come from a touch are ignored while already running;
        // touches are always checked.
        if (!mouse && isRunMode) return

        // The point is converted in place into the parent's local space before it is compared with
        // actor.x/y.
        actor.parent?.globalToLocal(point, point)
        if (MathUtil.distance(point.data[0], point.data[1], actor.x, actor.y) < maxDelta) {
            runAway()
        }
    }

    private fun runAway() {
        if (isLogEnabled && DebugFlags.enabled) {
            Log2.i("===" + actor.name + ".runAway()")
        }
        // Queued commands are dropped first so the escape path replaces them. For a homePoint
        // other than 34, 23 or 25, only the clear and setPhase(3) happen.
        clearCommands()
        when (homePoint) {
            34 -> {
                addCmd(STATE_START_RUN, 0)
                addCmd(1, 3)
                addCmd(1, 26)
                addCmd(1, 28)
            }

            23 -> {
                addCmd(STATE_START_RUN, 0)
                addCmd(1, 18)
                addCmd(1, 28)
            }

            25 -> {
                addCmd(STATE_START_RUN, 0)
                // Node 25 escapes straight to one of the idle nodes, 27 or 28, chosen at random.
                addCmd(1, idleStates.random(Random).toInt())
            }
        }
        setPhase(3)
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            STATE_PECK -> "PECK"
            STATE_START_RUN -> "START_RUN"
            else -> super.getStateName(state)
        }
    }

    override fun setState2(state: Int, progress: Int) {
        if (isLogEnabled && DebugFlags.enabled) Log2.i("===" + actor.name + ".setState(" + getStateName(state) + ", " + progress + ")")
        // Ids below 1000 belong to the superclass. Only the custom peck and start-run states are
        // handled below.
        if (state < STATE_PECK) {
            super.setState2(state, progress)
            if (CharacterWalker.isWalkState(state) && this.animPrefixValue == "walk") {
                val midTarget = route.getNode(25).pos
                val delta = this.position.minus(midTarget)
                val dx = delta.data[0]
                val dy = delta.data[1]
                // Walking is tripled when the chicken is more than 200 units from route node 25.
                // For example, at a distance of 250 it walks at walkSpeed * 3.
                val speed = if (sqrt(dx * dx + dy * dy) > 200f) walkSpeed * 3f else walkSpeed
                setCurrentSpeed(speed)
            }
            return
        }
        this.stateValue = state
        this.setStateArg(progress)
        when (currentState) {
            STATE_PECK -> {
                spine.alpha = 1f
                // For a peck, progress is its duration in milliseconds, counted down in update2.
                setStateTimeLeft(progress.toLong())
                playAnimation(0, "peck/default", true)
            }

            STATE_START_RUN -> {
                spine.alpha = 1f
                setAnimPrefix("run")
                // Run speed is lowered by a random 0–69 so that chickens fleeing together do not
                // move in lockstep.
                setCurrentSpeed(runSpeedValue - random.nextInt(70))
            }
        }
    }

    override fun onApproach(data: ApproachData) {
        // checkNotNull throws if the approach carries no cached actor.
        val name = checkNotNull(data.cachedActor).name
        if (name == "cat" || name == "dog") {
            runAway()
        }
    }

    override fun onStateChanged(state: Int) {
        if (idleStates.contains(state)) {
            setWalkMode()
            // Reaching idle node 27 or 28 returns the chicken to node 25 as its home.
            this.homePoint = 25
        } else if (state == 25 || state == 34) {
            setWalkMode()
        }
    }

    override fun finish() {
        super.finish()
        val landscape = landscapeView.landscape
        // Removes the tap listener and the event subscription that run() added.
        landscape.requireStage().onMotion.remove(this::onStageMotion)
        eventBus.unsubscribe(this)
    }

    override fun run() {
        spine.state.clearTracks()
        spine.skeleton.setSkin("")
        spine.skeleton.setToSetupPose()
        // The spine starts hidden; entering the peck or start-run state sets alpha back to 1.
        spine.alpha = 0f
        setCurrentSpeed(walkSpeed)
        setDirectionValue(if (random.nextBoolean()) 1 else 2)
        super.run()
        resetState()
        landscapeView.landscape.requireStage().onMotion.add(this::onStageMotion)
        eventBus.subscribe("book_fall", this)
        // Cats trigger flight within 70 units and dogs within 110.
        addApproach(ApproachData("cat", 70f))
        addApproach(ApproachData("dog", 110f))
    }

    override fun update2(dt: Long) {
        if (fleeTimer > 0) {
            // The countdown runs in milliseconds and calls runAway once when it crosses zero. For
            // example, 120 with dt 50 goes 70, 20, -30, and the chicken runs on the third frame.
            fleeTimer -= dt.toInt()
            if (fleeTimer <= 0) {
                runAway()
            }
        }
        super.update2(dt)
        val seconds = dt * 0.001f
        when (currentState) {
            STATE_PECK -> {
                applyPhysics(ActorTransform(0f), forceStrength, seconds)
                // Each frame takes at most 50 ms off a peck, so a 200 ms frame shortens it by only
                // 50.
                setStateTimeLeft(stateTimeLeft - min(50L, dt))
                if (stateTimeLeft <= 0) {
                    setPhase(3)
                }
            }

            STATE_START_RUN -> {
                setPhase(3)
            }

            1, 10, 11 -> {
                val command = this.currentCmd
                val value = (command.value as Number).toInt()
                // For nodes 2 and 34, worldZ is clamped to the node's y once it passes it, and
                // vertical velocity is zeroed. The clamp only applies when the node's y is above
                // 0.1.
                if (value == 2 || value == 34) {
                    val target = route.getNode(value).pos
                    if (target.data[1] > 0.1f) {
                        if (actor.worldZ > target.data[1]) {
                            velocity.values[2] = 0f
                            actor.worldZ = target.data[1]
                        }
                    }
                }
            }
        }
    }

    fun getHomePoint(): Int {
        return homePoint
    }

    override val typeId: Int
        get() = homePoint

    override fun onEvent(event: Any) {
        event as EventBus.Event
        // Only book_fall events count, and they are ignored while already running. A sender within
        // 100 units triggers runAway, and a null sender throws.
        if (event.getType() != "book_fall") return
        if (isRunMode) return
        val delta = position.minus(checkNotNull(event.getSender()).position)
        val dx = delta.data[0]
        val dy = delta.data[1]
        val length = sqrt(dx * dx + dy * dy).toFloat()
        if (length < 100f) {
            runAway()
        }
    }

    fun graze(state: Int) {
        if (isLogEnabled && DebugFlags.enabled) Log2.i("===" + actor.name + ".graze()")
        // Clears any pending flee countdown before queueing a fresh peck sequence for the given
        // node.
        fleeTimer = 0
        setAnimPrefix("walk")
        setCurrentSpeed(walkSpeed)
        clearCommands()
        emitPeckSequence(state)
        setPhase(3)
    }

    fun isSettled(): Boolean {
        val nearestState = route.findNearestNodeId(position)
        // True only when homePoint matches the nearest route node and the chicken is not running.
        return this.homePoint == nearestState && !isRunMode
    }

    fun runTo(state: Int) {
        if (isLogEnabled && DebugFlags.enabled) Log2.i("===" + actor.name + ".runTo()")
        // Runs to a random offset around the node, ending with command 8. Unlike graze, it leaves
        // homePoint unchanged.
        val target = computeTarget(state)
        clearCommands()
        addCmd(STATE_START_RUN, 0)
        addCmd(12, target.data[0].toInt())
        addCmd(13, target.data[1].toInt())
        addCmd(11, state)
        addCmd(8, 0)
        setPhase(3)
    }

    fun scatter(state: Int) {
        if (isLogEnabled && DebugFlags.enabled) Log2.i("===" + actor.name + ".scatter(" + state + ")")
        // Places the actor at the node position plus a random offset plus origin, without queueing
        // commands, and makes that node the new home.
        val sum = route.getNode(state).pos.plus(computeTarget(state))
        actor.worldX = sum.data[0] + origin.data[0]
        actor.worldZ = sum.data[1] + origin.data[1]
        this.homePoint = state
    }

    fun setFleeTimer(timer: Int) {
        // A countdown already running is neither reset nor extended.
        if (fleeTimer <= 0) {
            fleeTimer = timer
        }
    }

    /**
     * Peck and idle cross-fade over 1 in either direction; all other pairs use the superclass
     * delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == "peck/default" && next == "idle/default") {
            //changing the state: from Peck to Idle
            return 1f
        }
        if (cur == "idle/default" && next == "peck/default") {
            //changing the state: from Idle to Peck
            return 1f
        }
        return super.getTransitionDelay(cur, next)
    }

    companion object {
        /**
         * Both ids sit above the superclass's states, so setState2 can route on state <
         * STATE_PECK.
         */
        private const val STATE_PECK = 1000
        private const val STATE_START_RUN = 1001
    }
}
