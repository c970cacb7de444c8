/*
 * Runs a shorter bench routine built around feeding chickens. run always queues the walk to route
 * node 34, sits and opens with the feed animation. onIdle then queues one chosen idle or feed
 * action at a time until rain or a running time over 120 queues the get-up. update2 holds the
 * seated pose. Halfway through each feed animation it scatters the chicken flock around node 34
 * once, guarded by feedPending, which setState2 re-arms on every action.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus.Event
import app.events.EventBus.EventListener
import math.MathUtils
import app.mood.WeatherMood
import app.random.WeightedSelector
import app.spine.SpineActor

class GrandpaChickenFeedScene(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, index: Int = 0) : AbstractHomeScene("grandpa_bench_chicken_feed", controller, actor, type = index), EventListener {
    companion object {
        private const val STATE_SIT = 2000
        private const val STATE_GETUP = 2001
        private const val STATE_ACTION = 2002
    }

    /**
     * Args 1, 2 and 3 index this array (two idles, then the feed) and 0 is the sit; every name
     * gets the bench/ prefix.
     */
    private val animations: Array<String> = arrayOf(
        "bench_sit",
        "bench_idle_1",
        "bench_idle_2",
        "bench_idle_feed_chicken",
    ).mapIndexed { index, s -> "bench/$s" }.toTypedArray()

    /**
     * Cached once in init as 1/getSpeedDivisor and returned for every scene animation.
     */
    private var speedScale = 0f
    /**
     * The feed (arg 3) carries weight 2, against 1 for each idle.
     */
    private val actionChooser = WeightedSelector(arrayOf(
        Pair(1f, 1),
        Pair(1f, 2),
        Pair(2f, 3),
    ))
    private var rained = false
    /**
     * Reset on every ACTION, so each feed animation scatters the flock only once.
     */
    private var feedPending = true

    init {
        speedScale = 1 / getSpeedDivisor()
        setYAggregator(1)
        setPlaySwimAnim(false)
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
                // The index is always 0, the sit animation.
                playAnimation(0, animations[s - STATE_SIT], false)
            }

            STATE_GETUP -> {
                playAnimation(0, animations[0], false, false, true)
            }

            STATE_ACTION -> {
                feedPending = true
                playAnimation(0, animations[stateArg], false)
            }
        }
    }

    override fun getSpeedScale(track: Int, animation: String): Float {
        if (animation in animations) return speedScale
        return super.getSpeedScale(track, animation)
    }

    override fun finish() {
        super.finish()
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // One action is queued per idle, so the 120 limit and rain are checked between single
        // actions.
        if (!rained && !(getRunningTime() > 120f)) {
            addCmd(STATE_ACTION, actionChooser.pick())
        } else {
            addCmd(STATE_GETUP, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(18)
        addCmd(501)
        if (mood.isStretchTime() && !hasAnyHandEnabled()) addCmd(1009, 0)
        val dx = gameModel.benchController.actorOffset(actor)
        // The bench offset is converted to Int before it is queued with command 12.
        addCmd(12, dx.toInt())
        addCmd(11, 34)
        addCmd(STATE_SIT, 0)
        // The first action after sitting is always the feed.
        addCmd(STATE_ACTION, 3)
        super.run()
        eventBus.subscribe("rain", this)
    }

    fun handleEvent(e: Event) {
        when (e.getType()) {
            "rain" -> {
                rained = true
                // No queued commands are removed; the next onIdle sees rained and queues the
                // get-up.
                addCmd(9, 0)
            }
        }
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dt2 = dt * 0.001f
        if (state2 in STATE_SIT .. STATE_ACTION) {
            // This check runs before updateTrack, so it sees the previous frame's progress; for
            // example, a feed animation lasting 4 scatters once its track time passes 2.
            if (stateArg == 3 && feedPending) {
                val trackEntry = trackEntries[0]
                if (trackEntry != null && (trackEntry.getTrackTime() / trackEntry.getTrackDuration()) > 0.5f) {
                    gameModel.chickenFlock.scatterAround(34)
                    feedPending = false
                }
            }

            updateTrack(0, dt2)
            updateHead(dt2)
            val p1 = route.nearestPointOnGraph(position).getValues()
            actor.worldZ = p1.get(1) + 1
            // Y sinks toward -10 while sitting, rises toward 0 on get-up and is held at -10 during
            // actions.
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
        }
    }

    override fun getRotationAnim(animation: String, backward: Boolean): String? {
        return if (animation == animations[0]) { // sit
            if (backward) "rotation/0" else null
        } else super.getRotationAnim(animation, backward)
    }

    override fun getTransitionDelay(fromAnim: String, toAnim: String): Float {
        // A switch from sit to sit gets 0.1; every other pair uses the base delay.
        if (fromAnim == toAnim) if (fromAnim == animations[0]) return 0.1f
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
            else -> super.getStateName(s)
        }
    }
}
