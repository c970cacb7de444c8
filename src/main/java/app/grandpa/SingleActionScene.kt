/*
 * Runs one grandpa mini-scene chosen by actionIndex. It is either an in-place action at the house
 * door (fist, gun, peep out, peep out with candle) or a walk along the route to a target, an
 * action there and the same walk back. run queues the commands, and setState2 starts each action
 * by placing the actor and playing its clip along with a matching house animation. update2 watches
 * track 0 to end door actions, to scatter the chickens once during feeding and to light the candle
 * clip. The actor stays hidden (alpha 0) outside door actions, and each door action ends by hiding
 * it again at node 2 and switching to state 3.
 */
package app.grandpa

import color.ColorTransform
import color.ColorUtil
import app.core.DebugFlags
import app.core.Log2
import gl.particles.ActorTransform
import gl.particles.Color4
import gl.particles.Vector2
import app.spine.SpineActor
import math.MathUtils

class SingleActionScene(controller: AnimalActor, actor: SpineActor, private val actionIndex: Int, control: Int = 0) :
    AbstractHomeScene("grandpa_single_action", controller, actor, control) {
    /**
     * Indexed by state id minus STATE_BASE: 2000 fist, 2001 feeding, 2003 to 2005 gun, peep out
     * and candle; index 2 has no state constant.
     */
    private val animNames: Array<String>
    /**
     * One-shot latch, set when feeding starts and cleared after the chickens have been scattered
     * once.
     */
    private var hasLaunched = true

    init {
        this.animNames = arrayOf(
            "mini_scene/shake_ones_fist",
            "feed_chicken",
            "schaman",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle"
        )
        this.turnMode = 1
    }

    override fun setState2(id: Int, value: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Log2.i("===" + actor.name + ".setState(" + getStateName(id) + ", " + value + ")")
        }
        // Ids below 2000 are base states.
        if (id < STATE_BASE) {
            super.setState2(id, value)
            return
        }
        setStateValue(id)
        setStateArg(value)
        when (id) {
            STATE_ACTION, STATE_WEAPON, STATE_PEEP_OUT, STATE_PEEP_OUT_CANDLE -> {
                // Door actions put the actor at node 2 shifted by -65 in x and +2 in z at height
                // -7, facing direction 2, stopped and visible.
                val pos = route.getNode(2).point
                actor.worldX = pos.getValues()[0] - 65f
                actor.worldY = -7f
                actor.worldZ = pos.getValues()[1] + 2f
                direction = 2
                stopMoving()
                spine.alpha = 1f
                trackAnims[0] = ""
                playAnimation(0, animNames[id - STATE_BASE], false)

                // sync pop anim with action
                val popAnim = when(id) {
                    STATE_WEAPON -> "go out with a gun"
                    STATE_PEEP_OUT -> "peep_out"
                    STATE_PEEP_OUT_CANDLE -> "peep_out_candle"
                    else -> "shake one's fist"
                }

                // The house plays the clip matching the action, with the fist clip for
                // STATE_ACTION, then "idle" with the loop flag set.
                gameModel.house.playAnimation(popAnim, timeScale)

                val door01spine = gameModel.house
                door01spine.playAnimation("idle", timeScale, true)
                // Clears x and z velocity, as the shaman dance does.
                val velocity = velocity
                val zero = Vector2(0f)
                velocity.values[0] = zero.getValues()[0]
                velocity.values[2] = zero.getValues()[1]
            }
            STATE_FEED_CHICKEN -> {
                // Rearms the latch so each feeding scatters the chickens again.
                hasLaunched = true
                playAnimation(0, animNames[id - STATE_BASE], false)
            }
        }
    }

    /**
     * Nothing is queued on idle; run already adds the walk back and the closing commands.
     */
    override fun onIdle() {
    }

    override fun run() {
        // Starts hidden at node 2, 2 units forward in z; only door actions make the actor visible.
        val pos = route.getNode(2).point
        actor.worldX = pos.getValues()[0]
        actor.worldZ = pos.getValues()[1] + 2f
        spine.alpha = 0f

        val randomEndPoints = arrayListOf(
            9,
            0,
            1,
            3
        )
        // actionIndex 0 to 5 maps to states 2000 to 2005; for example, 3 gives STATE_WEAPON.
        val endPoint = actionIndex + STATE_BASE

        this.addCmd(1001, 0)
        this.addCmd(1002, 0)
        // Door actions need no walking, only their single action command.
        if (arrayListOf(
                STATE_ACTION,
                STATE_WEAPON,
                STATE_PEEP_OUT,
                STATE_PEEP_OUT_CANDLE
            ).contains(endPoint)
        ) {
            this.addCmd(endPoint, 0)
        } else {
            val randomTarget = randomEndPoints.random()
            // Feeding always walks to node 20; other non-door ids pick 9, 0, 1 or 3 at random.
            val targetLoc = if (endPoint == STATE_FEED_CHICKEN) 20 else randomTarget
            // The local route is the node list from findPathFrom and shadows the route property
            // for the rest of this block.
            val route = route.findPathFrom(position, targetLoc)
            applyState(18)
            applyState(501)
            // Starts at 1 to skip the first path node; a path [2, 7, 20] gives walk commands to 7
            // and then 20.
            var nodeIndex = 1
            val size = route.size
            while (nodeIndex < size) {
                this.addCmd(1, route[nodeIndex])
                nodeIndex++
            }
            applyState(endPoint)
            // Feeding is applied twice, so its clip runs twice at the target.
            if (endPoint == STATE_FEED_CHICKEN) {
                applyState(endPoint)
            }
            // Walks back over the path without its last node, in reverse; for [2, 7, 20] that is 7
            // and then 2.
            var i = route.size - 2
            while (i >= 0) {
                this.addCmd(1, route[i])
                i--
            }
            applyState(18)
            this.addCmd(500, 0)
        }
        // Both branches end with command 5 before the base run starts.
        this.addCmd(5, 0)
        super.run()
    }

    override fun update2(dt: Long) {
        super.update2(dt)

        val dtSec = dt * 0.001f

        when (state2) {
            STATE_FEED_CHICKEN -> {
                val entry = trackEntries[0]
                // feed the chickens once the animation has progressed far enough
                if (hasLaunched && entry != null && entry.getTrackTime() / entry.getTrackDuration() > 0.15f) {
                    gameModel.chickenFlock.scatterAround(25)
                    hasLaunched = false
                }
                // Waits on track 0 with no extra action.
                simpleStateUpdateWaitTrack(0, dt) {}
            }
            STATE_ACTION, STATE_WEAPON, STATE_PEEP_OUT -> {
                val entry = trackEntries[0]
                // when finished
                if (entry == null || entry.isComplete()) {
                    val pos = route.getNode(2).point
                    actor.worldX = pos.getValues()[0]
                    actor.worldY = 0f
                    actor.worldZ = pos.getValues()[1]
                    spine.alpha = 0f
                    setState2(3)
                    return
                }
            }
            STATE_PEEP_OUT_CANDLE -> {
                val entry = trackEntries[0]
                // Without a track entry the candle scene ends without applyHeadColor.
                if (entry == null) {
                    setState2(3)
                    return
                }
                // when finished
                if (entry.isComplete()) {
                    val pos = route.getNode(2).point
                    actor.worldX = pos.getValues()[0]
                    actor.worldY = 0f
                    actor.worldZ = pos.getValues()[1]
                    spine.alpha = 0f
                    // Restores the head color after the candle lighting.
                    applyHeadColor()
                    setState2(3)
                    return
                } else {
                    // progress runs from 0 to 1 over the clip.
                    val progress = entry.getTrackTime() / entry.getTrackDuration()
                    // Two smoothStep factors with edges 0 to 26/220 (about 0.118) and 1 to 197/220
                    // (about 0.895) shape the glow at the start and end of the clip; the product
                    // then scales a wave factor of sceneTime.
                    val brightness = MathUtils.smoothStep(progress, 0.0f, (26f / 220f)) * MathUtils.smoothStep(progress, 1f, (197f / 220f))
                    val weight = brightness * ColorUtil.waveFactor(sceneTime, 30f, 0.25f)
                    // Orange candle light whose alpha is the glow weight.
                    val color = Color4(1.0f, 0.6f, 0.1f, weight)

                    // Luminance of the weather overlay weights the final mix between the lit
                    // transform and resultTransform.
                    val lightLengthRaw = ColorUtil.luminance(landscapeView.context.weather.overlayColor)

                    val t = spine.requestColorTransform()

                    // Taken before t is passed to updateColorTransform with "light", so the mix
                    // can blend values from both sides of that call.
                    val resultTransform = ColorTransform.copy(t)

                    landscapeView.context.updateColorTransform(
                        t,
                        actor.getDistanceMeters(),
                        "light"
                    )

                    val rgb = color.rgb
                    val alpha = color.alpha
                    // Candle color premultiplied by alpha and then halved; at weight 1 that is
                    // (0.5, 0.3, 0.05).
                    val premultiplied = ActorTransform(rgb.values[0] * alpha, rgb.values[1] * alpha, rgb.values[2] * alpha)
                    val halfLight = ActorTransform(premultiplied.values[0] * 0.5f, premultiplied.values[1] * 0.5f, premultiplied.values[2] * 0.5f)
                    spine.setColorTransform(
                        ColorTransform.mix(
                            ColorTransform.multiply(
                                t,
                                Color4(halfLight, 1f)
                            ),
                            resultTransform,
                            lightLengthRaw
                        )
                    )
                    spine.applyColorTransform()

                    // Candle and flame slots use a flat 1.75 gain with the glow weight as alpha.
                    spine.setSlotColorTransform(
                        "candle",
                        ColorTransform.multiply(t, Color4(ActorTransform(1.75f), color.alpha)),
                        true
                    )
                    spine.setSlotColorTransform(
                        "flame",
                        ColorTransform.multiply(t, Color4(ActorTransform(1.75f), color.alpha)),
                        true
                    )
                    val glareRgb = color.rgb
                    // Glare slot is tinted by the candle color times 1.75, i.e. (1.75, 1.05,
                    // 0.175), at 60% of the glow weight.
                    val fx0003slotTransform = ActorTransform(glareRgb.values[0] * 1.75f, glareRgb.values[1] * 1.75f, glareRgb.values[2] * 1.75f)
                    val fx0003glare2WeightScale = 0.6f
                    spine.setSlotColorTransform(
                        "fx_0003_glare_2",
                        ColorTransform.multiply(t, Color4(fx0003slotTransform, color.alpha * fx0003glare2WeightScale)),
                        true
                    )
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, isRestore: Boolean): String? {
        // Any clip in animNames gets "rotation/0", whatever isRestore is.
        animNames.firstOrNull { it == walkAnim }?.let { return "rotation/0" } ?: return super.getRotationAnim(
            walkAnim,
            isRestore
        )
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Door clips (indices 0, 3, 4, 5) start with no transition delay; "feed_chicken" and
        // "schaman" keep the base delay.
        return if (next == animNames[0] || next == animNames[3] || next == animNames[4] || next == animNames[5]) 0f else super.getTransitionDelay(
            cur,
            next
        )
    }

    override fun getStateName(id: Int): String {
        return when (id) {
            STATE_ACTION -> "FIST"
            STATE_FEED_CHICKEN -> "FEED_CHICKEN"
            STATE_WEAPON -> "GUN"
            STATE_PEEP_OUT -> "PEEP OUT"
            STATE_PEEP_OUT_CANDLE -> "PEEP OUT CANDLE"
            else -> super.getStateName(id)
        }
    }

    companion object {
        /**
         * STATE_BASE and STATE_ACTION share 2000, and 2002 has no constant.
         */
        private const val STATE_BASE = 2000
        private const val STATE_ACTION = 2000
        private const val STATE_FEED_CHICKEN = 2001
        private const val STATE_WEAPON = 2003
        private const val STATE_PEEP_OUT = 2004
        private const val STATE_PEEP_OUT_CANDLE = 2005
    }
}
