/*
 * Runs a dog character that plays fetch with the grandpa. It subscribes to the dog_fetch_* events
 * on the event bus and turns each one into a queue of states and commands. It runs its own states,
 * numbered 1000 and up, on top of CharacterWalker and passes lower ids to the superclass.
 * setState2 starts a state by playing an animation and setting flags, update2 advances it each
 * frame and returns to state 3 when its track or timer ends, and playAnimation adds tail and head
 * layers on tracks 1 and 2 whenever the body animation on track 0 changes. run must be called to
 * subscribe, and finish unsubscribes.
 */
package app.dog

import app.core.DirectionUtils
import app.events.EventBus
import app.grandpa.AnimalActor
import app.grandpa.GrandpaDogPlay
import app.landscape4.CharacterWalker
import math.MathUtils
import random.RandomSource
import app.spine.SpineActor
import color.ColorTransform
import gl.particles.ActorTransform
import gl.particles.Vector2
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The constructor passes "dog" and the given Spine actor to CharacterWalker. run rejects any actor
 * whose scale is not the value it checks.
 */
abstract class DogActor(actor: SpineActor) : CharacterWalker("dog", actor), EventBus.EventListener {
    /**
     * Dispatched with no arguments each time dog_fetch_catch is handled while carryingStick is
     * true.
     */
    val eventQueue = EventDispatcher2()
    protected var savedPosition = Vector2(0.0f)
    /**
     * Seeded with the constant 1. Its only use is the two-way branch choice in
     * dog_fetch_go_to_initial.
     */
    private val sequencer = RandomSource(1)

    /**
     * Ranges from 0 to 1 and doubles as the alpha of the Stick-stick slot. Above 0.5 it selects
     * the idle/head_stick head layer, and in PUT_STICK a value below 0.5 shows the separate stick
     * actor.
     */
    private var stickProgress = 0f
    /**
     * Set only on entering JUMP (1007) or TAKE_STICK (1028), and cleared on every entry to a state
     * of 1000 or above. The catch handler also clears it, so each entry dispatches eventQueue at
     * most once.
     */
    private var carryingStick = false
    /**
     * Controlled by ALLOW_HEAD (1032). When false, the walk and stay layers stop track 2 instead
     * of picking a head animation.
     */
    private var headAllowed = true
    private var sausageVisible = true
    /**
     * Time left, in seconds, of the Z easing done at the end of update2. Only subclasses set it
     * and zSettleTarget.
     */
    private var zSettleTime = 0f
    private var zSettleTarget = 0f
    /**
     * Indexed by position throughout: setState2, stopAnimSet, computeSpeed and getTransitionDelay
     * all refer to entries by index, so reordering this array changes which state plays which
     * clip.
     */
    private val animations = arrayOf(
        "jump/default",
        "jump/default_head_jump",
        "idle/head_stick_up",
        "idle/sniffing",
        "idle/scratching_behind_the_ear",
        "idle/barks",
        "idle/shakes_off",
        "idle/seat_start",
        "idle/lie_down",
        "idle/digs_active",
        "idle/digs",
        "idle/howls",
        "idle/be_friends",
        "idle/getting_up",
        "idle/eat_sausage"
    )

    /**
     * True from dog_fetch_start until dog_fetch_finish. It forces the happy tail, limits the head
     * choices, makes TURN pull Z toward the script's actor, and makes finish mark the script
     * finished.
     */
    var holdingStick = false
        private set

    /**
     * Walk speed 100 and run speed 220 are the values computeSpeed returns for the jump and
     * run/end clips.
     */
    init {
        this.turnMode = 2
        this.speedFactor = 1f
        this.setWalkSpeedValue(100f)
        this.setRunSpeed(220f)
        this.walkAnimationScale = 1f
        this.turnRate = 1f
        this.runAnimationScale = 2f
    }

    /**
     * Null unless the grandpa's script is an AnimalActor whose script2 is a GrandpaDogPlay, so
     * every stick-following branch below silently does nothing otherwise.
     */
    private val fetchScript: GrandpaDogPlay?
        get() {
            val opponent = this.gameModel.grandpaActor.script
            val animal = opponent as? AnimalActor
            return animal?.script2 as? GrandpaDogPlay
        }

    private val fetchActor: SpineActor?
        get() = fetchScript?.stickActor

    /**
     * Any event object that is not an EventBus.Event makes the cast throw.
     */
    override fun onEvent(event: Any) {
        onFetchEvent(event as EventBus.Event)
    }

    /**
     * Also called from update2 with synthetic dog_fetch_catch events. Event types not listed below
     * are ignored.
     */
    open fun onFetchEvent(event: EventBus.Event) {
        when (event.getType()) {
            "dog_fetch_start" -> {
                // The attachment scale is stickScale's second value divided by actor.scale. With
                // the scale that run enforces (about 0.094), a stickScale value of 1 becomes about
                // 10.7.
                this.attachItemToSlot(
                    "Stick-stick", "Stick/stick", 0f,
                    (GrandpaDogPlay.stickScale.getValues())[1] / this.actor.scale, -20f, 0f, 0f,
                    0f, 0f, 0f, true, "stick"
                )
                // A progress of 0 makes the newly attached stick fully transparent until a catch
                // or the TAKE_STICK ramp raises it.
                setStickProgress(0f)
                // Only bit 0 of the argument is read. When it is set, the dog is placed at once;
                // otherwise it runs into position through queued states.
                val flags = event.getArg().toUInt()
                this.holdingStick = true
                this.resetMotion()
                // Placement puts the dog at route node 0 shifted 30 in Z, clears every Spine track
                // and resets the setup pose. It then sets direction 2 and stops walking.
                if ((flags and 1u) != 0u) {
                    val p0 = this.route.getNode(0).pos
                    this.actor.worldX = (p0.getValues())[0]
                    this.actor.worldZ = (p0.getValues())[1] + 30f
                    this.spine.state.clearTracks()
                    this.spine.state.setEmptyAnimations(0f)
                    this.spine.skeleton.setToSetupPose()
                    this.setDirectionValue(2)
                    this.stopWalking()
                } else {
                    this.queueState(1006)
                    this.addCmd(12, 0)
                    this.addCmd(13, 30)
                    this.addCmd(15, 5)
                    this.addCmd(1000, 1)
                    this.queueState(8)
                    this.addCmd(12, 0)
                    this.addCmd(13, 30)
                    this.addCmd(11, 0)
                }
                // Both branches end by queueing SIT (1009) and then dropping to state 3, so the
                // queue starts from a neutral state.
                this.queueState(1009)
                this.setState2(3)
            }

            "dog_fetch_finish" -> {
                // The stick attachment is removed even when holdingStick is already false. Only
                // the progress and motion reset are skipped in that case.
                this.removeAttachment("stick", "Stick-stick")
                if (!this.holdingStick) {
                    return
                }
                this.holdingStick = false
                this.setStickProgress(0f)
                this.resetMotion()
            }

            "dog_fetch_catch" -> {
                // Guarded by carryingStick, so the catch reported both by the progress ramp and by
                // the track-end callback in update2 takes effect only once. Progress 1 makes the
                // stick opaque and selects the head_stick layer.
                if (this.carryingStick) {
                    this.eventQueue.dispatch()
                    this.carryingStick = false
                    this.setStickProgress(1f)
                }
            }

            "dog_fetch_sausage" -> {
                // The sequence ends with EAT_SAUSAGE (1033). That state shows the sausage slot,
                // and update2 hides it again when track 0 finishes.
                this.addCmd(4, 1000)
                this.addCmd(12, -90)
                this.addCmd(13, 27)
                this.addCmd(17, 1)
                this.queueState(8)
                this.addCmd(11, 1)
                this.queueState(1033)
            }

            "dog_fetch_jump" -> {
                // Queues JUMP (1007) and then PUT_STICK (1027), which is entered through addCmd
                // like the other ids here.
                this.addCmd(4, 1500)
                this.queueState(1007)
                this.addCmd(12, -90)
                this.addCmd(13, 27)
                this.addCmd(17, 1)
                this.addCmd(11, 1)
                this.addCmd(17, 0)
                this.addCmd(19, 0)
                this.addCmd(1027, 0)
            }

            "dog_fetch_throwover_start" -> {
                // The event argument is negated and passed to command 12 between two identical
                // blocks. Head layers are disabled by ALLOW_HEAD with argument 0 at the start and
                // enabled again with argument 1 after TAKE_STICK (1028).
                val ddx = event.getArg()
                this.addCmd(4, 750)
                this.addCmd(1032, 0)
                this.addCmd(1030, 0)
                this.addCmd(1031, 0)
                this.addCmd(1029, 0)
                this.addCmd(12, 0)
                this.addCmd(13, 30)
                this.addCmd(11, 23)
                this.addCmd(1005, 0)
                this.addCmd(12, -ddx)
                this.addCmd(13, 30)
                this.addCmd(11, 5)
                this.queueState(1028)
                this.addCmd(1032, 1)
                this.addCmd(1029, 1)
                this.addCmd(12, 0)
                this.addCmd(13, 30)
                this.addCmd(11, 23)
                this.addCmd(12, -90)
                this.addCmd(13, 27)
                this.addCmd(17, 1)
                this.addCmd(11, 1)
                this.addCmd(17, 0)
                this.addCmd(19, 0)
                this.addCmd(1027, 0)
            }

            "dog_fetch_go_to_initial" -> {
                // Head layers stay disabled for the whole return trip and are re-enabled by the
                // final 1032 command.
                this.addCmd(1032, 0)
                // One branch adds run-up commands, the WAIT_TAIL and WAIT_HEAD states, a TURN with
                // argument 0 and a START_RUN. The other only queues the wait states and
                // TURN_WALK2RUN with argument 0.
                if (this.sequencer.nextBoolean()) {
                    this.addCmd(12, 0)
                    this.addCmd(13, 27)
                    this.addCmd(11, 1)
                    this.queueState(1030)
                    this.queueState(1031)
                    this.addCmd(1000, 0)
                    this.queueState(1006)
                } else {
                    this.addCmd(1030, 0)
                    this.addCmd(1031, 0)
                    this.addCmd(1029, 0)
                }
                this.addCmd(12, 0)
                this.addCmd(13, 30)
                this.addCmd(11, 5)
                this.addCmd(1030, 0)
                this.addCmd(1031, 0)
                this.addCmd(1000, 1)
                this.addCmd(1005, 0)
                this.addCmd(12, 0)
                this.addCmd(13, 30)
                this.addCmd(11, 0)
                this.addCmd(1009, 0)
                this.addCmd(1032, 1)
            }
        }
    }

    /**
     * The sausage is never detached. It is hidden or shown by setting the alpha of its slot to 0
     * or 1.
     */
    private fun setSausageVisible(visible: Boolean) {
        this.sausageVisible = visible
        val transform = ColorTransform.fromLights(gl.particles.Color4(1f, 1f, 1f, if (this.sausageVisible) 1f else 0f))
        this.spine.setSlotColorTransform("Dog_profile-sausage_1", transform)
    }

    /**
     * The fourth of the eight values is the slot alpha, so the progress value directly controls
     * how visible the stick in the mouth is.
     */
    private fun setStickProgress(value: Float) {
        this.stickProgress = value
        this.spine.setSlotColorTransform(
            "Stick-stick",
            floatArrayOf(1f, 1f, 1f, this.stickProgress, 0f, 0f, 0f, 0f)
        )
    }

    protected fun setZSettleTarget(value: Float) {
        this.zSettleTarget = value
    }

    protected fun setZSettleTime(seconds: Float) {
        this.zSettleTime = seconds
    }

    /**
     * Ids below 1000 go to the superclass unchanged. For the dog's own ids, the state and argument
     * are stored before the switch, so any nested setState2(3) inside a case replaces them.
     */
    override fun setState2(stateId: Int, stateArg: Int) {
        if (stateId < 1000) {
            super.setState2(stateId, stateArg)
            return
        }
        val oldState = this.state2
        this.setStateValue(stateId)
        this.setStateArg(stateArg)
        this.carryingStick = false

        when (this.state2) {
            1000 -> {
                // The argument is the target facing as 0 or 1, and (sign + 1) / 2 maps a sign of
                // -1 to 0 and +1 to 1. For example, facing sign -1 with argument 0 gives 0 == 0,
                // so no turn is played and the state returns to 3 at once.
                if (stateArg == (DirectionUtils.sign(this.direction) + 1) / 2) {
                    this.setState2(3)
                } else {
                    this.playAnimation(0, this.animPrefixValue + "/turn", false)
                }
            }

            1005 -> {
                this.setWalkMode()
                this.playAnimation(0, "run/end", false, true)
            }

            1006 -> {
                this.setRunMode()
                this.playAnimation(0, "run/start", false, false)
            }

            // Saves the take-off position and sets carryingStick, so the catch can fire when the
            // jump track ends.
            1007 -> {
                this.playAnimation(0, this.animations[0], false, true)
                this.setStickProgress(0f)
                this.setSavedPosition(this.actor.worldPositionXZ)
                this.carryingStick = true
            }

            1008 -> {
                this.playAnimation(0, "idle/peeing", false, true)
            }

            1009 -> {
                this.playAnimation(0, this.animations[7], false, true)
            }

            1010 -> {
                this.playSound("village_dog_scratching")
                this.playAnimation(0, this.animations[4], false, true)
            }

            1011 -> {
                this.setVelocity(ActorTransform(0f))
                this.playAnimation(0, this.animations[13], false, true)
            }

            1014 -> {
                this.setVelocity(ActorTransform(0f))
                this.playAnimation(0, this.animations[12], false, true)
            }

            1015 -> {
                this.playAnimation(0, this.animations[10], false, true)
            }

            1016 -> {
                this.playAnimation(0, this.animations[9], false, true)
            }

            // Like BARKS (1022), this posts a dog_bark event carrying this dog, and it also halts
            // horizontal velocity first.
            1017 -> {
                this.setVelocity(ActorTransform(0f))
                this.playSound("village_dog_howl")
                this.playAnimation(0, this.animations[11], false, true)
                this.eventBus.post(EventBus.Event("dog_bark", this))
            }

            1018 -> {
                this.setVelocity(ActorTransform(0f))
                this.playAnimation(0, this.animations[8], false, true)
            }

            1019 -> {
                this.playAnimation(0, "idle/walking_on_hind_legs", false, true)
            }

            1022 -> {
                this.playAnimation(0, this.animations[5], false, true)
                this.eventBus.post(EventBus.Event("dog_bark", this))
            }

            1023 -> {
                this.playAnimation(0, this.animations[6], false, true)
            }

            1024 -> {
                this.playAnimation(0, this.animations[3], false, true)
            }

            // Only track 2 is set here. update2 derives stick progress from this track and shows
            // the separate stick actor while progress is below 0.5.
            1027 -> {
                this.playAnimation(0, "walk/stay", false, false)
                this.playAnimation(2, "idle/head_stick_down", false, false)
            }

            1028 -> {
                this.carryingStick = true
                this.playAnimation(0, "walk/stay", false, false)
                this.playAnimation(2, this.animations[2], false, false)
            }

            1029 -> {
                if (stateArg == (DirectionUtils.sign(this.direction) + 1) / 2) {
                    this.setState2(3)
                } else {
                    this.setRunMode()
                    this.playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }

            // WAIT_TAIL uses a 300 ms timer and fades track 1 over 300 × 0.001 = 0.3 s. Its
            // argument becomes the previous state id, so if the previous state was 0, update2 ends
            // the wait immediately.
            1030 -> {
                this.setStateTimeLeft(300L)
                this.stopAnimation(1, this.stateTimeLeft * 0.001f)
                this.setStateArg(oldState)
            }

            // If the head track is still running, it is sped up threefold and the state waits with
            // the previous state as its argument. Otherwise track 2 is stopped and the state
            // returns to 3.
            1031 -> {
                val track = this.trackEntries[2]
                if (track != null && !track.isComplete()) {
                    this.trackEntries[2]?.setTimeScale(3f)
                    this.setStateArg(oldState)
                } else {
                    this.stopAnimation(2, 0f)
                    this.setState2(3)
                }
            }

            // Applies the flag and leaves at once, so this state never appears in update2.
            1032 -> {
                this.headAllowed = stateArg != 0
                this.setState2(3)
            }

            1033 -> {
                this.setSausageVisible(true)
                this.playAnimation(0, this.animations[14], false, false)
            }

            // Chooses the first back exit when worldZ is above 450 and the first front exit
            // otherwise. first() throws if that list is empty, and if no turn toward the exit can
            // start, the state returns to 3.
            1034 -> {
                this.setStateArg(
                    if ((this.actor).worldZ > 450f) {
                        this.gameModel.backExits.first()
                    } else {
                        this.gameModel.frontExits.first()
                    }
                )
                this.setRunMode()
                this.gravityEnabled = false
                this.approachOffset = 0f
                if (!this.tryStartTurn(this.stateArg)) {
                    this.setState2(3)
                }
            }

            // Z comes from the route node given by the argument. X starts at the container-local X
            // of the global origin, moved 50 left and capped at 50 left of the node, and
            // horizontal velocity is walkSpeed signed by the new facing.
            1035 -> {
                val p0 = this.route.getNode(this.stateArg).pos
                val p1 = Vector2(0f, 0f)
                this.actor.worldZ = (p0.getValues())[1]
                this.actor.setScreenX((this.container.globalToLocal(p1).getValues())[0])
                this.actor.worldX = this.actor.worldX - 50f
                this.actor.worldX = this.actor.worldX.coerceAtMost((p0.getValues())[0] - 50f)
                this.setDirectionValue(2)
                this.updateFacing()
                (this.velocity.values)[0] = this.walkSpeed * DirectionUtils.sign(this.direction)
                (this.velocity.values)[2] = 0f
                this.setWalkMode()
                this.addCmd(1, this.stateArg)
                this.setState2(3)
            }
        }
    }

    /**
     * Both jump clips play at scale 1, and walk/default plays at 0.56. All other clips use the
     * superclass scale.
     */
    override fun getSpeedScale(animationState: Int, name: String): Float = when {
        name == "walk/default" -> 0.56f
        name == this.animations[0] || name == this.animations[1] -> 1f
        else -> super.getSpeedScale(animationState, name)
    }

    /**
     * Adds array entries 3 to 13 (sniffing through getting_up) to whatever the superclass set
     * holds.
     */
    override val stopAnimSet: Set<String> get() = super.stopAnimSet + setOf(
        this.animations[3],
        this.animations[4],
        this.animations[5],
        this.animations[6],
        this.animations[7],
        this.animations[8],
        this.animations[9],
        this.animations[10],
        this.animations[11],
        this.animations[12],
        this.animations[13]
    )

    /**
     * If holdingStick is true and the fetch script exists, the script is marked finished, so the
     * play does not keep waiting on a dog that is gone.
     */
    override fun finish() {
        super.finish()
        this.eventBus.unsubscribe(this)
        this.removeAttachment("stick", "Stick-stick")
        val whistle = this.fetchScript
        if (this.holdingStick && whistle != null) {
            whistle.setFinished(true)
        }
    }

    /**
     * Records the track 0 entry before delegating. A different entry afterwards means the body
     * animation changed, and only then are the tail and head layers chosen again. The inner calls
     * use tracks 1 and 2, so they do not reach this block.
     */
    override fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        reset: Boolean,
        preserveTracks: Boolean,
        timeScale: Float
    ): SpineTrackEntry? {
        val oldAnim = this.trackEntries[0]
        val trackEntry = super.playAnimation(track, name, loop, reset, preserveTracks, timeScale)

        if (track == 0 && oldAnim != this.trackEntries[0]) {
            val tailAnim: Pair<String, Float>
            val headAnim: Pair<String, Boolean>

            // Holding the stick always gives the happy tail at speed 1. Otherwise one of three
            // tails is picked at random, and the happy one then plays at a random speed from 0.4
            // to 0.6.
            tailAnim = if (this.holdingStick) {
                Pair("idle/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/tail_1", 1f),
                    Pair("idle/tail_2", 1f),
                    Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
                ).random()
            }

            // A visible stick (progress above 0.5) forces the looping head_stick layer. Every
            // other head choice plays once.
            if (this.stickProgress > 0.5f) {
                headAnim = Pair("idle/head_stick", true)
            } else if (this.holdingStick) {
                headAnim = listOf(
                    "idle/head_2" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false
                ).random()
            } else {
                val animPairs = listOf(
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "walk/default_sniff_short" to false,
                    "walk/default_sniff_short2" to false
                )
                headAnim = animPairs.random()
            }

            // The layers depend on the new body clip: walk, run and stay get tail and head; run
            // start and end keep only the stick head; idle clips get a tail and fade the head; the
            // jump clip gets its own head jump; turns clear both layers.
            if (setOf("walk/default", "run/default", "walk/stay").contains(this.trackAnims[0])) {
                this.playAnimation(1, tailAnim.first, true, false, preserveTracks)
                if (this.headAllowed) {
                    this.playAnimation(2, headAnim.first, headAnim.second, false)
                } else {
                    this.stopAnimation(2, 0.1f)
                }
                this.trackEntries[1]?.setTimeScale(tailAnim.second)
            } else if (setOf("run/start", "run/end").contains(this.trackAnims[0])) {
                if (this.stickProgress > 0.5f) {
                    this.playAnimation(2, headAnim.first, headAnim.second, false)
                }
            } else if (this.trackAnims[0].startsWith("idle/")) {
                this.playAnimation(1, tailAnim.first, true, false, preserveTracks)
                this.stopAnimation(2, 0.3f)
                this.trackEntries[1]?.setTimeScale(tailAnim.second)
            } else if (this.trackAnims[0] == this.animations[0]) {
                this.stopAnimation(1, 0.2f)
                this.playAnimation(2, this.animations[1], false, false)
            } else if (this.trackAnims[0].startsWith("walk/turn")) {
                this.stopAnimation(1, 0.35f)
                this.stopAnimation(2)
            } else if (this.trackAnims[0] == "run/turn") {
                this.stopAnimation(1)
                this.stopAnimation(2)
            } else {
                this.stopAnimation(2)
            }
        }

        return trackEntry
    }

    /**
     * Sets spine alpha to 0 and hides the sausage before super.run, then subscribes to the seven
     * fetch events. The check throws if the actor scale differs from 0.09374999 by 1e-6 or more.
     */
    override fun run() {
        this.spine.alpha = 0f
        this.setSausageVisible(false)
        super.run()
        this.eventBus.subscribe("dog_fetch_start", this)
        this.eventBus.subscribe("dog_fetch_finish", this)
        this.eventBus.subscribe("dog_fetch_sausage", this)
        this.eventBus.subscribe("dog_fetch_jump", this)
        this.eventBus.subscribe("dog_fetch_catch", this)
        this.eventBus.subscribe("dog_fetch_throwover_start", this)
        this.eventBus.subscribe("dog_fetch_go_to_initial", this)
        check(kotlin.math.abs(this.actor.scale - 0.09374999f) < 1e-6f)
    }

    override fun update2(millis: Long) {
        super.update2(millis)
        // Frame time in seconds is capped at 0.1, so a 250 ms frame advances animations and easing
        // as if it took 100 ms.
        val dt = min(millis.toFloat() * 0.001f, 0.1f)
        // Captured before any handler runs, so the turn block after the switch is selected by the
        // state this frame started in.
        val state = this.state2
        when {
            state == 3 -> {
                // While idle, the superclass state 3 is re-entered every frame with argument 0.
                super.setState2(3, 0)
            }

            state == 1000 -> {
                if (this.state2 == 1000 && this.holdingStick) {
                    val whistle = this.fetchScript
                    if (whistle != null) {
                        val d = kotlin.math.abs(this.actor.worldX - whistle.actor.worldX)
                        // Blend weight by horizontal distance to the script's actor. For example,
                        // a gap of 50 gives t = 0.5 and Z lands halfway between its current value
                        // and the target. A gap of 100 or more leaves Z unchanged, and a gap of 0
                        // snaps Z to the script actor's Z plus -3 to +3, depending on animation
                        // progress.
                        val t = (d / 100f).coerceIn(0f, 1f)
                        val targetZ = whistle.actor.worldZ + (-3f + 6f * this.getAnimProgress())
                        this.actor.worldZ = targetZ + (this.actor.worldZ - targetZ) * t
                    }
                }
                val track = this.trackEntries[0]
                // When the turn clip ends or is missing, the facing is flipped, a quarter of the
                // current speed is kept in the new direction, walking stops, and the state returns
                // to 3.
                if (track == null || track.isComplete()) {
                    this.setDirectionValue(DirectionUtils.opposite(this.direction))
                    this.setVelocity(ActorTransform(this.currentSpeed * 0.25f * DirectionUtils.sign(this.direction), 0f, 0f))
                    this.stopWalking()
                    this.setState2(3)
                }
            }

            else -> when (state) {
                1005, 1006, 1008, 1009, 1010, 1011, 1014, 1015, 1016, 1017, 1018, 1019, 1022, 1023, 1024 -> {
                    this.updateTrack(0, dt)
                }

                1028 -> {
                    val track2 = this.trackEntries[2]
                    val whistle2 = this.fetchActor
                    if (track2 != null && this.carryingStick && whistle2 != null) {
                        val targetX = this.actor.worldX + (GrandpaDogPlay.idleOffset.getValues())[0]
                        // Exponential follow: with dt 0.1, exp(-0.1) is about 0.905, so the stick
                        // actor closes about a tenth of its gap to the dog plus idleOffset each
                        // frame. Its Z is copied directly.
                        whistle2.worldX = targetX + (whistle2.worldX - targetX) * exp(-dt * 1f)
                        val targetY = this.actor.worldY + (GrandpaDogPlay.idleOffset.getValues())[1]
                        whistle2.worldY = targetY + (whistle2.worldY - targetY) * exp(-dt * 1f)
                        whistle2.worldZ = this.actor.worldZ
                        // The modulo keeps only the fraction of the current loop. For example,
                        // time 3.3 on a 2-second track gives 1.65 % 1 = 0.65.
                        val progress = (track2.getTrackTime() / track2.getTrackDuration()) % 1f
                        this.setStickProgress(MathUtils.ramp(progress, 0.45f, 0.51666665f))
                        if (this.stickProgress > 0.9999f) {
                            this.onFetchEvent(EventBus.Event("dog_fetch_catch", this))
                        }
                    }

                    // The track-end callback also reports a catch. The carryingStick guard in the
                    // handler keeps the two reports from acting twice.
                    this.updateTrack(2, dt) {
                        this.onFetchEvent(EventBus.Event("dog_fetch_catch", this))
                    }
                }

                1027 -> {
                    // checkNotNull throws if PUT_STICK runs without a track 2 entry, and setState2
                    // sets one on entry.
                    val track2 = checkNotNull(this.trackEntries[2])
                    val progress = ((track2.getTrackTime() / track2.getTrackDuration()) % 1f).coerceIn(0f, 1f)
                    this.setStickProgress(MathUtils.ramp(progress, 0.55f, 0.45f))
                    val whistle2 = this.fetchActor
                    // While the stick in the mouth is mostly hidden, the separate stick actor is
                    // shown at throwArc's offset in X and its height in Y, 1 unit in front in Z,
                    // and unrotated.
                    if (whistle2 != null && this.stickProgress < 0.5f) {
                        whistle2.worldX = this.actor.worldX + GrandpaDogPlay.throwArc.getValues()[0]
                        whistle2.worldY = GrandpaDogPlay.throwArc.getValues()[1]
                        whistle2.worldZ = this.actor.worldZ + 1f
                        whistle2.rotation = 0f
                        whistle2.isVisible = true
                    }
                    this.updateTrack(2, dt) {
                        this.setStickProgress(0f)
                    }
                }

                1007 -> {
                    this.updateTrack(0, dt) {
                        this.onFetchEvent(EventBus.Event("dog_fetch_catch", this))
                    }
                }

                // handled together with the turn below
                1029 -> {}

                1030 -> {
                    if (this.stateArg == 0) {
                        this.setState2(3)
                    } else {
                        // Each frame removes at most 50 ms from the 300 ms timer, so the wait
                        // lasts at least six frames even when frames are long. The early return
                        // skips the Z easing.
                        this.moveWhile(dt) {
                            this.setStateTimeLeft(this.stateTimeLeft - min(50L, millis))
                            this.stateTimeLeft <= 0L
                        }
                        return
                    }
                }

                1031 -> {
                    if (this.stateArg == 0) {
                        this.setState2(3)
                    } else {
                        // The early return here also skips the Z easing at the end of update2.
                        this.updateTrack(2, dt) {
                            this.stopAnimation(2, 0f)
                        }
                        return
                    }
                }

                1034 -> {
                    this.updateState(1, this.stateArg, dt)
                    // Once the dog would leave the screen with a 50-unit margin, the state returns
                    // to 3.
                    if (this.wouldExitLeft(50f)) {
                        this.setState2(3)
                    }
                }

                // The sausage stays visible for the whole eating clip and is hidden when track 0
                // completes.
                1033 -> this.updateTrack(0, dt) {
                    this.setSausageVisible(false)
                }
            }
        }

        // Receives the state 1029 cases that the switch leaves empty. It applies the same
        // distance-weighted Z pull and end-of-clip flip as TURN.
        if (state == 1029) {
            if (this.state2 == 1000 && this.holdingStick) {
                val whistle2 = this.fetchScript
                if (whistle2 != null) {
                    val d = kotlin.math.abs(this.actor.worldX - whistle2.actor.worldX)
                    val t = (d / 100f).coerceIn(0f, 1f)
                    val targetZ = whistle2.actor.worldZ + (-3f + 6f * this.getAnimProgress())
                    this.actor.worldZ = targetZ + (this.actor.worldZ - targetZ) * t
                }
            }

            val track = this.trackEntries[0]
            if (track == null || track.isComplete()) {
                this.setDirectionValue(DirectionUtils.opposite(this.direction))
                this.setVelocity(ActorTransform(this.currentSpeed * 0.25f * DirectionUtils.sign(this.direction), 0f, 0f))
                this.stopWalking()
                this.setState2(3)
            }
        }
        // Runs only while the timer is positive. Z decays toward the target by exp(-3·dt), so with
        // dt 0.1 a gap of 10 shrinks to about 7.4.
        if (zSettleTime > 0f) {
            zSettleTime -= dt
            val z = this.actor.worldZ
            this.actor.worldZ = zSettleTarget + (z - zSettleTarget) * exp(-dt * 3f)
        }
    }

    /**
     * Speed is chosen by the clip on track 0. There is no movement when no track or no clip name
     * is present, and walk/stay also gives 0.
     */
    override fun computeSpeed(): Float {
        var speed: Float
        val trackEntry = this.spine.state.getCurrent(0)
        if (trackEntry == null) {
            return 0f
        } else {
            val animation = trackEntry.getAnimationName()
            if (animation == null) {
                return 0f
            } else {
                speed = 0f

                when (animation) {
                    // Shaking off stays in place until 82% of the clip has played, then moves at
                    // walking speed.
                    this.animations[6] -> if (trackEntry.getTrackTime() / trackEntry.getTrackDuration() > 0.82f) {
                        speed = this.walkSpeed
                    }

                    "run/end" -> speed = this.walkSpeed
                    this.animations[3] -> speed = 0.8f * this.walkSpeed
                    "walk/stay" -> {}
                    this.animations[0] -> {
                        val p =
                            trackEntry.getTrackTime() / trackEntry.getTrackDuration()
                        val ts = checkNotNull(this.trackEntries[0]).getTimeScale()
                        // The jump moves at run speed times the track's time scale for the first
                        // 0.3636 of the clip and at walk speed after that. With scale 1, that is
                        // 220 and then 100.
                        speed = if (p < 0.36363637f) {
                            this.runSpeedValue * ts
                        } else {
                            this.walkSpeed * ts
                        }
                    }

                    "entrance_script/start_run", "entrance_script/run", "entrance_script/end_run", "entrance_script/walking" -> speed =
                        40f

                    "entrance_script/turn_walking_start" -> speed =
                        40f * (1f - trackEntry.getTrackTime() / trackEntry.getTrackDuration())
                    else -> speed = super.computeSpeed()
                }
            }
        }
        return speed
    }

    /**
     * The conditions are tested in order and the first match wins. For example, idle/seat into the
     * jump clip gets 0.5 because that case comes before the general idle-to-jump case, which gives
     * 0.3.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        var delay = 0f
        if (cur.startsWith("entrance_script/")) {
            delay = 0f
        } else if (cur.endsWith("/turn") || cur == "walk/turn_walk_run_walk") {
            delay = 0f
        } else if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            delay = 0.3f
        } else if (cur == "walk/default" && next.startsWith("walk/turn")) {
            delay = 0.1f
        } else if (cur == "run/default" && next == "run/turn") {
            delay = 0.1f
        } else if (cur.startsWith("idle/") && next == "walk/turn_walk_run_walk") {
            delay = 0f
        } else if (cur == "run/start" && next == "run/default") {
            delay = 0.2f
        } else if (cur == "run/default" && next == "run/end") {
            delay = 0.25f
        } else if (cur == "run/end" && next == "walk/stay") {
            delay = 0.25f
        } else if (cur == "run/default" && next == "walk/default") {
            delay = 0.25f
        } else if (cur == "walk/default" && next.startsWith("walk/stay")) {
            delay = 0.3f
        } else if (cur == "walk/stay" && next.startsWith("walk/default")) {
            delay = 0.6f
        } else if (cur == this.animations[3] && next == "walk/default") {
            delay = 0.1f
        } else if (cur == this.animations[1] && next == "idle/head_stick") {
            delay = 0.2f
        } else if (next == this.animations[1]) {
            delay = 0.3f
        } else if (next == this.animations[14]) {
            delay = 0f
        } else if (cur == "idle/seat" && next == this.animations[0]) {
            delay = 0.5f
        } else if (cur.startsWith("idle/") && next == this.animations[0]) {
            delay = 0.3f
        } else if (cur.startsWith("idle/") && next == "run/start") {
            delay = 0.3f
        } else if (cur.startsWith("idle/") && next == "walk/default") {
            delay = 0.7f
        } else if (cur == this.animations[0] && next == "run/end") {
            delay = 0.2f
        } else if (next.startsWith("idle/head_stick")) {
            delay = 0f
        } else if (next.startsWith("idle/tail_") || next.startsWith("idle/head_")) {
            delay = 0.5f
        } else {
            delay = super.getTransitionDelay(cur, next)
        }

        return delay
    }

    /**
     * Debug names for the dog's own ids. Ids without an entry here, such as 1033, fall through to
     * the superclass.
     */
    override fun getStateName(state: Int): String = when (state) {
        1000 -> "TURN"
        1005 -> "STOP_RUN"
        1006 -> "START_RUN"
        1007 -> "JUMP"
        1008 -> "PEEING"
        1009 -> "SIT"
        1010 -> "SCRATCHING"
        1011 -> "GETUP"
        1014 -> "FRIENDS"
        1015 -> "DIGS1"
        1016 -> "DIGS2"
        1017 -> "HOWLS"
        1018 -> "LIE_DOWN"
        1019 -> "WALKING_ON_LEGS"
        1022 -> "BARKS"
        1023 -> "SHAKES"
        1024 -> "SNIFF"
        1027 -> "PUT_STICK"
        1028 -> "TAKE_STICK"
        1029 -> "TURN_WALK2RUN"
        1030 -> "WAIT_TAIL"
        1031 -> "WAIT_HEAD"
        1032 -> "ALLOW_HEAD"
        1034 -> "RUN_TO_OFFSCREEN"
        1035 -> "RUN_FROM_OFFSCREEN"
        else -> super.getStateName(state)
    }

    companion object {
    }
}
