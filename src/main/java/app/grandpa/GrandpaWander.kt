/*
 * Wandering scene. run picks one of two sets of points, either places the actor on one of them or
 * queues an entry, and then subscribes to rain. Each onIdle queues a walk to a random point of
 * that set, then several state-2000 mini scenes, adding the sweat clip in hot mood. Once the state
 * has lasted over 90 it queues the exit instead. A rain event clears the queue and queues an exit
 * at once, unless the actor is already leaving.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import app.mood.WeatherMood
import random.RandomSource
import app.spine.SpineActor

class GrandpaWander(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, pane: Int = 0) :
    AbstractHomeScene("grandpa_wander", controller, actor, pane), EventBus.EventListener {
    /**
     * Assigned only in run, so reaching onIdle before run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var points: List<Int>
    private val pointRandom = RandomSource(2)
    /**
     * Speed scale for the mini-scene clips, recomputed from heat in every update2.
     */
    private var walkSpeed3 = 1f
    /**
     * Indexed by the argument of state 2000; index 7 (sweat) is queued explicitly only in hot
     * mood.
     */
    private val miniScenes = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        super.type = 1
        speedMultiplier = 0.65f
    }

    override fun setState2(index: Int, value: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(index) + ", " + value + ")")
        if (index < 2000) {
            super.setState2(index, value)
            return
        }

        stateValue = index
        stateArg = value
        // stateArg indexes miniScenes, so it must be 0 to 7; other states of 2000 or above are
        // only recorded.
        if (index == 2000) playAnimation(0, miniScenes[stateArg], false)
    }

    override fun getSpeedScale(track: Int, animName: String): Float {
        if (animName in miniScenes) return walkSpeed3
        return super.getSpeedScale(track, animName)
    }

    override fun onPrepare() {
        super.onPrepare()
        startUmbrella()
    }

    override fun finish() {
        super.finish()
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Past 90 the wander ends with a walk to point 2, then commands 18, 500 and 5, the same
        // tail the rain handler ends with.
        if (getStateDuration() > 90f) {
            walkToPoint(2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            while (walkToPoint(points.random()) == 0)
            {
                // retry with another point until a walk gets queued
            }
            if (this.mood.isHot()) {
                // The check runs both before and after the mini scenes, so one hot idle pass can
                // sweat up to twice.
                if (getRandomizer().nextFloat() > 0.7f) // 30%
                {
                    addCmd(2000, 7)
                }
            }
            for (i in 0..<getRandomizer().nextInt(2, 5)) {
                addCmd(2000, this.pointRandom.nextIndex(7))
            }

            if (this.mood.isHot()) {
                if (getRandomizer().nextFloat() > 0.7f) { // 30%
                    addCmd(2000, 7)
                }
            }
        }
    }

    override fun run() {
        // The two point sets have equal chances, and the choice holds for the whole scene because
        // only run assigns it.
        points = if (getRandomizer().nextBoolean()) {
            listOf(8, 9, 34, 2, 3, 18)
        } else {
            listOf(1, 23, 0, 5)
        }
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (isPlacedDirectly(1)) {
            val pos =
                getPoints().getPoint(points.random()).getPosition()
            actor.worldX = pos.values[0]
            actor.worldZ = pos.values[1]
        } else {
            addCmd(18)
            addCmd(501)
            // The extra 1009 command is queued only for a cheerful mood outdoors.
            if (mood.isCheerful && !isIndoors()) addCmd(1009, 0)
        }
        super.run()

        eventBus.subscribe("rain", this)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            // State 500 or 5 means the exit tail is already running, so the queue is left alone
            // and not restarted.
            if (listOf(500, 5).contains(this.state2)) return

            clearCommands()
            addCmd(1010, 0)
            addCmd(14, 2)
            addCmd(1011, 0)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
    }

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)
        // Linear in heatLevel: 0 gives 0.7, 0.5 gives 0.6 and 1 gives 0.5.
        this.walkSpeed3 = 0.7f + (-0.19999999f) * this.mood.heatLevel
        val dt = deltaMs * 0.001f
        when (this.state2) {
            2000 -> advanceAnim(0, dt)
        }
    }

    override fun getRotationAnim(walkAnim: String, rotate: Boolean): String? {
        // Mini scenes turn via rotation/0; with rotate false they fall through to the base choice.
        if (walkAnim in miniScenes && rotate) return "rotation/0"
        return super.getRotationAnim(walkAnim, rotate)
    }

    override fun onEvent(event: Any) {
        this.onRainEvent(event as EventBus.Event)
    }

    override fun getStateName(state: Int): String {
        if (state == 2000) return "ACTION"
        return super.getStateName(state)
    }

    companion object {
    }
}
