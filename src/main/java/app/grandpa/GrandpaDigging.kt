/*
 * Runs a digging scene for one actor: it picks route node 36 or 20 as a start point, places or
 * walks the actor there, and on each idle queues a batch of scene commands. Codes from STATE_DIGS
 * upward reach setState2 here, which starts the matching clips; update2 then moves the actor along
 * a dig line and attaches the chest or shovel when the block given to updateTrack runs. A "rain"
 * event or an elapsed time over 180 switches onIdle to its closing batch. onPrepare must create
 * the extra spine actors before run queues anything, and finish disposes them and unsubscribes
 * from "rain".
 */
package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor
import app.events.EventBus
import gl.particles.Vector2
import app.core.DebugFlags
import app.core.DirectionUtils
import v4.Logger
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Scene states start at 2000 so that setState2 can pass every lower code to the base scene
 * unchanged; BOX_ values are STATE_DIG_DEEP parameters and ANIM_ values index animNames.
 */
@Suppress("ConstructorParameterNaming")
class GrandpaDigging(
    controller: AnimalActor,
    actor: SpineActor,
    private val mood: WeatherMood,
    id: Int = 0
) : AbstractHomeScene(SCENE_ID, controller, actor, id), EventBus.EventListener {
    companion object {
        const val SCENE_ID = "grandpa_digging"
        const val STATE_DIGS = 2000
        const val STATE_TREASURE = 2002
        const val STATE_ACTION = 2004
        const val STATE_BEGIN_LINE = 2005
        const val STATE_DIG_DEEP = 2006
        const val STATE_SHOW_SPADE = 2007
        const val BOX_NONE = 0
        const val BOX_OIL = 1
        const val BOX_CHEST = 2
        const val BOX_SPADE = 3
        const val ANIM_DIG = 0
        const val ANIM_DIG_START = 1
        const val ANIM_DIG_FINISH = 3
        const val ANIM_ROTATION = 4
        const val ANIM_DIG_SWEAT = 5
        const val ANIM_DIG_HOLE = 6
        const val ANIM_THROW_OUT_OIL = 7
        const val ANIM_THROW_OUT_SHOVEL = 8
        const val ANIM_THROW_OUT_TREASURE = 9
        const val ANIM_CLIMB_OUT = 10
        const val ANIM_CLIMB_OUT_SHOVEL = 11
        const val ANIM_CLIMB_OUT_TREASURE = 12
        const val ANIM_HOLE_SHOVEL = 13
        const val ANIM_HOLE_TREASURE = 14
        const val ANIM_SCRATCH_HEAD = 15
        const val ANIM_FORGOT_SOMETHING = 16
    }
    /**
     * Each of these three flags holds the last requested attach state, so the update methods only
     * attach or remove an item when it actually changes.
     */
    private var shovelRight = false
    private var shovelLeft = false
    private var chestShown = false
    /**
     * Extra spine actor created in onPrepare; STATE_DIG_DEEP shows it and update2 repositions and
     * fades it.
     */
    private var diggingActor: SpineActor? = null
    /**
     * Order must match the ANIM_ constants, and setState2 also indexes it by state offset:
     * STATE_TREASURE gives 2002 - 2000 = 2, which is "diging/dig_treasure", an entry with no ANIM_
     * constant.
     */
    private val animNames = arrayOf(
        "diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2",
        "diging/rotation", "diging/dig_sweat", "diging/dig_hole", "diging/throw_out_oil",
        "diging/throw_out_shovel", "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel",
        "diging/climb_out_treasure", "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val actionNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Fixed for the whole scene, 0 or 1: with 0 onIdle keeps queuing dig lines, with 1 it queues
     * one line followed by a single deep dig.
     */
    private val didType = random.nextInt(2)
    /**
     * In run this is the start target; STATE_DIGS resets it to the actor's position so that
     * update2 can measure how far the current stretch has moved.
     */
    private var movePoint: Vector2 = Vector2(0f, 0f)
    /**
     * Set by STATE_BEGIN_LINE; onIdle compares the actor's X against it to decide when a line has
     * gone more than 125 units.
     */
    private var digStartPoint: Vector2 = Vector2(0f, 0f)
    private var digIsRaining = false
    /**
     * Once set, update2 lowers the digging spine's alpha by ts / 9 on every frame, so a fade from
     * 1 to 0 takes 9 seconds.
     */
    private var isFadeOut = false
    private var digStartType = 0

    /**
     * Null while diggingActor is null, so every call made through it is skipped.
     */
    private val spineObject: SpineObject?
        get() = diggingActor?.spineObject

    init {
        turnMode = 1
        setHandItemsEnabled(true)
    }

    /**
     * Queues a side trip to node 3 when the scene starts at node 20, or to node 34 otherwise, with
     * the forgot-something clip in between; run calls it with a 1 in 5 chance.
     */
    private fun queueDigAnimations(digType: Int) {
        addCmd(501)
        if (mood.isStretchTime() && !hasStretched()) {
            addCmd(1009)
        }
        val nextType = if (digType == 20) 3 else 34
        addCmd(14, nextType)
        addCmd(7)
        addCmd(STATE_ACTION, ANIM_FORGOT_SOMETHING)
        addCmd(14, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(4, 1000)
    }

    /**
     * Records the state id and parameter before playing anything, because several branches read
     * getStateParam.
     */
    override fun setState2(state: Int, param: Int) {
        if (DebugFlags.enabled && isLogEnabled) Logger.log("===" + actor.name + ".setState(" + getStateName(state) + ", " + param + ")")
        if (state < STATE_DIGS) super.setState2(state, param)
        else {
            setStateId(state)
            setStateParam(param)
            when (state) {
                STATE_DIGS -> {
                    movePoint = getActorPoint()
                    playAnimation(0, animNames[state - STATE_DIGS], true)
                }
                STATE_TREASURE -> {
                    playAnimation(0, animNames[state - STATE_DIGS], false)
                }
                STATE_ACTION -> {
                    // The parameter is an animNames index, e.g. ANIM_DIG_SWEAT = 5 plays
                    // "diging/dig_sweat".
                    playAnimation(0, animNames[getStateParam()], false)
                }
                STATE_BEGIN_LINE -> {
                    digStartPoint = getActorPoint()
                    // STATE_BEGIN_LINE and STATE_SHOW_SPADE only apply their side effect and then
                    // switch straight to base state 3.
                    setState2(3)
                }
                STATE_DIG_DEEP -> {
                    // The actor plays dig_hole while the digging spine takes the actor's direction
                    // and plays actionNames[0] with zero mix. The BOX_ parameter, which onIdle
                    // draws from 0 to 3, selects which clips are chained when this track
                    // completes.
                    val track = playAnimation(0, animNames[ANIM_DIG_HOLE], false)
                    diggingActor?.direction = actor.direction
                    spineObject?.setDefaultMix(0f)
                    spineObject?.setAnimation(0, actionNames[0], false)
                    when (getStateParam()) {
                        BOX_OIL -> {
                            track?.runOnComplete {
                                playAnimation(0, animNames[ANIM_THROW_OUT_OIL], false)
                                playAnimation(0, animNames[ANIM_SCRATCH_HEAD], false, true)
                                spineObject?.setAnimation(0, actionNames[2], false)
                                updateShovelRight(false)
                            }
                        }
                        BOX_NONE -> {
                            track?.runOnComplete {
                                playAnimation(0, animNames[ANIM_CLIMB_OUT], false)
                                updateShovelRight(false)
                            }
                        }
                        BOX_CHEST -> {
                            track?.runOnComplete {
                                playAnimation(0, animNames[ANIM_THROW_OUT_TREASURE], false)
                                playAnimation(0, animNames[ANIM_CLIMB_OUT_TREASURE], false, true)
                                playAnimation(0, animNames[ANIM_HOLE_TREASURE], false, true)
                                updateShovelRight(false)
                            }
                        }
                        // Unlike the other boxes, this one leaves the right-hand shovel in place;
                        // update2 later attaches the shovel to both hands.
                        BOX_SPADE -> {
                            track?.runOnComplete {
                                playAnimation(0, animNames[ANIM_THROW_OUT_SHOVEL], false)
                                playAnimation(0, animNames[ANIM_CLIMB_OUT_SHOVEL], false, true)
                                playAnimation(0, animNames[ANIM_HOLE_SHOVEL], false, true)
                            }
                        }
                    }
                }
                STATE_SHOW_SPADE -> {
                    // A parameter of 1 attaches the shovel to the right hand; any other value
                    // removes it.
                    updateShovelRight(getStateParam() == 1)
                    setState2(3)
                }
            }
        }
    }

    /**
     * The first branch must stay ahead of `in animNames`, because both of its names are also in
     * animNames and would otherwise get the mood-based speed.
     */
    override fun getSpeedScale(side: Int, name: String): Float {
        return when (name) {
            animNames[ANIM_DIG_HOLE], animNames[ANIM_THROW_OUT_OIL] -> 1 / getTimeFactor()

            in animNames -> getSpeedMultiplier()

            else -> super.getSpeedScale(side, name)
        }
    }

    /**
     * The ratio runs from 0.7 at scale 0 to 1.0 at scale 1; for example, a scale of 0.5 gives 0.85
     * before division by the time factor.
     */
    private fun getSpeedMultiplier(): Float {
        val factor = mood.computeScale()
        val speedRatio = 0.7f + 0.3f * factor
        return speedRatio / getTimeFactor()
    }

    /**
     * Chest and shovel are added at scale 1, and the digging spine is added at the actor's scale,
     * starting on actionNames[2].
     */
    override fun onPrepare() {
        super.onPrepare()
        addSpineActor("chest", "animation", 1f)
        addSpineActor("shovel", "animation", 1f)
        diggingActor = addSpineActor("diging_add", actionNames[2], actor.scale)
    }

    /**
     * Unsubscribing here stops later rain events from queuing commands once the scene has ended.
     */
    override fun finish() {
        diggingActor?.dispose()
        removeItem("chest")
        removeItem("shovel")
        eventBus.unsubscribe(this)
        super.finish()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // dt arrives in milliseconds and is converted to seconds for the force and fade steps.
        val ts = dt / 1000.0f
        when (getStateId()) {
            STATE_DIGS -> {
                val directionSign = DirectionUtils.sign(getWalkDirection())
                var speed = computeSpeed()
                // computeSpeed returns 0 outside the stepping window of the dig clip, and 6 is
                // then used as the acceleration toward zero speed.
                val accel = if (speed > 0.0f) acceleration else 6.0f
                applyForce(Vector2(speed * directionSign, 0.0f), accel, ts)
                var transDistance = abs(actor.worldX - movePoint.data[0])
                // The parameter is the distance in world X for this stretch; for example,
                // STATE_DIGS with 140 ends once the actor is 140 units from movePoint.
                if (digIsRaining || getElapsedTime() > 180f || transDistance >= getStateParam()) {
                    setState2(3)
                }
            }
            STATE_TREASURE -> {
                updateTrack(0, ts) {
                    updateChest(true)
                }
            }
            STATE_ACTION -> {
                updateTrack(0, ts)
            }
            STATE_DIG_DEEP -> {
                // The digging spine is re-placed on every frame at the actor's X and Z, 4 units
                // higher on Y, so that it follows the actor during the deep dig.
                diggingActor?.isVisible = true
                diggingActor?.worldX = actor.worldX
                diggingActor?.worldY = actor.worldY + 4
                diggingActor?.worldZ = actor.worldZ
                // This block starts the fade and attaches the found item: the chest for BOX_CHEST,
                // or shovels in both hands for BOX_SPADE.
                updateTrack(0, ts) {
                    isFadeOut = true
                    when (getStateParam()) {
                        BOX_CHEST -> { updateChest(true) }
                        BOX_SPADE -> {
                            updateShovelRight(true)
                            updateShovelLeft(true)
                        }
                        else -> {}
                    }
                }
            }
        }
        val so = spineObject ?: return
        if (isFadeOut) {
            so.alpha -= ts / 9.0f
        }
    }

    /**
     * Attaches the shovel to hand 1 with the same offset and angle as the right-hand version; a
     * repeated call with the same flag does nothing.
     */
    private fun updateShovelLeft(flag: Boolean) {
        if (flag == shovelLeft) return
        shovelLeft = flag
        if (flag) attachItemToHand(
            1, 0, "shovel", null, 0f,
            1f, Vector2(-65f, 55f).rotated(-130f), Vector2(0f), 0f, 130f,
        ) else removeItem("shovel")
    }

    private fun updateShovelRight(flag: Boolean) {
        if (flag == shovelRight) return
        shovelRight = flag
        if (flag) attachItemToHand(
            0, 0, "shovel", null, 0f,
            1f, Vector2(-65f, 55f).rotated(-130f), Vector2(0f), 0f, 130f,
        ) else removeItem("shovel")
    }

    /**
     * Attaches the chest to hand 0, slot 2, offset 10 on Y.
     */
    private fun updateChest(v: Boolean) {
        if (v == chestShown) return
        chestShown = v
        "chest".also { slotName ->
            if (v) attachItemToHand(
                0,
                2,
                slotName,
                null,
                0.0f,
                1.0f,
                Vector2(0.0f, 10.0f)
            )
            else removeItem(slotName)
        }
    }

    /**
     * For node 20 the target is pushed past the node, away from node 3: with node 3 at (0,0) and
     * node 20 at (100,0), transVector is (99,0) and movePoint is (199,0).
     */
    override fun run() {
        var transVector = Vector2(0f)
        digStartType = listOf(36, 20).random()
        if (digStartType == 20) {
            transVector = route.getNode(digStartType).point.sub(route.getNode(3).point).scaleBy(0.99f)
            movePoint = route.getNode(digStartType).point.plus(transVector)
        } else movePoint = route.getNode(digStartType).point
        addCmd(1001, 0)
        addCmd(1002, 0)
        // Start mode 1 places the actor at the target at once, using the vector's second component
        // as world Z, and faces it with direction 2 for node 20. The other branch queues the walk,
        // passing the offset as truncated integers to commands 12 and 13.
        if (isStartMode(1)) {
            actor.worldX = movePoint.data[0]
            actor.worldZ = movePoint.data[1]
            if (digStartType == 20) {
                setDirectionValue(2)
            }
        } else {
            if (random.nextInt(5) == 0) queueDigAnimations(digStartType)
            addCmd(STATE_SHOW_SPADE, 1)
            addCmd(18)
            addCmd(501)
            if (mood.isStretchTime() && !hasStretched()) {
                addCmd(1009)
            }
            if (digStartType == 20) {
                addCmd(14, 3)
                addCmd(12, transVector.data[0].toInt())
                addCmd(13, transVector.data[1].toInt())
                addCmd(11, digStartType)
            } else {
                addCmd(14, digStartType)
            }
            addCmd(7)
        }

        // The command queue is filled before super.run(), and the rain subscription follows it.
        super.run()
        eventBus.subscribe("rain", this)
    }

    /**
     * useInfinite is true only while track 0 is playing "diging/dig", meaning a dig line is
     * already under way.
     */
    override fun onIdle() {
        val useInfinite =
            if (listOf(
                    animNames[ANIM_DIG]
                ).contains(getTrackAnimations()[0])
            ) true else false
        // The closing batch plays the dig-finish clip, shows the spade and queues commands that
        // take digStartType before ending.
        if (digIsRaining || getElapsedTime() > 180) {
            addCmd(STATE_ACTION, ANIM_DIG_FINISH)
            addCmd(STATE_SHOW_SPADE, 1)
            addCmd(1, digStartType)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            if (didType == 0) {
                if (useInfinite) {
                    if (random.nextInt(5) == 0) {
                        addCmd(STATE_TREASURE, 0)
                        addCmd(1, digStartType)
                        addCmd(14, 2)
                        addCmd(18)
                        addCmd(500, 0)
                        addCmd(5, 0)
                    } else {
                        // The chance of a sweat pause is sqrt(1 - scale); for example, a scale of
                        // 0.75 gives sqrt(0.25) = 0.5, i.e. 50%.
                        val tryHoleCount = sqrt(1 - mood.computeScale())
                        val haveHole = random.nextFloat() < tryHoleCount
                        val moveDistance = actor.worldX - digStartPoint.data[0]
                        // After more than 125 units to the right the scene queues 502 with 0, and
                        // after more than 125 to the left it queues 502 with 1, then begins a new
                        // line. Inside that range it digs 75 + 65 = 140 units around a sweat, or
                        // 140 straight.
                        if (moveDistance > 0 && abs(moveDistance) > 125.0f) {
                            if (haveHole) {
                                addCmd(STATE_ACTION, ANIM_DIG_SWEAT)
                            }
                            addCmd(502, 0)
                            addCmd(STATE_BEGIN_LINE)
                            addCmd(STATE_DIGS, 10)
                        } else if (moveDistance < 0 && abs(moveDistance) > 125.0f) {
                            if (haveHole) {
                                addCmd(STATE_ACTION, ANIM_DIG_SWEAT)
                            }
                            addCmd(502, 1)
                            addCmd(STATE_BEGIN_LINE)
                            addCmd(STATE_DIGS, 10)
                        } else if (haveHole) {
                            addCmd(STATE_DIGS, 75)
                            addCmd(STATE_ACTION, ANIM_DIG_SWEAT)
                            addCmd(STATE_DIGS, 65)
                        } else {
                            addCmd(STATE_DIGS, 140)
                        }
                    }
                } else {
                    // No dig line yet: the spade is removed from the right hand, the start clip
                    // plays and a 10-unit line begins.
                    addCmd(STATE_SHOW_SPADE, 0)
                    addCmd(STATE_ACTION, ANIM_DIG_START)
                    addCmd(STATE_BEGIN_LINE)
                    addCmd(STATE_DIGS, 10)
                }
            } else if (didType == 1) {
                addCmd(STATE_SHOW_SPADE, 0)
                addCmd(STATE_ACTION, ANIM_DIG_START)
                addCmd(STATE_BEGIN_LINE)
                addCmd(STATE_DIGS, 10)
                // random.nextInt(4) covers BOX_NONE through BOX_SPADE.
                addCmd(STATE_DIG_DEEP, random.nextInt(4))
                addCmd(1, digStartType)
                addCmd(14, 2)
                addCmd(18)
                addCmd(500, 0)
                addCmd(5, 0)
            }
        }
    }

    /**
     * The cast fails for any event that is not an EventBus.Event. Setting digIsRaining ends the
     * current STATE_DIGS in update2 and makes the next onIdle queue the closing batch.
     */
    override fun onEvent(event: Any) {
        event as EventBus.Event
        if (event.getType() == "rain") {
            digIsRaining = true
            addCmd(9, 0)
        }
    }

    /**
     * While walking, dig and dig_sweat turn with the scene's own rotation clip and the other scene
     * clips use "rotation/0"; when standing still they return null.
     */
    override fun getRotationAnim(walkAnim: String, isWalking: Boolean): String? {
        return when (walkAnim) {
            animNames[ANIM_DIG], animNames[ANIM_DIG_SWEAT] -> {
                if (isWalking) {
                    animNames[ANIM_ROTATION]
                } else {
                    null
                }
            }
            in animNames -> {
                if (isWalking) {
                    "rotation/0"
                } else {
                    null
                }
            }
            else -> super.getRotationAnim(walkAnim, isWalking)
        }
    }

    /**
     * Progress is normalised and wrapped with % 1, so that looping clips repeat the window. For
     * the dig clip the actor moves only between 62/92 and 75/92 (about 0.674 to 0.815) at half
     * walk speed; for example, 1.4 s of a 2 s track gives 0.7, which is inside the window.
     */
    override fun computeSpeed(): Float {
        val trackEntry = getMainSpine().state.getCurrent(0)
        var speed = 0.0f
        if (trackEntry != null) {
            val animationName = trackEntry.getAnimationName()
            if (animationName != null) {
                val trackTime = trackEntry.getTrackTime()
                val duration = trackEntry.getTrackDuration()
                val animTime = (trackTime / duration) % 1.0f
                if (animationName == animNames[ANIM_DIG]) {
                    val startMovePoint = 62.0f / 92.0f
                    val endMovePoint = 75.0f / 92.0f
                    if ((animTime >= startMovePoint) && (animTime <= endMovePoint)) {
                        speed = walkSpeed * 0.5f
                    }
                } else {
                    speed = super.computeSpeed()
                }
            }
        }
        return speed
    }

    /**
     * Returns no delay after hole_shovel or before the four listed clips; all other pairs use the
     * base delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == animNames[ANIM_HOLE_SHOVEL]) {
            return 0.0f
        }
        val instantList = listOf(
            animNames[ANIM_DIG_START],
            animNames[ANIM_DIG_FINISH],
            animNames[ANIM_THROW_OUT_SHOVEL],
            animNames[ANIM_THROW_OUT_TREASURE]
        )
        if (instantList.contains(next)) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    /**
     * Supplies names for the scene's own states, used by the debug log in setState2.
     */
    override fun getStateName(v: Int): String {
        return when (v) {
            STATE_DIGS -> "DIGS"
            STATE_TREASURE -> "TREASURE"
            STATE_ACTION -> "ACTION"
            STATE_BEGIN_LINE -> "BEGIN_LINE"
            STATE_DIG_DEEP -> "DIG_DEEP"
            STATE_SHOW_SPADE -> "SHOW_SPADE"
            else -> super.getStateName(v)
        }
    }
}
