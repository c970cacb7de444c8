/*
 * Builds and plays a randomized exercise scene for a Spine-animated actor. run picks where the
 * scene takes place and queues commands: the walk or placement steps, an exercise sequence chosen
 * by variant, and closing steps, then hands over to the base run. setState2 turns each scene state
 * numbered 2000 or above into animation clips, and update2 advances those clips every frame.
 * During the moonwalk, update2 also slides the actor along x. computeSpeed supplies movement only
 * while wheel clips play. The two moonwalk states share startPosition and trackMoonwalk, so
 * MOONWALK_R must run before MOONWALK_L.
 */
package app.grandpa

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.mood.WeatherMood
import app.spine.SpineActor
import gl.particles.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Variant 0 plays the four workout clips, 1 the seven-exercise fitness routine and 2 the lotus
 * routine; any other value queues no exercises but still walks and finishes.
 */
class GrandpaWorkout(
    controller: AnimalActor,
    actor: SpineActor,
    private val variant: Int,
    private val mood: WeatherMood,
) : AbstractHomeScene("grandpa_workout", controller, actor, 0) {

    /**
     * Track entry of the current moonwalk clip; update2 reads its time and remaining time to place
     * the actor, and both moonwalk states assign it before update2 reads it.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Set only by MOONWALK_R and reused by MOONWALK_L as the point to return to, which is why the
     * right step is always queued first.
     */
    private var startPosition: Vector2 = Vector2()
    /**
     * Recomputed on every update2 as 1 / duration() and returned by getSpeedScale for the listed
     * fitness clips; a duration of 2 gives 0.5.
     */
    private var clipTimeScale = 1f

    override fun onIdle() {}

    override fun run() {
        var dx = Vector2(0f)
        val targetPoint: Int
        // For variant 2 the odds are 1/2 for point 8, 1/4 for point 9 and 1/4 for point 0, because
        // a failed first draw consumes a second nextInt(2). Other variants get 9 or 0 at 1/2 each.
        if (variant == 2 && random.nextInt(2) == 0) {
            targetPoint = 8
        } else if (random.nextInt(2) == 0) {
            targetPoint = 9
        } else {
            targetPoint = 0
            // Only point 0 gets an offset: a random fraction p in [0.2, 0.5) of the vector from
            // node 2 to node 0. With node 0 at (100, 40), node 2 at (0, 0) and p = 0.3, dx is (30,
            // 12).
            val from = route.getNode(0).point
            val to = route.getNode(2).point
            val p = random.nextFloat() * 0.3f + 0.2f
            dx = (from.copy().minus(to.copy())).times(p)
        }

        addCmd(1001, 0)

        // Walk animation by headwear
        when (mood.getHeadwear()) {
            WeatherMood.Headwear.NAKED -> {
                addCmd(1003)
            }
            WeatherMood.Headwear.HEADBAND -> {
                addCmd(1004)
            }
            WeatherMood.Headwear.WINTER_HAT -> {
                addCmd(1005)
            }
            else -> {}
        }

        // With flag 1 the actor is placed directly at the target minus dx, so (70, 28) in the
        // example above, and the vector's y goes to worldZ. Otherwise the same offset is queued as
        // negated integer command args, (-30, -12), truncated by toInt.
        if (hasFlag(1u)) {
            val p = route.getNode(targetPoint).point.copy().minus(dx)
            actor.worldX = p.x
            actor.worldZ = p.y
        } else {
            addCmd(18)
            addCmd(501)

            // Command 1009 is queued only when the mood reports stretch time and no hand is
            // enabled.
            if (mood.isStretchTime() && !hasAnyHandEnabled()) {
                addCmd(1009)
            }

            addCmd(CMD_OFFSET_X, -dx.x.toInt())
            addCmd(CMD_OFFSET_Y, -dx.y.toInt())
            addCmd(CMD_TARGET_POINT, targetPoint)
        }

        // Exercise commands sit between the arrival commands above and the closing turn, 18, 500
        // and tick commands below, so they play after the actor reaches the target.
        when (variant) {
            0 -> playWorkoutSet()
            1 -> playFitnessRoutine()
            2 -> playLotosRoutine()
        }

        addCmd(CMD_TURN, 2)

        addCmd(18)

        addCmd(500, 0)

        addCmd(CMD_TICK, 0)

        // The base run starts only after every command above has been queued.
        super.run()
    }

    /**
     * All seven exercises run once each, in shuffled order. This local time-seeded Random shadows
     * the inherited random, so the shuffle still uses the default generator while counts and break
     * rolls use the local one.
     */
    private fun playFitnessRoutine() {
        // Exercises come in random order, driven by a time-seeded generator
        val random = Random(Clock.currentTimeMillis())
        (0..6).shuffled().forEachIndexed { i, exercise ->
            when (exercise) {
                0 -> {
                    // Press: start, 3-6 presses, finish
                    addCmd(CMD_RANDOM, random.nextInt(2))
                    addCmd(STATE_START_PRESS, 0)
                    // nextInt(3, 7) excludes 7, so 3 to 6 press repetitions; the plank below
                    // likewise gets 2 to 5 idles.
                    for (j in 0 until random.nextInt(3, 7)) {
                        addCmd(STATE_PRESS, 0)
                    }
                    addCmd(STATE_STOP_PRESS, 0)
                }
                1 -> {
                    // Plank: start, 2-5 idle, finish
                    addCmd(CMD_RANDOM, random.nextInt(2))
                    addCmd(STATE_PLANK_START, 0)
                    for (j in 0 until random.nextInt(2, 6)) {
                        addCmd(STATE_PLANK_IDLE, 0)
                    }
                    addCmd(STATE_PLANK_STOP, 0)
                }
                2 -> {
                    // Slopes
                    addCmd(CMD_RANDOM, random.nextInt(2))
                    addCmd(STATE_SLOPES, 0)
                }
                3 -> {
                    // Wheel: there and back with the same number of rolls
                    val wheelCount = random.nextInt(1, 3)
                    // The same wheelCount goes to both wheel states, so the forward and return
                    // rolls match; for example, 2 gives two wheel states each with arg 2. The
                    // explicit CMD_RANDOM values 1 then 0 replace the random draw the other
                    // exercises use.
                    addCmd(CMD_RANDOM, 1)
                    addCmd(STATE_WHEEL, wheelCount)
                    addCmd(CMD_RANDOM, 0)
                    addCmd(STATE_WHEEL, wheelCount)
                }
                4 -> {
                    // Sit-up
                    addCmd(CMD_RANDOM, random.nextInt(2))
                    addCmd(STATE_SIT_UP, 0)
                }
                5 -> {
                    // Moonwalk right, then left
                    addCmd(CMD_RANDOM, 0)
                    addCmd(STATE_MOONWALK_R, 0)
                    addCmd(STATE_MOONWALK_L, 0)
                }
                6 -> {
                    // Headstand
                    addCmd(CMD_RANDOM, random.nextInt(2))
                    addCmd(STATE_HEADSTAND, 0)
                }
            }
            // After every exercise but the first: 60% chance of a sweat break
            if (i >= 1 && random.nextFloat() > 0.4f) {
                addCmd(STATE_MINI_SCENE, 4)
            }
        }
        // STATE_BREATH is queued with no arg, unlike the other state commands.
        addCmd(STATE_BREATH)
    }

    /**
     * Uses the inherited random for both the shuffle and the break rolls. It gives four workouts,
     * each preceded by a random CMD_RANDOM value, and at most three sweat breaks.
     */
    private fun playWorkoutSet() {
        // workout1..4 in random order
        (0..3).shuffled().forEachIndexed { i, exercise ->
            when (exercise) {
                0 -> { addCmd(CMD_RANDOM, random.nextInt(2)); addCmd(STATE_WORKOUT1, 0) }
                1 -> { addCmd(CMD_RANDOM, random.nextInt(2)); addCmd(STATE_WORKOUT2, 0) }
                2 -> { addCmd(CMD_RANDOM, random.nextInt(2)); addCmd(STATE_WORKOUT3, 0) }
                3 -> { addCmd(CMD_RANDOM, random.nextInt(2)); addCmd(STATE_WORKOUT4, 0) }
            }
            // After every exercise but the first: 60% chance of a sweat break
            if (i >= 1 && random.nextFloat() > 0.4f) {
                addCmd(STATE_MINI_SCENE, 4)
            }
        }
        addCmd(STATE_BREATH)
    }

    private fun playLotosRoutine() {
        val random = Random(Clock.currentTimeMillis())
        // take(2) on the two shuffled values keeps both, so both lotus exercises play in random
        // order, with no sweat breaks and no closing breath.
        for (exercise in (0..1).shuffled().take(2)) {
            when (exercise) {
                0 -> {
                    addCmd(STATE_LOTOS1_START, 0)
                    // nextInt(4, 6) gives 4 or 5 idle loops.
                    val waveCount = random.nextInt(4, 6)
                    for (j in 0 until waveCount) {
                        addCmd(STATE_LOTOS1_IDLE, 0)
                    }
                    addCmd(STATE_LOTOS1_STOP, 0)
                }
                1 -> {
                    addCmd(STATE_LOTOS2_START, 0)
                    val idleCount = random.nextInt(4, 6)
                    for (j in 0 until idleCount) {
                        addCmd(STATE_LOTOS2_IDLE, 0)
                    }
                    // nextInt(10) < 8 holds for 8 of 10 values, so levitation plays 80% of the
                    // time; otherwise one extra idle keeps the sequence length the same.
                    if (random.nextInt(10) < 8) {
                        addCmd(STATE_LOTOS2_FLY, 0)
                    } else {
                        addCmd(STATE_LOTOS2_IDLE, 0)
                    }
                    addCmd(STATE_LOTOS2_STOP, 0)
                }
            }
        }
    }

    /**
     * CMD_* values are command codes passed to addCmd. STATE_* values start at 2000, the threshold
     * setState2 uses to handle a state here rather than in the base class.
     */
    companion object {
        // Command numbers
        private const val CMD_RANDOM = 502
        private const val CMD_TICK = 5
        private const val CMD_TURN = 14
        private const val CMD_TARGET_POINT = 15
        private const val CMD_OFFSET_X = 12
        private const val CMD_OFFSET_Y = 13

        // Scene-specific states
        private const val STATE_START_PRESS = 2000
        private const val STATE_STOP_PRESS = 2001
        private const val STATE_PRESS = 2002
        private const val STATE_BREATH = 2003
        private const val STATE_PLANK_START = 2004
        private const val STATE_PLANK_IDLE = 2005
        private const val STATE_PLANK_STOP = 2006
        private const val STATE_WORKOUT1 = 2007
        private const val STATE_WORKOUT2 = 2008
        private const val STATE_WORKOUT3 = 2009
        private const val STATE_WORKOUT4 = 2010
        private const val STATE_SLOPES = 2011
        private const val STATE_WHEEL = 2012
        private const val STATE_SIT_UP = 2013
        private const val STATE_MOONWALK_R = 2014
        private const val STATE_MOONWALK_L = 2015
        private const val STATE_LOTOS1_START = 2016
        private const val STATE_LOTOS1_IDLE = 2017
        private const val STATE_LOTOS1_STOP = 2018
        private const val STATE_LOTOS2_START = 2019
        private const val STATE_LOTOS2_IDLE = 2020
        private const val STATE_LOTOS2_FLY = 2021
        private const val STATE_LOTOS2_STOP = 2022
        private const val STATE_HEADSTAND = 2023
        // Plays animNames[stateArg]
        private const val STATE_MINI_SCENE = 2024
    }

    /**
     * Clip names referenced by index from setState2, canHeadTrack and computeSpeed, and matched as
     * a whole in getRotationAnim; reordering entries changes which clip each of those picks.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",                   // 0
        "fitness/wheel/wheel_start",                  // 1
        "fitness/wheel/wheel_finish",                 // 2
        "fitness/lotos_face_finish",                  // 3
        "mini_scene/sweat",                           // 4
        "fitness/headstand",                          // 5
        "fitness/workout_1",                          // 6
        "fitness/workout_2",                          // 7
        "fitness/workout_3",                          // 8
        "fitness/workout_4",                          // 9
        "fitness/press_finish",                       // 10
        "fitness/workout_plank_finish",               // 11
        "fitness/slopes",                             // 12
        "fitness/sit_up1",                            // 13
        "fitness/moon_walk",                          // 14
        "fitness/press_start",                        // 15
        "fitness/workout_plank_start",                // 16
        "fitness/breath_after_workout",               // 17
        "fitness/lotos_position_start",               // 18
        "fitness/lotos_position_idle",                // 19
        "fitness/lotos_position_finish",              // 20
        "fitness/lotos_face_start",                   // 21
        "fitness/lotos_face_idle",                    // 22
        "fitness/lotos_face_idle_levetation",         // 23
    )

    init {
        // Sets the inherited turnMode to 1 for this scene at construction.
        turnMode = 1
    }

    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) {
            Log2.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }

        // State and arg are stored before the when below, so branches that read stateArg, such as
        // the wheel and the mini scene, see the new value. States below 2000 go wholly to the base
        // class and return.
        if (state >= 2000) {
            setStateValue(state)
            setStateArg(arg)
        } else {
            super.setState2(state, arg)
            return
        }

        when (state) {
            STATE_START_PRESS -> {
                playAnimation(0, animNames[15], false)
                // Writes zero into velocity slots 0 and 2, the x and z components, so the actor
                // stands still while the clip plays; other starting states repeat this.
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_STOP_PRESS -> {
                playAnimation(0, animNames[10], false, true)
            }
            STATE_PRESS -> {
                playAnimation(0, "fitness/press_anmation", false, true)
            }
            STATE_BREATH -> {
                playAnimation(0, animNames[17], false, true)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_PLANK_START -> {
                playAnimation(0, animNames[16], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_PLANK_IDLE -> {
                playAnimation(0, "fitness/workout_plank_idle", false, true)
            }
            STATE_PLANK_STOP -> {
                playAnimation(0, animNames[11], false, true)
            }
            STATE_WORKOUT1 -> {
                playAnimation(0, animNames[6], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_WORKOUT2 -> {
                playAnimation(0, animNames[7], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_WORKOUT3 -> {
                playAnimation(0, animNames[8], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_WORKOUT4 -> {
                playAnimation(0, animNames[9], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_SLOPES -> {
                playAnimation(0, animNames[12], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            // start anim + arg×idle + finish anim
            STATE_WHEEL -> {
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
                playAnimation(0, animNames[1], false)
                // abs guards the loop against a negative arg. Arg 2 plays the start clip, two idle
                // clips and the finish clip, four calls in all.
                val count = abs(stateArg)
                for (i in 0 until count) {
                    playAnimation(0, animNames[0], false, true)
                }
                playAnimation(0, animNames[2], false, true)
            }
            STATE_SIT_UP -> {
                playAnimation(0, animNames[13], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            // Moves from the current position 70 units to the right
            STATE_MOONWALK_R -> {
                // The current position is saved as the left end of the 70-unit slide that update2
                // interpolates.
                startPosition = position
                // checkNotNull throws IllegalStateException if no entry is returned, since update2
                // depends on trackMoonwalk.
                val playbackAnim = checkNotNull(playAnimation(0, animNames[14], false))
                trackMoonwalk = playbackAnim
                // When the follow-up rotation/0 clip completes, the actor takes direction value 2,
                // stops moving and goes to state 3, which is below 2000 and so is handled by the
                // base setState2.
                playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                    setDirectionValue(2)
                    stopMoving()
                    setState2(3)
                }
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            // Moves back to the start position
            STATE_MOONWALK_L -> {
                trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false, true))
                // Same completion handling as the right step, but with direction value 1.
                playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                    setDirectionValue(1)
                    stopMoving()
                    setState2(3)
                }
            }
            STATE_LOTOS1_START -> {
                playAnimation(0, animNames[18], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_LOTOS1_IDLE -> {
                playAnimation(0, animNames[19], false, true)
            }
            STATE_LOTOS1_STOP -> {
                playAnimation(0, animNames[20], false, true)
            }
            STATE_LOTOS2_START -> {
                playAnimation(0, animNames[21], false)
                Vector2(0f).let { velocity.values[0] = it.x; velocity.values[2] = it.y }
            }
            STATE_LOTOS2_IDLE -> {
                playAnimation(0, animNames[22], false, true)
            }
            STATE_LOTOS2_FLY -> {
                playAnimation(0, animNames[23], false, true)
            }
            STATE_LOTOS2_STOP -> {
                playAnimation(0, animNames[3], false, true)
            }
            STATE_HEADSTAND -> {
                playAnimation(0, animNames[5], false)
            }
            STATE_MINI_SCENE -> {
                // stateArg indexes animNames directly, so the arg must be within 0 to 23; run
                // passes 4, the sweat clip.
                playAnimation(0, animNames[stateArg], false)
            }
        }
    }

    /**
     * Listed clips play at clipTimeScale; any other name, including names not in this list, falls
     * back to the base scale.
     */
    override fun getSpeedScale(index: Int, name: String): Float {
        return when (name) {
            "fitness/slopes",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_anmation",
            "fitness/press_start",
            "fitness/press_finish",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/sit_up1",
            "fitness/headstand",
            "fitness/moon_walk",
            "fitness/wheel" -> clipTimeScale
            else -> super.getSpeedScale(index, name)
        }
    }

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)

        // Set after super.update2, so a clip's speed scale follows the latest duration() value.
        clipTimeScale = (1f / duration())

        // Milliseconds become seconds, so 16 ms advances the clip by 0.016.
        val dt = deltaMs / 1000f
        // States not matched here, including the base class's states, get no extra work in this
        // method.
        when (state2) {
            STATE_START_PRESS, STATE_STOP_PRESS, STATE_PRESS, STATE_BREATH,
            STATE_PLANK_START, STATE_PLANK_IDLE, STATE_PLANK_STOP,
            STATE_WORKOUT1, STATE_WORKOUT2, STATE_WORKOUT3, STATE_WORKOUT4,
            STATE_SLOPES, STATE_WHEEL, STATE_SIT_UP,
            STATE_LOTOS1_START, STATE_LOTOS1_IDLE, STATE_LOTOS1_STOP,
            STATE_LOTOS2_START, STATE_LOTOS2_IDLE, STATE_LOTOS2_FLY, STATE_LOTOS2_STOP,
            STATE_HEADSTAND, STATE_MINI_SCENE -> {
                advanceAnim(0, dt)
            }
            STATE_MOONWALK_R -> {
                // Position follows the moonwalk animation progress
                val endPos = startPosition
                    .plus(Vector2(70f, 0f))
                // The fraction of the clip played so far is trackTime / (trackTime + remaining),
                // clamped to [0, 1]. For example, 0.5 s played with 1.5 s left gives 0.25, so
                // worldX = startX + 17.5.
                val pos = trackMoonwalk.getTrackTime() /
                    (trackMoonwalk.getTrackTime() + trackMoonwalk.getTrackRemainingTime())
                actor.worldX = (min(max(pos, 0f), 1f) *
                    (endPos.x - startPosition.x) + startPosition.x)
            }
            STATE_MOONWALK_L -> {
                val startEnd = startPosition
                    .plus(Vector2(70f, 0f))
                // Same fraction, but interpolated from startX + 70 back to startX, so 0.25 gives
                // startX + 52.5; only worldX changes, never worldZ.
                val pos = trackMoonwalk.getTrackTime() /
                    (trackMoonwalk.getTrackTime() + trackMoonwalk.getTrackRemainingTime())
                actor.worldX = (min(max(pos, 0f), 1f) *
                    (startPosition.x - startEnd.x) + startEnd.x)
            }
        }
    }

    override fun canHeadTrack(baseAnim: String): Boolean {
        // Head tracking is off for every lotus clip (indices 3 and 18 to 23) and otherwise decided
        // by the base class.
        if (baseAnim in listOf(
            animNames[3], animNames[18], animNames[19], animNames[20],
            animNames[21], animNames[22], animNames[23]
        )) return false
        return super.canHeadTrack(baseAnim)
    }

    override fun getRotationAnim(walkAnim: String, isCurved: Boolean): String? {
        // Any clip in animNames, used as the walk animation, turns with rotation/0; other names
        // use the base choice.
        return if (animNames.contains(walkAnim)) {
            "rotation/0"
        } else {
            super.getRotationAnim(walkAnim, isCurved)
        }
    }

    override fun computeSpeed(): Float {
        // Without a current entry on track 0 or an animation name, the speed is 0.
        val current = spine.state.getCurrent(0) ?: return 0f
        val animationName = current.getAnimationName() ?: return 0f
        // Progress is track time over track duration, used only to cut off the finish roll.
        val progress = current.getTrackTime() / current.getTrackDuration()
        // The actor only moves while rolling the wheel
        return when (animationName) {
            animNames[0] -> baseSpeed * 2f
            animNames[1] -> baseSpeed * 0.5f
            // The finish clip moves at double speed until 60% of its duration, then stops; a
            // progress of 0.7 gives 0. The start clip moves at half speed and the idle roll at
            // double speed.
            animNames[2] -> if (progress < 0.6f) baseSpeed * 2f else 0f
            else -> super.currentSpeed
        }
    }

    /**
     * Used by setState2's debug log. Scene states get readable names, and other values, including
     * STATE_MINI_SCENE, fall through to the base class.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            STATE_START_PRESS -> "START_PRESS"
            STATE_STOP_PRESS -> "STOP_PRESS"
            STATE_PRESS -> "PRESS"
            STATE_BREATH -> "BREATH"
            STATE_PLANK_START -> "PLANK_START"
            STATE_PLANK_IDLE -> "PLANK_IDLE"
            STATE_PLANK_STOP -> "PLANK_STOP"
            STATE_WORKOUT1 -> "WORKOUT1"
            STATE_WORKOUT2 -> "WORKOUT2"
            STATE_WORKOUT3 -> "WORKOUT3"
            STATE_WORKOUT4 -> "WORKOUT4"
            STATE_SLOPES -> "SLOPES"
            STATE_WHEEL -> "WHEEL"
            STATE_SIT_UP -> "SIT_UP"
            STATE_MOONWALK_R -> "MOONWALK_R"
            STATE_MOONWALK_L -> "MOONWALK_L"
            STATE_LOTOS1_START -> "LOTOS1_START"
            STATE_LOTOS1_IDLE -> "LOTOS1_IDLE"
            STATE_LOTOS1_STOP -> "LOTOS1_STOP"
            STATE_LOTOS2_START -> "LOTOS2_START"
            STATE_LOTOS2_IDLE -> "LOTOS2_IDLE"
            STATE_LOTOS2_FLY -> "LOTOS2_FLY"
            STATE_LOTOS2_STOP -> "LOTOS2_STOP"
            STATE_HEADSTAND -> "HEADSTAND"
            else -> super.getStateName(state)
        }
    }
}
