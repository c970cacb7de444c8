/*
 * Drives the grandpa's bench routine. run queues a walk to route node 34, a sit and a
 * variant-specific opening. onIdle then keeps refilling the command queue with idle or sleep
 * actions (variant 0), guitar (1), balalaika (2) or reading (3) until rain or the running-time
 * limit switches it to that variant's finish animation and a get-up. setState2 turns the local
 * states (2000 and up) into track-0 animations, using STATE_ACTION's arg directly as an index into
 * animations, and starts or stops the music loop. update2 advances the track and holds the body on
 * the bench, while bus events cut the routine short or steer head tracking.
 */
package app.grandpa

import kotlin.random.nextInt
import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus.Event
import app.events.EventBus.EventListener
import app.landscape4.AvatarHandController.HeadVariation
import app.landscape4.CharacterWalker.ApproachData
import math.MathUtils
import app.mood.WeatherMood
import app.sound.LoopingSound
import app.spine.SpineActor
import rs.lib.mp.gl.actor.Actor

class GrandpaBenchScene(
    controller: AnimalActor,
    actor: SpineActor,
    private val variant: Int,
    private val mood: WeatherMood,
    index: Int = 0
) : AbstractHomeScene("grandpa_bench", controller, actor, type = index), EventListener {
    /**
     * Local state codes start at 2000, so setState2 can hand every smaller code to the base class.
     */
    companion object {
        private const val STATE_SIT = 2000
        private const val STATE_GETUP = 2001
        private const val STATE_ACTION = 2002
        private const val STATE_BOOK_FEAR = 2003
    }

    /**
     * STATE_ACTION args index this array directly, so its order is part of the command contract:
     * 1–5 idles, 6–8 sleep, 9–11 balalaika loop/start/finish, 12–15 guitar, 16–22 reading, 23–26
     * sleep reactions.
     */
    private val animations: Array<String> = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4",
    )

    /**
     * The looping sound started by a guitar or balalaika action; update2 repositions it every
     * frame while it is non-null.
     */
    private var music: LoopingSound? = null
    /**
     * Set by the rain event; from then on onIdle takes the wind-down path.
     */
    private var rained = false
    /**
     * Guards a single book_fall post per STATE_BOOK_FEAR entry; true means nothing is pending.
     */
    private var bookFallDone = true

    init {
        setYAggregator(1)
        setPlaySwimAnim(false)
        walkAnimationScale = 0.65f
        getNeighbors().add(gameModel.grandmaActor)
    }

    override fun setState2(s: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(s) + ", " + arg + ")")
        if (s < STATE_SIT) {
            super.setState2(s, arg)
            return
        }
        setStateValue(s)
        stateArg = arg
        when (s) {
            STATE_SIT -> {
                // s - STATE_SIT is always 0 here, so this plays bench_sit.
                playAnimation(0, animations[s - STATE_SIT], false)
            }

            STATE_GETUP -> {
                // Replays bench_sit with three extra flags, unlike the plain call used for SIT.
                playAnimation(0, animations[0], false, false, true)
            }

            STATE_ACTION -> {
                // The start args (10 balalaika, 12 guitar) post music_play as sticky; it is
                // removed on a finish arg below and in finish().
                if (stateArg == 10 || stateArg == 12) {
                    eventBus.post(Event("music_play", this, isSticky = true))
                }
                // A sound starts only while music is null and the arg is a loop (14/15 guitar, 9
                // balalaika), so repeated loop commands don't stack sounds; finish args 11 and 13
                // stop it.
                if (music == null && (stateArg == 14 || stateArg == 15)) {
                    music = playSound("village_guitar_loop.ogg", true)
                } else if (music == null && stateArg == 9) {
                    music = playSound("balalaika.ogg", true)
                } else if (stateArg == 13 || stateArg == 11) {
                    eventBus.removeStickyEvents("music_play")
                    music?.stop()
                }
                // Every arg plays animations[stateArg]; for example, arg 14 plays guitar/guitar.
                playAnimation(0, animations[stateArg], false)
            }

            STATE_BOOK_FEAR -> {
                // Arms the book_fall post that update2 fires partway through reaction_fear (index
                // 19).
                bookFallDone = false
                playAnimation(0, animations[19], false)
            }
        }
    }

    override fun getSpeedScale(track: Int, animation: String): Float {
        // All scene animations share one speed, the reciprocal of getSpeedDivisor; a divisor of 2
        // gives 0.5.
        if (animation in animations) return 1 / getSpeedDivisor()
        return super.getSpeedScale(track, animation)
    }

    override fun canHeadTrack(baseAnim: String): Boolean {
        // Head tracking is off during sleep (6–8), book idle (18), the reading reactions (19–21)
        // and the sleep reactions (23–26); every other animation uses the base rule.
        if (baseAnim in listOf(animations[6], animations[7], animations[8], animations[18], animations[19], animations[20], animations[21], animations[23], animations[24], animations[25], animations[26])) return false
        return super.canHeadTrack(baseAnim)
    }


    override fun onApproach(input: ApproachData) {
        // Grandma is the only approach registered in run, and reactToActor acts only during
        // sleep_start or sleep.
        val actor = checkNotNull(input.cachedActor)
        if (actor.name == "grandma") {
            reactToActor(actor)
        }
    }

    override fun finish() {
        // Stops the loop, drops the sticky music_play, then unsubscribes from every topic taken in
        // run.
        music?.stop()
        super.finish()
        eventBus.removeStickyEvents("music_play")
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Variant 2 gets a limit of 30 and the others 180; the limit is compared with
        // getRunningTime below.
        val cd: Float = if (variant == 2) 30f else 180f
        if (!rained && !(getRunningTime() > cd)) {
            when (variant) {
                0 ->
                    if (random.nextInt(5) == 0) {
                        addCmd(STATE_ACTION, 6)
                        for (i in random.nextInt(8..12).downTo(0)) {
                            addCmd(STATE_ACTION, 8)
                        }
                        addCmd(STATE_ACTION, 7)
                    } else {
                        val state = random.nextInt(1..5)
                        addCmd(STATE_ACTION, state)
                    }

                1 -> {
                    // Runs n+1 loops of one guitar animation, so 3 to 6 repeats.
                    val state = random.nextInt(2..3)
                    val n = random.nextInt(2..5)
                    for (i in n.downTo(0)) {
                        // A state of 2..3 makes an arg of 14..15, which picks "guitar/guitar"
                        // or "guitar/guitar2" by index.
                        addCmd(STATE_ACTION, 12 + state)
                    }
                }

                2 -> {
                    val n = random.nextInt(2..5)
                    for (i in n.downTo(0)) {
                        addCmd(STATE_ACTION, 9)
                    }
                }

                3 -> {
                    // Runs 8 to 11 rounds of book idle and leaf-through, each followed by a roll
                    // of 16: fear on 1/16, surprise on 2/16, thought on 2/16 and nothing on 11/16.
                    val n = random.nextInt(7..10)
                    for (i in n.downTo(0)) {
                        addCmd(STATE_ACTION, 18)
                        addCmd(STATE_ACTION, 22)
                        when (random.nextInt(16)) {
                            0 -> addCmd(STATE_BOOK_FEAR)
                            1, 2 -> addCmd(STATE_ACTION, 20)
                            3, 4 -> addCmd(STATE_ACTION, 21)
                        }
                    }
                }
            }
            // Returning here skips the wind-down, so each idle queues a fresh batch until rain or
            // the time limit.
            return
        }
        // Wind-down: the variant's finish animation, then get-up, then the base-class commands.
        when (variant) {
            0 ->
                addCmd(STATE_ACTION, 7)
            1 ->
                addCmd(STATE_ACTION, 13)
            2 ->
                addCmd(STATE_ACTION, 11)
            3 ->
                addCmd(STATE_ACTION, 17)
        }
        addCmd(STATE_GETUP, 0)
        addCmd(14, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        val dx = gameModel.benchController.actorOffset(actor)
        // With flag 1 the actor is placed straight at route node 34: its first value plus the
        // bench offset goes to X and its second value to Z. Otherwise the walk there is queued.
        if (hasFlag(1u)) {
            val rp = route.getNode(34).getPosition()
            actor.worldX = rp.getValues().get(0) + dx
            actor.worldZ = rp.getValues().get(1)
        } else {
            addCmd(18)
            addCmd(501)
            if (mood.isStretchTime() && !hasAnyHandEnabled()) addCmd(1009, 0)
            addCmd(12, dx)
            addCmd(11, 34)
        }
        // Both paths end seated; variants 1–3 then queue their start animation, and variant 0
        // queues none.
        addCmd(STATE_SIT, 0)
        if (variant == 1) addCmd(STATE_ACTION, 12)
        else if (variant == 2) addCmd(STATE_ACTION, 10)
        else if (variant == 3) addCmd(STATE_ACTION, 16)
        super.run()
        // Subscriptions follow super.run(); finish() removes them all with unsubscribe(this).
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        addApproach(ApproachData("grandma", 100f))
    }

    fun handleEvent(e: Event) {
        when (e.getType()) {
            "appear" -> {
                val sender = checkNotNull(e.getSender())
                // A tractor that appears becomes the head target; disappear restores random head
                // motion only if that tractor is still the target.
                if (sender.actor.name == "tractor") {
                    setHeadVariation(HeadVariation.TARGET, sender.actor)
                }
            }

            "disappear" -> {
                val sender = checkNotNull(e.getSender())
                if (sender.actor.name == "tractor" && getHeadTarget() == sender.actor) {
                    setHeadVariation(HeadVariation.RANDOM)
                }
            }
            "interaction_request" -> {
                val sender = checkNotNull(e.getSender())
                // Answers 1 only to grandma while in sleep_start (6) or sleep (8); every other
                // case gets 0.
                if (sender.actor == gameModel.grandmaActor && state2 == STATE_ACTION && (stateArg == 6 || stateArg == 8)) {
                    eventBus.post(Event("interaction_response", this, 1))
                } else {
                    eventBus.post(Event("interaction_response", this, 0))
                }
            }

            "rain" -> {
                rained = true
                // Drops queued idle and loop actions but keeps start/finish args such as 7, 11, 13
                // and 17, so a begun sequence can still close; the next onIdle then winds down.
                removeCmd { it.first == STATE_ACTION && (it.second in 0..5 || it.second in listOf(8, 9, 14, 15, 18, 19, 20)) }
                addCmd(9, 0)
            }

            "beware_road", "dog_bark" -> reactToActor(checkNotNull(e.getSender()?.actor))
        }
    }

    private fun reactToActor(actor: Actor) {
        // Acts only while track 0 is in sleep_start or sleep: looks at the actor for 8000,
        // replaces the whole queue with sleep_finish and three bench_idle_1, then base command 3.
        if (listOf(animations[6], animations[8]).contains(trackAnims[0])) {
            setHeadVariation(HeadVariation.TARGET, actor, 8000)
            clearCommands()
            addCmd(STATE_ACTION, 7)
            addCmd(STATE_ACTION, 1)
            addCmd(STATE_ACTION, 1)
            addCmd(STATE_ACTION, 1)
            addCmd(3)
        }
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // Scales dt by 1/1000, so 16 becomes 0.016.
        val dt2 = dt / 1000f
        // In SIT, GETUP and ACTION, Z is pinned to the nearest route point's second value plus 1.
        // Y sinks toward -10 when sitting, rises toward 0 when getting up and is held at -10
        // during actions.
        if (state2 in STATE_SIT .. STATE_ACTION) {
            updateTrack(0, dt2)
            updateHead(dt2)
            val p1 = route.nearestPointOnGraph(position).getValues()
            actor.worldZ = p1.get(1) + 1
            when (state2) {
                STATE_SIT -> {
                    actor.worldY = MathUtils.approach(actor.worldY, -10f, dt2, 2f)
                }

                STATE_GETUP -> {
                    actor.worldY = MathUtils.approach(actor.worldY, 0f, dt2, 2f)
                }

                else -> {
                    actor.worldY = -10f
                }
            }
        } else if (state2 == STATE_BOOK_FEAR) {
            // Book fear gets the same track and Z update but leaves Y where the previous action
            // held it.
            val entry = trackEntries[0]
            // frame 121 at 30 fps
            if (!bookFallDone && entry != null && entry.getTrackTime() >= 121 / 30f) {
                bookFallDone = true
                eventBus.post(Event("book_fall", this))
            }
            updateTrack(0, dt2)
            updateHead(dt2)
            val p1 = route.nearestPointOnGraph(position).getValues()
            actor.worldZ = p1.get(1) + 1
        }
        // This runs in every state, so a started loop keeps following the actor after the bench
        // states end.
        if (music != null) positionSound(music!!)
    }

    override fun getRotationAnim(animation: String, backward: Boolean): String? {
        // Only the sit animation overrides rotation: backward gets rotation/0, and forward gets
        // none.
        return if (animation == animations[0]) { // sit
            if (backward) "rotation/0" else null
        } else super.getRotationAnim(animation, backward)
    }

    override fun getTransitionDelay(fromAnim: String, toAnim: String): Float {
        // Sit to sit takes 0.1 and any switch into idle_apple is instant; other pairs use the base
        // delay.
        if (fromAnim == toAnim) if (fromAnim == animations[0]) return 0.1f
        if (toAnim == animations[4]) return 0f
        return super.getTransitionDelay(fromAnim, toAnim)
    }

    override fun onEvent(event: Any) {
        handleEvent(event as Event)
    }

    override fun getStateName(s: Int): String {
        return when (s) {
            STATE_SIT -> "SIT"
            STATE_GETUP -> "GETUP"
            STATE_ACTION -> "ACTION"
            STATE_BOOK_FEAR -> "BOOK_FEAR"
            else -> super.getStateName(s)
        }
    }
}
