/*
 * Drives a sunbathing scene. run picks a spot near one of the scene points. It either places the
 * actor there at once or queues movement commands to reach it, then queues state 2000 and
 * subscribes to rain. States 2000 to 2006 each play one clip from animNames on track 0 at a slowed
 * speed, and update2 advances that track. onIdle keeps choosing idle variants until rain has been
 * seen or the state has lasted past 120, then queues the exit.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import app.random.WeightedSelector
import app.spine.SpineActor
import gl.particles.Vector2

internal class GrandpaSunbathe(
    controller: AnimalActor,
    actor: SpineActor,
    pane: Int = 0
) : AbstractHomeScene("grandpa_sunbathe", controller, actor, pane), EventBus.EventListener {
    /**
     * Set by the rain handler and read only in onIdle, so rain ends the scene at the next idle
     * decision, not at once.
     */
    private var rainStarted = false
    /**
     * Speed scale for every clip in animNames; with a baseSpeed of 1.5 it comes to 0.5.
     */
    private val animSpeed = 0.75f / baseSpeed
    /**
     * The order matters: state 2000+i plays animNames[i], so 2004 plays idle_stomach, 2005 plays
     * rotation and 2006 plays rotation2.
     */
    private val animNames = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )

    init {
        super.type = 1
    }

    override fun setState2(index: Int, value: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(index) + ", " + value + ")")
        // States below 2000 belong to the base scene; only 2000 and above are handled here.
        if (index < 2000) {
            super.setState2(index, value)
            return
        }
        stateValue = index
        stateArg = value
        when (index) {
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                // Track 0 plays the clip once without looping, and update2 advances it while any
                // of these states is current.
                playAnimation(0, animNames[index - 2000], false)
                // Stop any horizontal movement while sunbathing
                val velocity = velocity
                val zero = Vector2(0f)
                velocity.values[0] = zero.values[0]
                velocity.values[2] = zero.values[1]
            }
        }
    }

    override fun getSpeedScale(track: Int, animName: String): Float {
        for (n in this.animNames) {
            if (n == animName) {
                return this.animSpeed
            }
        }
        return super.getSpeedScale(track, animName)
    }

    override fun canHeadTrack(baseAnim: String): Boolean {
        // Head tracking is off while lying on the stomach or turning over.
        if (listOf(animNames[4], animNames[5], animNames[6]).contains(baseAnim)) {
            return false
        }
        return super.canHeadTrack(baseAnim)
    }

    override fun finish() {
        super.finish()
        eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Lying face down is judged from the clip on track 0, either idle_stomach or rotation.
        val isLyingOnStomach = listOf(
            animNames[4], animNames[5]
        ).contains(trackAnims[0])

        // On exit, a face-down actor first turns back with 2006 before 2001 stops sunbathing, and
        // the other commands follow.
        if (rainStarted || getStateDuration() > 120.0f) {
            if (isLyingOnStomach) {
                addCmd(2006, 0)
            }

            addCmd(2001, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            if (isLyingOnStomach) {
                // Face down: weights 3 to 1 between staying flipped (2004) and turning back
                // (2006).
                if (WeightedSelector<Int?>(arrayOf(Pair(3f, 0), Pair(1f, 1)))
                        .pick() == 0
                ) {
                    addCmd(2004, 0)
                } else {
                    addCmd(2006, 0)
                }
            } else {
                // Face up: weights 2, 2 and 1 between IDLE_1, IDLE_2 and turning over (2005).
                when (WeightedSelector<Int?>(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).pick()) {
                    0 -> addCmd(2002, 0)
                    1 -> addCmd(2003, 0)
                    else -> addCmd(2005, 0)
                }
            }
        }
    }

    override fun run() {
        // The fraction lies from 0.4 up to 0.6 and scales the offset between the chosen pair of
        // points.
        val angle = getRandomizer().nextFloat() * 0.2f + 0.4f
        val value = getRandomizer().nextInt(3)
        val variant: Int
        val pos: Vector2
        when (value) {
            1 -> {
                variant = 1
                pos = getPoints().getPoint(1).getPosition().sub(getPoints().getPoint(3).getPosition()).scaleBy(angle)
            }

            0 -> {
                variant = 0
                pos = getPoints().getPoint(0).getPosition().sub(getPoints().getPoint(2).getPosition()).scaleBy(angle)
            }

            else -> {
                variant = 0
                // The fallback offset depends on angle: an angle of 0.5 gives (50, 40).
                pos = Vector2(50f, angle * 80f)
            }
        }
        addCmd(1001, 0)
        addCmd(1003, 0)
        if (isPlacedDirectly(1)) {
            // The target is point(variant) minus the offset. With an angle of 0.5 and the offset
            // taken from points 0 and 2, this gives the midpoint of those two points.
            val targetPos = getPoints().getPoint(variant).getPosition().sub(pos)
            actor.worldX = targetPos.values[0]
            actor.worldZ = targetPos.values[1]
            if (variant == 0) {
                setDirectionValue(2)
            }
        } else {
            addCmd(18)
            addCmd(501)
            if (variant == 1) {
                addCmd(1, 3)
            }
            // The offsets are negated and truncated to Int, so -37.8 becomes -37; command 11 then
            // receives the variant.
            addCmd(12, -pos.values[0].toInt())
            addCmd(13, -pos.values[1].toInt())
            addCmd(11, variant)
        }
        addCmd(2000, 0)
        super.run()

        // Subscribes after the base run, and finish unsubscribes again.
        eventBus.subscribe("rain", this)
    }

    fun onRainEvent(e: EventBus.Event) {
        // Only the rain type matters; other events are ignored.
        if (e.getType() == "rain") {
            rainStarted = true
        }
    }

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)
        // Converts milliseconds to seconds: 16 ms becomes 0.016.
        val dt = deltaMs / 1000f
        when (state2) {
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> advanceAnim(0, dt)
        }
    }

    override fun getRotationAnim(walkAnim: String, rotate: Boolean): String? {
        // The end clip turns via rotation/0 only when rotate is set; otherwise it gets no rotation
        // clip.
        if (walkAnim == animNames[1]) return if (rotate) "rotation/0" else null
        return super.getRotationAnim(walkAnim, rotate)
    }

    override fun onEvent(event: Any) {
        // The cast throws ClassCastException for anything that is not an EventBus.Event.
        onRainEvent(event as EventBus.Event)
    }

    override fun getStateName(state: Int): String {
        // Names for the local states, used by the debug log line in setState2.
        when (state) {
            2000 -> return "SUNBATHE_START"
            2001 -> return "SUNBATHE_STOP"
            2002 -> return "IDLE_1"
            2003 -> return "IDLE_2"
            2004 -> return "IDLE_FLIPPED"
            2005 -> return "ROTATION_TO"
            2006 -> return "ROTATION_FROM"
            else -> return super.getStateName(state)
        }
    }

    companion object {
    }
}
