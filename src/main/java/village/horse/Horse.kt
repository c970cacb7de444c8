/*
 * Drives a horse character that walks, grazes, kicks and turns along a navigation route, and can
 * tow a cart or sleigh that carries the grandpa actor. run picks a start position, route and
 * initial command queue from the variant. onIdle queues more commands whenever the queue runs dry.
 * setState2 and update2 then play and advance the horse's own animation states, which are numbered
 * from 1000 up. Tail and head side animations on tracks 1 and 2 are timed by two cooldowns.
 * playAnimation arms or stops these cooldowns depending on what track 0 is showing. finish tears
 * down the vehicle.
 */
package village.horse

import app.grandpa.AnimalActor
import app.landscape4.CharacterWalker
import app.math.RangeUtils
import app.random.RandomUtils
import app.random.WeightedSelector
import app.spine.SpineActor
import gl.particles.Vector2
import app.core.Clock
import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Log2
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

class Horse(
    actor: SpineActor,
    private var variant: Int
) : CharacterWalker("horse", actor) {
    /**
     * True for variants 6 and 7; it selects which node list idleStates gets and which argument
     * onIdle passes with command 14.
     */
    private val sleighVariant = listOf(6, 7).contains(variant)

    /**
     * Timer for one side track: time is a Clock.now() timestamp in milliseconds, with 0 meaning
     * inactive, and delay is the wait in seconds.
     */
    class Cooldown constructor(
        var delay: Float,
        var time: Long
    )

    /**
     * Cart or sleigh actor created in onPrepare once its asynchronous load finishes; it stays null
     * for the other variants.
     */
    private var vehicle: SpineActor? = null
    /**
     * Index 0 times track 1, the tail animations, and index 1 times track 2, the head animations.
     */
    private var cooldowns = arrayOf(
        Cooldown(0f, 0L),
        Cooldown(0f, 0L)
    )
    /**
     * Route node indices the horse roams between; run and onIdle pass them to the route's node
     * lookups.
     */
    private val idleStates: Array<Int>
    private val animNames: Array<String>

    init {
        idleStates = if (sleighVariant) {
            arrayOf(15, 29, 30, 31, 37, 38, 39)
        }
        else arrayOf(5, 0, 23, 1, 21)
        animNames = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "idle/kicks",
            "idle/waving_mane"
        )

        // Both speeds are the base value times ten, so walking is 220 and running is 800.
        turnMode = 2
        speedFactor = 1f
        setWalkSpeedValue(22f * 10f)
        setRunSpeed(80f * 10f)
        friction = 1f
        turnRate = 1f
        forceStrength = 4f
    }

    /**
     * Queues seven cycles of step one, command 4, step two, command 4, which is 28 commands. Each
     * command 4 gets a random argument from 2000 to 9999, since the upper bound is exclusive. The
     * sequence ends with the pasture stop state, which raises the head.
     */
    private fun playGrazeSequence() {
        for (i in 0 until 7) {
            addCmd(_WALK_STEP1, 0)
            addCmd(4, random.nextInt(2000, 10000))
            addCmd(_WALK_STEP2, 0)
            addCmd(4, random.nextInt(2000, 10000))
        }
        addCmd(_WALK_PASTURE_STOP, 0)
    }

    private val vehicleActor get() = gameModel.grandpaActor
    private val vehicleSpineObject get() = vehicleActor.spineObject

    /**
     * Variants 2 to 5 are the ones that get a cart or sleigh in onPrepare. They skip idle
     * wandering and never play head animations on track 2.
     */
    private fun isPastureVariant(): Boolean {
        return variant in 2..5
    }

    /**
     * Takes a track number (1 or 2), not a cooldown index. Backdating time by 1000 ms with a zero
     * delay makes the cooldown fire on the next update. With no entry on the track, elapsed is at
     * least 1 s minus a duration of 0, which is above 0.
     */
    private fun resetCooldown(i: Int) {
        cooldowns[i-1].time = Clock.now() - 1000
        cooldowns[i-1].delay = 0f
    }

    /**
     * Mode 0 arms any inactive cooldown and leaves running ones alone. Mode 1 fades out tracks 1
     * and 2 over 0.2 and disarms both. Mode 2 fires each armed cooldown that has expired.
     */
    private fun updateCooldowns(i: Int) {
        when (i) {
            0 -> {
                if (cooldowns[0].time == 0L) {
                    cooldowns[0].time = Clock.now()
                    // Tail timer gets 8 to 12 seconds and the head timer 1 to 3 seconds, so the
                    // first head animation comes sooner than the first tail flick.
                    cooldowns[0].delay = RangeUtils.randomIn(COOLDOWN_RANGE, random)
                }
                if (cooldowns[1].time == 0L) {
                    cooldowns[1].time = Clock.now()
                    cooldowns[1].delay = Random.nextFloat() * 2f + 1f
                }
            }
            1 -> {
                for (i in cooldowns.indices) {
                    stopAnimation(i + 1, 0.2f)
                    cooldowns[i].time = 0L
                }
            }
            2 -> {
                val now = Clock.now()
                for (i in cooldowns.indices) {
                    val trackIndex =  i + 1
                    val cd = cooldowns[i]
                    if (cd.time == 0L) continue
                    val trackEntry = trackEntries[trackIndex]
                    val duration = trackEntry?.let { it.getAnimationEnd() - it.getAnimationStart() } ?: 0f
                    // The current side animation's length is subtracted from the elapsed time, so
                    // the delay counts from when the clip ends. Example: armed 12 s ago with a 2 s
                    // clip and a delay of 10 gives 12 - 2 = 10, which is not above 10, so it
                    // waits.
                    if ((now - cd.time) * 0.001f - duration <= cd.delay) continue
                    when (trackIndex) {
                        1 -> {
                            // Weights 3, 1, 1, 1, 3 give "idle/tail" and "idle/tail_4" 3/9 each
                            // and the other three 1/9 each.
                            playAnimation(trackIndex, WeightedSelector(arrayOf(
                                Pair(3f, "idle/tail"),
                                Pair(1f, "idle/tail_1"),
                                Pair(1f, "idle/tail_2"),
                                Pair(1f, "idle/tail_3"),
                                Pair(3f, "idle/tail_4")
                            )).pick(), false, false)
                            cd.delay = RangeUtils.randomIn(COOLDOWN_RANGE, random)
                        }
                        2 -> {
                            if (!isPastureVariant()) {
                                // The head animation is chosen to fit the body animation on track
                                // 0. Running gets the mane wave, a grazing step gets the looping
                                // grass pinch, and anything else gets the mane wave or a neigh
                                // with equal chance.
                                val aName = trackAnims[0]
                                if (aName == "run/default") {
                                    val name = listOf(animNames[4]).random()
                                    playAnimation(trackIndex, name, false, false)
                                }
                                else if (aName == animNames[0] || aName == animNames[1]) {
                                    playAnimation(trackIndex, animNames[2], true, false)
                                }
                                else {
                                    val name = listOf(animNames[4], "idle/head_neighs").random()
                                    playAnimation(trackIndex, name, false, false)
                                }
                            }
                            // The delay is re-rolled even for pasture variants, which play nothing
                            // here, so the timer keeps cycling.
                            cd.delay = Random.nextFloat() * 2f + 2f
                        }
                        else -> continue
                    }
                    // Restarting the timer here makes the next firing wait for this clip's length
                    // plus the new delay.
                    cd.time = Clock.now()
                }
            }
        }
    }

    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) {
            Log2.d("===${actor.name}.setState(${getStateName(state)}, $arg)")
        }
        // Only the horse's own states start at 1000; lower ones go to the walker base class
        // unchanged.
        if (state < 1000) {
            super.setState2(state, arg)
            return
        }
        stateValue = state
        stateArg = arg

        when (state2) {
            _WALK_STEP1 -> {
                spine.alpha = 1f
                playAnimation(0, animNames[0], false)
                // Starting a grazing step makes the head cooldown fire on the next update, so
                // track 2 switches to grass pinching right away.
                resetCooldown(2)
            }
            _WALK_STEP2 -> {
                spine.alpha = 1f
                playAnimation(0, animNames[1], false)
            }
            _WALK_PASTURE_STOP -> {
                playAnimation(2, "idle/head_up", false)
            }
            _KICKS -> {
                spine.alpha = 1f
                playAnimation(0, animNames[3], false)
                // The first call replaces the current clip, and each later call queues another
                // with addNextTime. An arg of 2 therefore gives three kicks, and an arg of 0 or
                // less gives one.
                for (i in 1 .. arg) {
                    playAnimation(0, animNames[3], false, true)
                }
            }
            _WAVING -> {
                spine.alpha = 1f
                playAnimation(0, animNames[4], false)
            }
            _TURN -> {
                spine.alpha = 1f
                setWalkMode()
                // Walk mode is set first, so the turn clip plays with the walk prefix, and update2
                // flips the direction when the clip ends.
                playAnimation(0, "$animPrefixValue/turn", false)
            }
        }
    }

    override val stopAnimSet: Set<String>
        get() {
            // Extends the base set with both grazing steps, the kick and the mane wave; the head
            // grass pinch is left out.
            val baseSet = super.stopAnimSet
            val animSet = setOf(
                animNames[0],
                animNames[1],
                animNames[3],
                animNames[4]
            )
            return baseSet + animSet
        }

    override fun onPrepare() {
        super.onPrepare()

        // The local copy pins the variant for the asynchronous load callbacks below.
        val variant = variant
        if (variant in 2..3) {
            val vehicle = SpineActor(landscapeView)
            vehicle.assetName = "horse"
            vehicle.atlasName = "cart"
            vehicle.textureNames = arrayOf("cart.skel")
            vehicle.animationName = "default"
            vehicle.scale = actor.scale
            // Once loaded, the cart is registered in loadedProps, given a random skin out of
            // three, looped, added to the container and stored in vehicle. The grandpa actor is
            // then marked busy and its skeleton is attached to the cart's "Grandpa" slot. The `as`
            // cast throws if the grandpa script is not an AnimalActor.
            vehicle.loadAsync { _, _ ->
                gameModel.loadedProps.add(vehicle)
                val skin = listOf(
                    "harvest",
                    "haymaking", "pigs"
                ).random()
                vehicle.spineObject.skeleton.setSkin(skin)
                vehicle.spineObject.setAnimation(0, "default", true, false)
                container.addChild(vehicle)
                this.vehicle = vehicle

                (vehicleActor.script as AnimalActor).let {
                    it.busy = true
                    it.playIdleAnimation()
                    it.startNamedAnimation("sleigh/idle")
                    vehicle.spineObject.attachSkeletonToSlot(
                        "Grandpa", "Grandpa", 0f, -vehicleActor.scale/vehicle.scale,
                        180f, 0f, 0f, -150f, -500f, 0f, true, vehicleSpineObject)
                }
            }
        }
        if (variant in 4..5) {
            val vehicle = SpineActor(landscapeView)
            vehicle.assetName = "horse"
            vehicle.atlasName = "sleigh"
            vehicle.textureNames = arrayOf("sleigh.skel")
            vehicle.animationName = "default"
            vehicle.scale = actor.scale
            vehicle.loadAsync { _, _ ->
                gameModel.loadedProps.add(vehicle)
                vehicle.spineObject.setAnimation(0, "default", true, false)
                container.addChild(vehicle)
                this.vehicle = vehicle

                (vehicleActor.script as AnimalActor).let {
                    it.busy = true
                    it.playIdleAnimation()
                    it.startNamedAnimation("sleigh/idle")
                    // Same attachment as the cart, except the vertical scale is three quarters as
                    // large and the vertical offset is -200 instead of -150.
                    vehicle.spineObject.attachSkeletonToSlot(
                        "Grandpa", "Grandpa", 0f, -0.75f * vehicleActor.scale /vehicle.scale,
                        180f, 0f, 0f, -200f, -500f, 0f, true, vehicleSpineObject)
                }
            }
        }
    }

    override fun finish() {
        super.finish()

        // Stops and disarms both side-track cooldowns before the vehicle is checked, so it also
        // runs for variants with no vehicle.
        updateCooldowns(1)

        // Returns when there is no vehicle, or it was already disposed, so a second finish does
        // nothing more.
        val vehicle = vehicle?.takeIf { !it.isDisposed } ?: return
        vehicleActor.script.let {
            (it as? AnimalActor)?.busy = false
        }
        vehicle.spineObject.removeSkeletonFromSlot("Grandpa")
        container.removeChild(vehicle)
        vehicle.dispose()
    }

    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        addNextTime: Boolean,
        immediate: Boolean,
        maxDelay: Float
    ): SpineTrackEntry? {
        // Track 0's entry is captured before the base call, so cooldowns are touched only when a
        // new entry actually replaces it.
        val current = trackEntries[0]
        val trackEntry = super.playAnimation(trackIndex, name, loop, addNextTime, immediate, maxDelay)
        if (trackIndex == 0 && current != trackEntries[0]) {
            // Walking, running, standing or grazing steps arm the side cooldowns; any other body
            // animation, such as a kick or turn, stops them.
            if (setOf(
                    "walk/default",
                    "run/default",
                    "walk/stay",
                    animNames[0],
                    animNames[1]
                ).contains(trackAnims[0])
            ) {
                updateCooldowns(0)
            }
            else {
                updateCooldowns(1)
            }
        }
        return trackEntry
    }

    override fun onIdle() {
        // Pasture variants queue nothing more once their initial commands from run are used up.
        if (isPastureVariant()) return
        // After a scene time of 120, the horse queues its leaving commands. If direction is 1 it
        // turns first, and the argument of command 14 depends on sleighVariant.
        if (sceneTime > 60f * 2) {
            if (direction == 1) {
                addCmd(_TURN, 1)
            }
            addCmd(9, 0)
            if (sleighVariant) {
                addCmd(14, 32)
            }
            else {
                addCmd(14, 22)
            }
            addCmd(5, 0)
        }
        else {
            // Weights 2:1:1 give a 50% chance of wandering, 25% of grazing and 25% of kicking.
            val index = WeightedSelector(
                arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2)
                )
            ).pick() as Int

            when (index) {
                0 -> {
                    // Picks random idle nodes until one differs from the nearest, so the walk
                    // always has a different target node.
                    val node0 = route.findNearestNode(position, idleStates.toList())
                    var node = node0
                    while (node == node0) {
                        node = idleStates.random()
                    }
                    addRouteToNode2(node0, node)
                    addCmd(7, 0)
                }
                1 -> playGrazeSequence()
                // nextInt(1..3) includes 3, so the kick state repeats 1 to 3 extra times, for 2 to
                // 4 kicks in all.
                2 -> addCmd(_KICKS, random.nextInt(1..3))
            }
        }
    }

    override fun run() {
        if (DebugFlags.enabled && isLogEnabled) {
            Log2.d("===${actor.name}.doStart($variant)")
        }
        val variant = variant

        // The horse starts hidden; each of its own animation states sets alpha back to 1 when
        // entered.
        spine.alpha = 0f

        setCurrentSpeed(walkSpeed)

        when(variant) {
            0, 1 -> {
                route = gameModel.navGraph.subgraph(gameModel.primaryIndices)
                // Maps variant 0 to dir 1 and variant 1 to dir -1. For dir 1 the horse starts at
                // screen x 0 and is pushed 100 further left. For dir -1 it starts at the right
                // edge and is pushed 100 further right.
                val dir = (1 - variant) * 2 -1
                val destination = Vector2(
                    if (dir > 0) 0f else landscapeView.viewWidth(), 0f
                )
                // Snapping to the route and setting the screen x are repeated five times, so the
                // two adjustments settle against each other.
                for (n in 0 until 5) {
                    val nearestNode = route.nearestPointOnGraph(actor.worldPositionXZ)
                    actor.worldZ = nearestNode.y + origin.y
                    actor.setScreenX(container.globalToLocal(destination).x)
                }
                actor.worldX -= dir * 100f
                direction = DirectionUtils.fromSign(dir)
                addCmd(9, 0)
                // Heading right targets the second-to-last idle node; heading left targets
                // idleStates[1].
                val node = if (dir > 0) idleStates[idleStates.size - 2] else idleStates[1]
                addCmd(1, node)
                addCmd(7)
                addCmd(8)
            }
            // Variants 2 and 4 start at the left screen edge, 80 units further left, and head for
            // the last primary node. Variants 3 and 5 mirror this from the right edge toward the
            // first primary node.
            2, 4 -> {
                route = gameModel.navGraph.subgraph(gameModel.primaryIndices)
                val destination = Vector2(0f, 0f)
                for (n in 0 until 5) {
                    val nearestNode = route.nearestPointOnGraph(Vector2(actor.worldX, actor.worldZ))
                    actor.worldZ = nearestNode.y
                    actor.setScreenX(container.globalToLocal(destination).x)
                }
                actor.worldX -= 80f
                direction = 2
                val node = gameModel.primaryIndices.last()
                addCmd(1, node)
                addCmd(12, 150)
                addCmd(11, 22)
                addCmd(5, 0)
            }
            3, 5 -> {
                route = gameModel.navGraph.subgraph(gameModel.primaryIndices)
                val destination = Vector2(landscapeView.viewWidth(), 0f)
                for (n in 0 until 5) {
                    val nearestNode = route.nearestPointOnGraph(Vector2(actor.worldX, actor.worldZ))
                    actor.worldZ = nearestNode.y
                    actor.setScreenX(container.globalToLocal(destination).x)
                }
                actor.worldX += 80f
                direction = 1
                addCmd(1, gameModel.primaryIndices.first())
                addCmd(12, -150)
                addCmd(11, 24)
                addCmd(5, 0)
            }
            6 -> {
                // Variants 6 and 7 use the secondary subgraph and the sleigh idle node list.
                route = gameModel.navGraph.subgraph(gameModel.secondaryIndices)
                val dockPoint = Vector2(landscapeView.viewWidth(), 0f)

                val node = route.getNode(idleStates[1]).pos
                val node2 = route.getNode(idleStates.last())
                actor.worldZ = node2.pos.y
                actor.setScreenX(container.globalToLocal(dockPoint, dockPoint).x)
                actor.worldX += 100f
                // Clamps the start so it is never left of the idleStates[1] node; for example, a
                // node x of 500 lifts a worldX of 420 up to 500.
                actor.worldX = max(actor.worldX, node.x)
                direction = 1
                // nextInt(10) == 0 gives a 1 in 10 chance to queue command 9 first.
                if (random.nextInt(10) == 0) {
                    addCmd(9, 0)
                }
                addCmd(1, 43)
                addCmd(7, 0)
                addCmd(8, 0)
                addCmd(6, 0)
            }
            7 -> {
                route = gameModel.navGraph.subgraph(gameModel.secondaryIndices)
                val node2 = route.getNode(idleStates.last())
                actor.worldZ = node2.pos.y
                actor.setScreenX(RandomUtils.randomFloat(0f, landscapeView.viewWidth()))
                direction = listOf(1, 2).random()
                playGrazeSequence()
            }
            else -> throw Exception("Unknown start type: $variant")
        }
        super.run()
        // Facing is updated after super.run so it uses the direction chosen above.
        updateFacing()
    }

    override fun update2(ms: Long) {
        super.update2(ms)
        val dt = ms * 0.001f
        // States 1, 4 and the grazing steps also drive the side cooldowns; the other states only
        // advance their animation track.
        when (state2) {
            1 -> {
                updateCooldowns(2)
            }
            _TURN -> {
                applyForce(Vector2(0f), 4f, dt)
                val trackEntry = trackEntries[0]
                // When the turn clip has ended, or was never started, the direction is flipped and
                // the horse goes to state 3.
                if (trackEntry == null || trackEntry.isComplete()) {
                    direction = DirectionUtils.fromDirection(direction)
                    updateFacing()
                    setState2(3)
                }
            }
            4 -> {
                applyForce(Vector2(0f), 6f, dt)
                updateCooldowns(2)
            }
            _WALK_STEP1, _WALK_STEP2 ->  {
                updateTrack(0, dt)
                updateCooldowns(2)
            }
            _WALK_PASTURE_STOP -> updateTrack(2, dt)
            _KICKS, _WAVING -> updateTrack(0, dt)
        }

        // The vehicle copies the horse's direction and position each frame, with worldZ 1 lower.
        vehicle?.let {
            it.direction = actor.direction
            it.worldX = actor.worldX
            it.worldY = actor.worldY
            it.worldZ = actor.worldZ - 1f
        }

        vehicle?.spineObject?.let {
            val track0 = it.state.getCurrent(0)
            val entry0 = trackEntries[0]
            if (track0 != null && entry0 != null) {
                // Copying track 0's time into the vehicle keeps its wheel or runner animation in
                // step with the horse's gait.
                track0.setTrackTime(entry0.getTrackTime())
            }
        }
    }

    override fun computeSpeed(): Float {
        val track0 = spine.state.getCurrent(0) ?: return 0f
        val anim = track0.getAnimationName() ?: return 0f
        // tp is the fraction of the current clip played so far and drives the speed below.
        val tp = track0.getTrackTime() / track0.getTrackDuration()

        // run/end slows down in stages. Example: at tp 0.1 it returns run speed, at 0.5 walk speed
        // and at 0.9 zero.
        return if (anim == "run/end") {
            when {
                tp < 0.20731707f -> runSpeedValue
                tp < 0.79268295f -> walkSpeed
                else -> 0f
            }
        }
        else if (setOf(animNames[0], animNames[1]).contains(anim)) {
             when {
                 // Grazing steps move at half walking speed for the first 80% of the clip and
                 // stand still for the rest.
                 tp < 0.8f -> walkSpeed * 0.5f
                 else -> 0f
             }
        }
        else super.computeSpeed()
    }

    /**
     * The first match wins, so order matters. For example, walk/default to walk/turn returns 0.2
     * here and never reaches the later 0.35 rule for any move into walk/turn.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == animNames[2] || next == animNames[2]) return 0.8f
        if (cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        if (cur == "run/default" && next == "run/turn") return 0.5f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == animNames[0]) return 0.4f
        if (next == animNames[0]) return 0.2f
        if (next == animNames[3]) return 0.2f
        if (next == "walk/turn") return 0.35f
        return super.getTransitionDelay(cur, next)
    }

    /**
     * Gives names for the horse's own states, which setState2 uses in its debug log.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            _WALK_STEP1 -> "WALK_STEP1"
            _WALK_STEP2 -> "WALK_STEP2"
            _WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
            _KICKS -> "KICKS"
            _WAVING -> "WAVING"
            _TURN -> "TURN"
            else -> super.getStateName(state)
        }
    }

    companion object {

        // Range in seconds for the tail animation cooldown
        private val COOLDOWN_RANGE = 8f..12f

        /**
         * The values are all at or above 1000, so setState2 handles them itself instead of passing
         * them to the base class.
         */
        private const val _TURN = 1000

        private const val _WALK_STEP1 = 1002
        private const val _WALK_STEP2 = 1003

        private const val _WALK_PASTURE_STOP = 1005
        private const val _KICKS = 1006
        private const val _WAVING = 1007
    }
}
