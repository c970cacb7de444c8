/*
 * Drives a grandma character through a cow-milking routine on top of GrandmaActor's state queue,
 * adding states 2000 (ACTION), 2001 (WAIT_COW) and 2002 (TURN_TO_COW). run queues a walk-in, a
 * wait for the cow to reach state 19, a turn to match the cow's facing and the start animation.
 * Each time the queue runs dry, onIdle adds another milk loop until rain arrives or more than 10
 * seconds of looping have built up, then queues the end animation and a leave sequence. update2
 * counts loop time, switches the bucket's own animations when a milking track ends and eases the
 * grandma toward the cow. A separate bucket skeleton is loaded in onPrepare and moved between hand
 * slots by the two bucket flags.
 */
package grandma

import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Log2
import app.events.EventBus
import app.spine.SpineActor
import math.MathUtils
import gl.particles.Vector2
import kotlin.math.min
import village.cow.CowActor
import village.cow.CowSpawner

class GrandmaMilkCow(
    mood: MoodActor,
    actor: SpineActor,
    flags: Int
) : GrandmaActor(
    id = "grandma_milk_cow",
    moodActor = mood,
    actor = actor,
    depth = flags
), EventBus.EventListener {

    /**
     * Set by onEvent when a "rain" event arrives; onIdle reads it to end milking early.
     */
    private var rainStarted = false
    /**
     * Seconds spent in the loop animations (args 2 and 3), added up in update2; once above 10,
     * onIdle stops queuing loops.
     */
    private var milkTimer = 0f

    /**
     * Indexed by the ACTION arg as phase times two plus variant: 0/1 start, 2/3 loop, 4/5 end, so
     * with baseStateId 1 the routine plays start2, milk2, then end2.
     */
    private val milkAnimations = arrayOf(
        "milk/start", "milk/start2",
        "milk/milk", "milk/milk2",
        "milk/end", "milk/end2"
    )

    // Picks which of the two variants of each milking animation is played
    private val baseStateId = random.nextInt(2)

    /**
     * The JVM name keeps the generated property getter from clashing with the explicit getPose
     * function further down.
     */
    @get:JvmName("getPoseValue")
    var pose = 42
        private set
    private val bucketOffset = Vector2(0f)

    private val cowActor
        get() = gameModel.cowActor

    /**
     * Null when the spawner's display object is not a CowActor; the cast to CowSpawner itself is
     * unchecked.
     */
    private val cowController
        get() = (cowActor.script as CowSpawner).getDisplayObject() as? CowActor

    private val isCowReady
        get() = cowActor.spineObject.isLoaded() && (cowController != null)

    private val bucketSpine
        get() = bucketActor.spineObject

    private lateinit var bucketActor: SpineActor

    // Bucket held raised in the slot "bucket"
    private var bucketRaised = false
        set(value) {
            // Any attached bucket is removed first, so switching between the raised and lowered
            // positions never leaves two copies; clearing either flag just removes the bucket.
            field = value
            if (bucketRaised) {
                removeItem("bucket")
                setSlotBone("bucket", "bucket")
                // Raised uses hand slot 3 shifted 30 up, whereas the lowered setter uses slot 1
                // shifted 30 down.
                val rebasePos = Vector2(0f, 30f)
                attachItemToHand(0, 3, "bucket", null, 0f, 1f, rebasePos)
            } else {
                removeItem("bucket")
            }
        }

    // Bucket carried low
    private var bucketLowered = false
        set(value) {
            field = value
            if (bucketLowered) {
                removeItem("bucket")
                val rebasePos = Vector2(0f, -30f)
                attachItemToHand(0, 1, "bucket", null, 0f, 1f, rebasePos)
            } else {
                removeItem("bucket")
            }
        }

    init {
        setLocked(true)
    }

    override fun setState2(newStateId: Int, newStateArg: Int) {
        if (DebugFlags.verboseLogging) if (isLogEnabled) Log2.logInfo("===" + actor.name + ".setState(" + getStateName(
            newStateId
        ) + ", " + newStateArg + ")")
        // Ids below 2000 belong to GrandmaActor; WAIT_COW is only recorded here and is polled in
        // update2.
        if (newStateId < 2000) {
            super.setState2(newStateId, newStateArg)
            return
        }
        this.stateValue = newStateId
        this.stateArg = newStateArg
        when (newStateId) {
            // ACTION
            2000 -> {
                val animName = milkAnimations[newStateArg]
                // Non-looping on track 0; update2 waits for this track to finish before changing
                // the bucket animation.
                val trackEntry = playAnimation(0, animName, false)
                when (stateArg) {
                    // Start phase: the carried bucket is removed and comes back raised only when
                    // the animation fires its "on" event.
                    0, 1 -> {
                        bucketLowered = false
                        trackEntry?.setListener { _, _, _, name ->
                            if (name == "on") {
                                bucketRaised = true
                            }
                        }
                    }
                    2, 3 -> {
                        // At event "milk" with ti equal to 5, one of three sounds plays, e.g.
                        // nextInt(3) returning 1 gives milking_2.ogg.
                        trackEntry?.setListener { _, ti, _, ev ->
                            val milkPoint = 5
                            if (ti == milkPoint && ev == "milk") {
                                val variation = random.nextInt(3) + 1
                                val snd = loadSound("milking_${variation}.ogg")
                                positionSound(snd)
                            }
                        }
                    }
                    // End phase: the bucket is removed on the "off" event, and update2 puts it
                    // back lowered when the track ends.
                    4, 5 -> {
                        if (trackEntry != null) {
                            trackEntry.setListener { _, _, _, name ->
                                if (name == "off") {
                                    bucketRaised = false
                                }
                            }
                        }
                    }
                }
            }
            // TURN_TO_COW
            2002 -> {
                // When the facings differ, the grandma flips and the switch to state 3 is posted
                // from the flip callback; the early return keeps the direct call from running as
                // well.
                if (cowActor.direction != direction) {
                    direction = DirectionUtils.opposite(direction)
                    flipTo(true, "walk/0") {
                        onFacingChanged()
                        landscapeView.landscape.threadController.post {
                            super.setState2(3, 0)
                        }
                    }
                    return
                } else {
                    super.setState2(3, 0)
                }
            }
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // Starts on "empty" with a 0.25 s default mix; finish disposes this lateinit actor, so
        // onPrepare must run before finish.
        bucketActor = loadSkeleton("bucket", "empty", 1f) { spineActor ->
            val sc = spineActor.spineObject
            sc.setDefaultMix(0.25f)
            sc.setAnimation(0, "empty", false)
        }
        // Once the cow loads, a cow is spawned when flag 2 is set or no CowActor is ready, and
        // "cow_init_milk" is posted with this actor's flags in both cases.
        cowActor.loadAsync { key, sp ->
            val cs = (cowActor.script as CowSpawner)
            if (hasFlag(2) || !isCowReady) {
                cs.spawnCow(2)
            }
            eventBus.post(EventBus.Event("cow_init_milk", this, flags))
        }
    }

    override fun finish() {
        super.finish()
        // Clearing the flag detaches the bucket before its skeleton is disposed.
        bucketLowered = false
        bucketActor.dispose()
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // While it is dry and there have been at most 10 seconds of looping, one more loop of the
        // chosen variant is queued; otherwise the cow is told milking is over.
        if (!rainStarted && !(milkTimer > 10f)) {
            addCmd(2000, baseStateId + 2)
        } else {
            eventBus.post(EventBus.Event("cow_finish_milk", this))
            addCmd(2000, baseStateId + 4)
            addCmd(14, 2)
            enqueueState(18)
            enqueueState(500)
            enqueueState(5)
        }
    }

    override fun run() {
        // Flag 1 places the grandma directly: pose 42 gives an x offset of 50, so she stands at
        // the node's x plus 50 minus 60, 10 left of node 42.
        if (hasFlag(1)) {
            pose = 42
            getBucketOffset().components[1] = 0f
            val point = route.getNode(pose).pos
            actor.worldX = point.components[0] + getBucketOffset().components[0] - 60f
            actor.worldZ = point.components[1] + getBucketOffset().components[1]
        } else {
            // Otherwise she walks in: with nodes 15 and 11 at x 100 and 300 the midpoint is 200,
            // so a cow at 150 selects pose 37 and a bucket x offset of 100.
            enqueueState(18)
            enqueueState(501)
            if (!hasFlag(2) && isCowReady) {
                val midX = (route.getNode(15).pos.components[0] +
                    route.getNode(11).pos.components[0]) / 2f
                pose = if (cowActor.worldX < midX) 37
                else 42
                getBucketOffset().components[1] = 0f
            } else {
                // With flag 2 or no ready cow, pose 25 gives an x offset of 0 and a y offset of
                // 10.
                pose = 25
                getBucketOffset().components[1] = 10f
            }
            addCmd(12, getBucketOffset().components[0].toInt())
            addCmd(15, pose)
            enqueueState(7)
        }
        // After positioning comes the wait for the cow, the turn toward it and the start
        // animation; the bucket is carried low until that animation raises it.
        enqueueState(2001)
        enqueueState(2002)
        addCmd(2000, baseStateId)
        bucketLowered = true
        super.run()
        // Rain is heard only from this point on; finish unsubscribes.
        eventBus.subscribe("rain", this)
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // Frame time is capped at 0.05 s, so a 200 ms frame adds only 0.05 to milkTimer and to the
        // easing steps.
        val dtSec = min(dt / 1000f, 0.05f)
        when (state2) {
            2000 -> {
                if (stateArg == 2 || stateArg == 3) milkTimer += dtSec
                // When track 0 ends, an end animation turns her back, lowers the bucket and shows
                // it full; a start animation sets the bucket's filling animation to last 10 s,
                // e.g. a 2 s track gets time scale 0.2.
                simpleStateUpdateWaitTrack(0, dt) {
                    when {
                        stateArg >= 4 -> {
                            direction = DirectionUtils.opposite(this.direction)
                            onFacingChanged()
                            bucketLowered = true
                            bucketSpine.setAnimation(0, "full", false)
                        }
                        stateArg <= 1 -> {
                            val e = bucketSpine.setAnimation(0, "filling", false)
                            e.setTimeScale(e.getTrackDuration() / 10f)
                        }
                    }
                }
                // During the start phase X eases toward a spot 60 units beside the cow, to the
                // left when the cow's direction is 2 and to the right otherwise.
                if (stateArg < 2) {
                    val desiredX = cowActor.worldX + (if (cowActor.direction == 2) -60f else 60f)
                    actor.worldX = MathUtils.expDecay(
                        actor.worldX,
                        desiredX,
                        1f * dtSec
                    )
                }
            }
            2001 -> {
                // Leaves for state 3 once the loaded cow's own state2 reaches 19.
                val CowDisplayObject = cowController
                if (cowActor.spineObject.isLoaded() && CowDisplayObject != null &&
                    CowDisplayObject.state2 == 19
                ) {
                    requestState(3)
                }
            }
        }
        // Runs in every state: when Z is above the cow's Z minus 1, Z velocity is zeroed and Z
        // eases down to that value; a lower Z is left alone.
        val desiredZ = cowActor.worldZ - 1f
        if (actor.worldZ > desiredZ) {
            velocity.values[2] = 0f
            actor.worldZ = MathUtils.expDecay(
                actor.worldZ,
                desiredZ,
                10f * dtSec
            )
        }
    }

    /**
     * The milking end animations use "rotation/0" when [loop] is set and no rotation otherwise.
     */
    override protected fun getRotationAnim(walkAnim: String, loop: Boolean): String? {
        if (walkAnim == milkAnimations[4] || walkAnim == milkAnimations[5]) {
            return if (loop) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, loop)
    }

    /**
     * No transition delay into the milking start animations.
     */
    override protected fun getTransitionDelay(cur: String, next: String): Float {
        val delayAnims = arrayOf(milkAnimations[0], milkAnimations[1])
        if (listOf(*delayAnims)
                .contains(next)
        ) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    fun getPose(): Int {
        return pose
    }

    fun getBucketOffset(): Vector2 {
        // The x offset is recomputed from pose on every call, and the same Vector2 is returned
        // each time, so callers share it and set its y.
        bucketOffset.components[0] = when (pose) {
            42 -> 50f
            37 -> 100f
            else -> 0f
        }
        return bucketOffset
    }

    override fun onEvent(event: Any) {
        // Only "rain" is subscribed, and that type sets the flag.
        event as EventBus.Event
        if (event.getType() == "rain") rainStarted = true
    }

    /**
     * These names appear in the verbose setState log.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "ACTION"
            2001 -> "WAIT_COW"
            2002 -> "TURN_TO_COW"
            else -> super.getStateName(state)
        }
    }

    companion object
}
