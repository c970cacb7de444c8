/*
 * Plays a grandpa shaman dance: run picks one of two route segments, places the actor there or
 * walks it there, and queues the start, idle and dance clips while a "buben" item is held. After
 * that it listens for "rain" events. States from 2000 up are handled here and lower ones go to
 * AbstractHomeScene; only STATE_DANCE exists, and its argument indexes walkAnims. A rain event
 * that arrives while a shaman clip is on track 0 replaces the queued commands with a finish, a joy
 * jump and the idle exit, and raises the mood. finish unsubscribes the listener that run
 * registered.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import gl.particles.Vector2
import app.mood.WeatherMood
import app.spine.SpineActor

class ShamanScene(
    controller: AnimalActor,
    actor: SpineActor,
    private val mood: WeatherMood,
    control: Int = 0
) : AbstractHomeScene("grandpa_shaman", controller, actor, control), EventBus.EventListener {
    /**
     * Speed scale returned for every clip listed in walkAnims.
     */
    private val speed = 1f / speedBase
    /**
     * Order matters: STATE_DANCE arguments 0 to 4 index this array (0 start, 1 finish, 2 idle, 3
     * dance, 4 joy jump), and any other argument throws.
     */
    private val walkAnims = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    init {
        turnMode = 1
    }

    override fun setState2(id: Int, value: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Log2.i("===" + actor.name + ".setState(" + getStateName(id) + ", " + value + ")")
        }
        if (id < 2000) {
            super.setState2(id, value)
            return
        }
        setStateValue(id)
        setStateArg(value)
        when (id) {
            STATE_DANCE -> {
                // Plays the clip once on track 0; update2 advances that track while this state
                // lasts.
                playAnimation(0, walkAnims[stateArg], false)
                // Clears the x and z velocity components (indices 0 and 2) from the two components
                // of a zero Vector2, so the actor does not drift while dancing.
                val velocity = velocity
                val zero = Vector2(0f)
                velocity.values[0] = zero.getValues()[0]
                velocity.values[2] = zero.getValues()[1]
            }
        }
    }

    override fun getSpeedScale(direction: Int, name: String): Float {
        // Returns speed when name matches any entry of walkAnims, otherwise the base scale.
        return speed.let { walkAnims.firstNotNullOfOrNull { anim -> if (anim == name) it else null } }
            ?: super.getSpeedScale(direction, name)
    }

    override fun onPrepare() {
        super.onPrepare()

        // The hand item is built hidden and added to the landscape container only after loading,
        // skipped if the landscape part was disposed meanwhile; run attaches it by the name
        // "buben".
        val bubenActor = SpineActor(landscapeView)
        bubenActor.isVisible = false
        bubenActor.name = "buben"
        bubenActor.assetName = "grandpa"
        bubenActor.atlasName = "grandpa"
        bubenActor.textureNames = arrayOf("buben.skel")
        bubenActor.animationName = "animation"
        bubenActor.scale = 1.0f
        bubenActor.loadAsync { _, _ ->
            val landscapePart = landscapePart
            if (landscapePart.disposed) return@loadAsync
            landscapePart.getContainer().addChild(bubenActor)
        }
    }

    override fun finish() {
        super.finish()

        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Idle exit plays the finish clip, then the same 14/18/500/5 sequence that onEvent uses
        // for rain.
        this.addCmd(STATE_DANCE, 1)
        this.addCmd(14, 2)
        applyState(18)
        applyState(500)
        applyState(5)
    }

    override fun run() {
        // Keys are nodes 2 and 3 and values are 0 and 1, so the dance happens on segment 2-0 or
        // 3-1.
        val dancePoint = mapOf(2 to 0, 3 to 1).entries.random()
        // animRatio lies in [0.4, 0.6), and animPos is that fraction of the vector from the key
        // node to the value node; a ratio of 0.5 gives half the segment.
        val animRatio = random.nextFloat() * 0.2f + 0.4f
        val animPos = route.getNode(dancePoint.value).point
            .minus(route.getNode(dancePoint.key).point).times(animRatio)
        applyState(1001)
        applyState(1002)
        // With flag 1 the actor is placed directly at the value node minus animPos; otherwise it
        // walks to the value node and then by -animPos, with both offsets truncated to ints.
        if (hasFlag(1u)) {
            val startPos = route.getNode(dancePoint.value).point.minus(animPos)
            actor.worldX = startPos.values[0]
            actor.worldZ = startPos.values[1]
        } else {
            applyState(18)
            applyState(501)
            if (mood.isStretchTime() && !hasAnyHandEnabled()) {
                this.addCmd(1009, 0)
            }
            if (dancePoint.value == 1) {
                this.addCmd(1, 3)
            }
            this.addCmd(12, -animPos.values[0].toInt())
            this.addCmd(13, -animPos.values[1].toInt())
            this.addCmd(11, dancePoint.value)
        }
        // Start, idle and dance, then a second idle in about half the runs.
        this.addCmd(STATE_DANCE, 0)
        this.addCmd(STATE_DANCE, 2)
        this.addCmd(STATE_DANCE, 3)
        if (random.nextBoolean()) {
            this.addCmd(STATE_DANCE, 2)
        }
        setCarrying(true)
        attachItemToHand(
            1,
            0,
            "buben",
            null,
            0.0f,
            1.0f,
            Vector2(0.0f, -25.0f)
        )
        super.run()
        // Subscribed after super.run; finish removes it.
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        event as EventBus.Event
        // Reacts only while track 0 shows one of the shaman clips, so rain before or after the
        // dance is ignored.
        if (event.getType() == "rain" && walkAnims.contains(trackAnims[0])) {
            clearCommands()
            this.addCmd(STATE_DANCE, 1)
            this.addCmd(STATE_DANCE, 4)
            this.addCmd(14, 2)
            applyState(18)
            applyState(500)
            applyState(5)
            mood.increaseMood(0.5f)
        }
    }

    override fun update2(dt: Long) {
        super.update2(dt)

        // dt arrives in milliseconds and updateTrack takes seconds.
        val dtSec = dt / 1000f

        when (state2) {
            STATE_DANCE -> updateTrack(0, dtSec)
        }
    }

    override fun getRotationAnim(walkAnim: String, isRestore: Boolean): String? {
        // Shaman clips get no turn animation, except "rotation/0" when restoring.
        return if (walkAnims.contains(walkAnim)) {
            if (isRestore) "rotation/0" else null
        } else {
            super.getRotationAnim(walkAnim, isRestore)
        }
    }

    override fun getStateName(id: Int): String = when (id) {
        STATE_DANCE -> "ACTION"
        else -> super.getStateName(id)
    }

    companion object {
        private const val STATE_DANCE = 2000
    }
}
