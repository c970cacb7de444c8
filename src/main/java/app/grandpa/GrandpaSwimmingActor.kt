/*
 * Runs a scripted swimming outing for a character that swims either as grandpa or, when isDuck is
 * set, as a duck. run() places the actor on the route, loads the splash sound and queues the whole
 * outing as states and actions: going to the water, a mood-dependent number of swim rounds, coming
 * ashore and heading home. setState2 starts each scene state (2000 and up) by picking animations,
 * storing a swim target and placing the splash actors, while update2 moves the actor each tick and
 * calls requestState(3) once that state's end condition is met. targetX and distanceToTarget are
 * written on state entry and read by update2. A "rain" event throws away the queued outing and
 * queues a shorter way out of the water instead.
 */
package app.grandpa

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import app.landscape4.WinterLandscape
import app.mood.WeatherMood
import app.sound.LoopingSound
import app.spine.SpineActor
import gl.particles.Vector2
import kotlin.math.roundToInt
import rs.lib.mp.spine.SpineObject

class GrandpaSwimmingActor(
    controller: AnimalActor,
    actor: SpineActor,
    private val isDuck: Boolean,
    private val mood: WeatherMood,
    uiTicksPerSecond: Int = 0
) : AbstractHomeScene("grandpa_swimming", controller, actor, uiTicksPerSecond), EventBus.EventListener {
    /**
     * World X that the current swim or glide state moves toward: route node 18's X plus an offset
     * taken from the state's value.
     */
    private var targetX = 0f
    /**
     * Signed distance from the actor to targetX, taken once on state entry. update2 uses only its
     * sign, to pick the direction of travel and which crossing test ends the state.
     */
    private var distanceToTarget = 0f
    /**
     * When non-null, getWalkAnimation returns this name instead of the base choice. It is set by
     * states 2010 and 2011.
     */
    private var animationOverride: String? = null
    /**
     * Assigned in run(). State 2000 plays it, so that state must not start before run() has been
     * called.
     */
    private lateinit var splashSound: LoopingSound
    /**
     * Recomputed on every update2 call from the mood scale, then returned by getSpeedScale as the
     * playback speed of the swim loops.
     */
    private var speedFactor3 = 1f

    /**
     * Looked up again on every access. It is null when there is no "splash" child or that child is
     * not a SpineActor, so each use checks for null.
     */
    private val splashSpine: SpineObject?
        get() {
            val actor = splashActor
            return actor?.spineObject
        }
    private val splashActor: SpineActor?
        get() {
            val child = container.getChildByNameOrNull("splash")
            return child as? SpineActor
        }
    private val splashLoopSpine: SpineObject?
        get() {
            val actor = splashLoopActor
            return actor?.spineObject
        }
    /**
     * Same lookup as splashActor but for the "splash_loop" child, the looping wake shown while
     * grandpa swims.
     */
    private val splashLoopActor: SpineActor?
        get() {
            val child = container.getChildByNameOrNull("splash_loop")
            return child as? SpineActor
        }

    init {
        turnMode = 1
    }

    /**
     * The duck uses its own pair of home-in animation names, whatever the direction. Grandpa falls
     * back to the base choice.
     */
    override fun getHomeInAnimation(dir: Int): Pair<String, String> {
        if (this.isDuck) {
            return Pair("duck/home_in", "open_home_in")
        }
        return super.getHomeInAnimation(dir)
    }

    override fun getHomeOutAnimation(): Pair<String, String> {
        if (this.isDuck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getHomeOutAnimation()
    }

    override fun setState2(state: Int, value: Int) {
        if (DebugFlags.enabled && isLogEnabled) {
            Log2.i("===${actor.name}.setState(${getStateName(state)}, $value)")
        }
        // States from 2000 on belong to this scene
        if (state >= 2000) {
            // The state and its argument are stored before the switch, so update2 and getStateName
            // see the new state even for numbers this switch ignores.
            setStateValue(state)
            setStateArg(value)
            when (state) {
                2000 -> {
                    var dir = "swimming"
                    if (isDuck) {
                        dir = "duck"
                    }
                    var jumpDuration = 1800L
                    var jumpZ = 180f
                    var splashDelay = 60
                    // If track 0 is playing a run animation, the character leaps straight from
                    // running. That gives a shorter jump: 850 ms instead of 1800, a 150 offset
                    // instead of 180 and a 35-frame splash delay instead of 60.
                    if (this.trackAnims.get(0).startsWith("run")) {
                        playAnimation(0, "$dir/jump_after_run", false)
                        jumpDuration = 850L
                        jumpZ = 150f
                        splashDelay = 35
                    } else {
                        playAnimation(0, "$dir/jump_water", false)
                    }
                    // For the duck, the splash actor is placed jumpZ units ahead in X, at height
                    // 10 and one unit lower in Z than the actor.
                    if (isDuck) {
                        val splashActor = this.splashActor
                        if (splashActor != null) {
                            splashActor.worldX = actor.worldX + jumpZ
                        }
                        val splashActor2 = this.splashActor
                        if (splashActor2 != null) {
                            splashActor2.worldY = 10f
                        }
                        val splashActor3 = this.splashActor
                        if (splashActor3 != null) {
                            splashActor3.worldZ = actor.worldZ - 1f
                        }
                        // splashDelay is given in animation frames at 30 fps
                        val delay = splashDelay / 30f
                        // Throws when the current thread has no clock controller, so the delayed
                        // splash below cannot be posted.
                        val clock = Clock.currentThreadController() ?: throw IllegalStateException("Required value was null.")
                        // Example: 60 frames / 30 = 2 s, which posts after 2000 ms. 35 frames
                        // gives 1.1667 s, truncated to 1166 ms.
                        clock.postDelayed({
                            playSound(splashSound)
                            val splashActor4 = this.splashActor
                            if (splashActor4 != null) {
                                splashActor4.isVisible = true
                            }
                            val splashSpine = this.splashSpine
                            if (splashSpine != null) {
                                // The track is cleared before the animation is set, so the splash
                                // plays from its start on every jump.
                                splashSpine.state?.clearTrack(0)
                            }
                            val splashSpine2 = this.splashSpine
                            if (splashSpine2 != null) {
                                splashSpine2.state?.setAnimation(0, "animation", false)
                            }
                        }, (delay * 1000L).toLong())
                        return
                    }
                    // For grandpa only the sound is delayed, by jumpDuration ms. The splash
                    // picture is shown by update2 once the jump animation completes.
                    playSoundDelayed(jumpDuration, splashSound)
                    return
                }
                2001 -> {
                    // A value of 1 turns the actor to direction 2; any other value gives direction
                    // 1. Facing is refreshed before the float animation starts.
                    setDirectionValue(if (value != 1) 1 else 2)
                    onFacingChanged()
                    playAnimation(0, "swimming/float", false)
                    return
                }
                2002 -> {
                    // The value is the idle time in ms. update2 counts it down.
                    setStateTimeLeft(value.toLong())
                    playAnimation(0, "swimming/idle", true)
                    return
                }
                2003 -> {
                    // The offset is scaled by 1.5625. Example: a value of 550 puts the target
                    // about 859.4 units past node 18, and 120 puts it about 187.5 units past.
                    targetX = route.getNode(18).pos.getValues()[0] + (value * 1.5624999f)
                    distanceToTarget = targetX - actor.worldX
                    playAnimation(0, "swimming/swim", true)
                    // The looping wake starts at half opacity and is made visible. States 2001,
                    // 2004 and 2007 set its alpha back to 0.
                    val splashLoopSpine = this.splashLoopSpine
                    if (splashLoopSpine != null) {
                        splashLoopSpine.setAnimation(0, "animation", true, false)
                    }
                    val splashLoopSpine2 = this.splashLoopSpine
                    if (splashLoopSpine2 != null) {
                        splashLoopSpine2.alpha = 0.5f
                    }
                    val splashLoopSpine3 = this.splashLoopSpine
                    if (splashLoopSpine3 == null) {
                        return
                    }
                    splashLoopSpine3.isVisible = true
                    return
                }
                2004 -> {
                    playAnimation(0, "swimming/dive", false)
                    return
                }
                2005 -> {
                    // Overwrites velocity components 0 and 2 with the two components of
                    // Vector2(0f). Component 1 is left as it was.
                    val vel = velocity
                    val zero = Vector2(0f)
                    vel.values[0] = zero.data[0]
                    vel.values[2] = zero.data[1]
                    playAnimation(0, "swimming/get_out_of_water", false)
                    playAnimation(0, "swimming/shake_after_water", false, true)
                    return
                }
                2007 -> {
                    // Picks one of the two water-testing variants at random.
                    val name = if (this.random.nextBoolean()) "testing_water" else "testing_water2"
                    playAnimation(0, "swimming/$name", false)
                    return
                }
                2008 -> {
                    // Puts the actor at route node 2's X with Y 0 and Z 457, facing direction 2.
                    // Alpha is set to 1 because run() hid the actor. The house plays its run-out
                    // opening and then loops idle.
                    setDirectionValue(2)
                    onFacingChanged()
                    val point = route.getNode(2).pos
                    actor.worldX = point.getValues()[0]
                    actor.worldY = 0f
                    actor.worldZ = 457f
                    spine.alpha = 1f
                    playAnimation(0, "home_out/home_out_run", false)
                    gameModel.house.playAnimation("open_home_out_run", timeScale)
                    gameModel.house.playAnimation("idle", timeScale, true)
                    return
                }
                2010 -> {
                    spine.alpha = 1f
                    // The movement mode is switched, the duck's animation is forced through
                    // animationOverride and state 3 is requested at once, so the state only
                    // changes settings for the states after it.
                    setRunMode()
                    animationOverride = "duck/run"
                    requestState(3)
                    return
                }
                2011 -> {
                    spine.alpha = 1f
                    setWalkMode()
                    animationOverride = "duck/walk"
                    requestState(3)
                    return
                }
                2012 -> {
                    // Unlike state 2003, the duck's offset is used as given, without the 1.5625
                    // scale.
                    targetX = route.getNode(18).pos.getValues()[0] + value
                    distanceToTarget = targetX - actor.worldX
                    playAnimation(0, "duck/swimming", true)
                    return
                }
                2013 -> {
                    targetX = route.getNode(18).pos.getValues()[0] + value
                    distanceToTarget = targetX - actor.worldX
                    playAnimation(0, "duck/swimming_idle", true)
                    return
                }
                2014 -> {
                    // Same value-to-direction mapping as state 2001. If the duck already faces
                    // that way there is no rotation and the base state 3 is entered directly.
                    var dir2 = if (value != 1) 1 else 2
                    if (direction != dir2) {
                        setDirectionValue(dir2)
                        // The rotation plays once, then facing is refreshed and it plays again
                        // with zero mix. The second play's completion runs ScheduleSetStateAction,
                        // because update2 has no end condition for this state.
                        playAnimation(0, "duck/rotation", false)?.runOnComplete {
                            onFacingChanged()
                            var entry = playAnimation(0, "duck/rotation", false, false, true)
                            if (entry != null) {
                                entry.setMixDuration(0f)
                            }
                            if (entry != null) {
                                entry.runOnComplete(ScheduleSetStateAction(this))
                            }
                        }
                        return
                    }
                    super.setState2(3, 0)
                    return
                }
                2015 -> {
                    val vel = velocity
                    val zero = Vector2(0f)
                    vel.values[0] = zero.data[0]
                    vel.values[2] = zero.data[1]
                    playAnimation(0, "duck/get_out_of_water", false)
                    return
                }
                2016 -> {
                    targetX = route.getNode(18).pos.getValues()[0] + value
                    distanceToTarget = targetX - actor.worldX
                    playAnimation(0, "duck/swimming_idle2", true)
                    return
                }
                2017 -> {
                    playAnimation(0, "duck/krya_krya", false)
                    return
                }
                else -> return
            }
            return
        }
        // Numbers below 2000 are handled entirely by the base scene.
        super.setState2(state, value)
    }

    override fun getWalkAnimation(f: Float, foolishEnough: Boolean): String {
        val animation = animationOverride
        if (animation != null) {
            return animation
        }
        return super.getWalkAnimation(f, foolishEnough)
    }

    /**
     * Only the four swim loops are scaled. Example: a mood scale of 0.5 gives 0.6 × 0.5 + 0.7 =
     * 1.0; a scale of 0 gives 0.7 and a scale of 1 gives 1.3.
     */
    override fun getSpeedScale(trackIndex: Int, animName: String): Float {
        when (animName) {
            "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2" -> {
                return speedFactor3
            }

            else -> {
                return super.getSpeedScale(trackIndex, animName)
            }
        }
    }

    /**
     * Readable names used in the debug log in setState2. Numbers this switch does not list, such
     * as 2006 or 2009, get the base name.
     */
    override fun getStateName(st: Int): String {
        when (st) {
            2000 -> {
                return "JUMP"
            }

            2001 -> {
                return "SURFACE"
            }

            2002 -> {
                return "IDLE"
            }

            2003 -> {
                return "SWIM"
            }

            2004 -> {
                return "DIVE"
            }

            2005 -> {
                return "COME_ASHORE"
            }

            2007 -> {
                return "TRY_WATER"
            }

            2008 -> {
                return "HOME_RUN_OUT"
            }

            2010 -> {
                return "DUCK_SET_MODE_RUN"
            }

            2011 -> {
                return "DUCK_SET_MODE_WALK"
            }

            2012 -> {
                return "DUCK_SWIM"
            }

            2013 -> {
                return "DUCK_SLIDE"
            }

            2014 -> {
                return "DUCK_FLIP"
            }

            2015 -> {
                return "DUCK_COME_ASHORE"
            }

            2016 -> {
                return "DUCK_SIT_BACK"
            }

            else -> {
                return super.getStateName(st)
            }
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // Only a WinterLandscape has its weather controller invalidated; any other landscape
        // returns after the base preparation.
        val world = landscapeView.landscape as? WinterLandscape ?: return
        world.life.weatherController.invalidate()
    }

    override fun getNextSceneInRandomRnd(): Int {
        // The duck always returns 0 instead of the base random choice.
        if (isDuck) {
            return 0
        }
        return super.getNextSceneInRandomRnd()
    }

    override fun finish() {
        super.finish()
        // Stops the rain subscription made at the end of run(). The wake is hidden because a scene
        // can finish while it is still visible mid-swim.
        eventBus.unsubscribe(this)
        val splashLoopSpine2 = splashLoopSpine
        if (splashLoopSpine2 == null) {
            return
        }
        splashLoopSpine2.isVisible = false
    }

    /**
     * Empty override: this scene does nothing when idle, in place of the base idle behaviour.
     */
    override fun onIdle() {
    }

    override fun run() {
        // The actor starts just behind route node 2 in Z and invisible (alpha 0). State 2008 or
        // the base states make it visible again.
        val p = route.getNode(2).pos
        actor.worldX = p.getValues()[0]
        actor.worldZ = p.getValues()[1] + 2f
        spine.alpha = 0f
        splashSound = gameModel.soundManager.getOrCreateSound("village/village_splash.ogg")
        queueState(1001, 0)
        queueState(1003, 0)
        // Start mode 1 begins at the water's edge: the actor is moved to node 18, faces direction
        // 2, and the steps that walk to the water are skipped below.
        if (isStartMode(1)) {
            val p2 = route.getNode(18).pos
            actor.worldX = p2.getValues()[0]
            actor.worldZ = p2.getValues()[1]
            setDirectionValue(2)
        }
        // In a peak mood grandpa runs out of the house (2008). The duck gets run mode (2010) for
        // the way to the water and then walk mode (2011).
        if (mood.isPeak()) {
            if (isDuck) {
                if (!isStartMode(1)) {
                    queueAction(18)
                    queueAction(501)
                    queueState(2010, 0)
                    queueState(1, 18)
                }
                queueState(2011, 0)
            } else {
                if (!isStartMode(1)) {
                    queueAction(18)
                    queueState(2008, 0)
                    queueState(9, 0)
                    queueState(1, 18)
                }
                queueState(8, 0)
            }
        } else {
            if (isDuck) {
                if (!isStartMode(1)) {
                    queueAction(18)
                    queueAction(501)
                    queueState(2011, 0)
                    queueState(1, 18)
                }
                queueState(2011, 0)
            } else {
                if (!isStartMode(1)) {
                    queueAction(18)
                    queueAction(501)
                    // The stretch state is queued at most once, and only while the mood says it is
                    // stretch time.
                    if (mood.isStretchTime() && !hasStretched()) {
                        queueState(1009, 0)
                    }
                    queueState(8, 0)
                    queueState(12, 50)
                    queueState(11, 18)
                }
                queueState(2007, 0)
            }
        }
        // Every branch ends with the jump into the water, so the swim rounds below always start
        // from state 2000.
        queueState(2000, 0)
        // Number of swim rounds, at least 1. Example: a scale of 0.46 gives 2.3, which rounds to 2
        // rounds.
        val N = (mood.computeScale() * 5f).roundToInt().coerceAtLeast(1)
        // Upper bound in ms for the duck's random waits. Example: a fade of 0.5 gives 4500 + 6000
        // = 10500. For any fade of 0 or more the bound is at least 6000, so nextInt(4000, ex) has
        // a non-empty range.
        val ex = (mood.getFade() * 9000).toInt() + 6000
        if (isDuck) {
            var i = 0
            // Each duck round swims out 350, glides or sits back (the latter with a wait), quacks
            // half the time and flips. Rounds before the last swim back to 450, glide and flip to
            // direction 2. The last round ends at 350 and then slides to 90.
            while (i < N) {
                queueState(2012, 350)
                if (this.random.nextBoolean()) {
                    queueState(2013, 750)
                } else {
                    queueState(2016, 750)
                    queueState(4, this.random.nextInt(4000, ex))
                }
                if (this.random.nextBoolean()) {
                    queueState(2017, 0)
                }
                queueState(2014, 0)
                if (i < N - 1) {
                    queueState(2012, 450)
                    if (this.random.nextBoolean()) {
                        queueState(2013, 200)
                    } else {
                        queueState(2016, 200)
                        queueState(4, this.random.nextInt(4000, ex))
                    }
                    queueState(2014, 1)
                } else {
                    queueState(2012, 350)
                    queueState(2013, 90)
                }
                i++
            }
        } else {
            var i = 0
            // Each grandpa round waits, surfaces facing direction 2, idles, swims to offset 550
            // and dives. It then waits, surfaces facing direction 1, idles, swims back to offset
            // 120 and dives again.
            while (i < N) {
                queueState(4, random.nextInt(3000, 5000))
                queueState(2001, 1)
                queueState(2002, random.nextInt(1000, 5000))
                queueState(2003, 550)
                queueState(2004, 0)
                queueState(4, random.nextInt(3000, 5000))
                queueState(2001, 0)
                queueState(2002, random.nextInt(1000, 5000))
                queueState(2003, 120)
                queueState(2004, 0)
                i++
            }
        }
        // Grandpa needs a short wait and a surface state before coming ashore because each of his
        // rounds ends with a dive.
        if (isDuck) {
            queueState(2015, 0)
        } else {
            queueState(4, 500)
            queueState(2001, 0)
            queueState(2005, 0)
        }
        // Home-going steps shared with onRainEvent, which queues the same four commands.
        queueState(1, 2)
        queueAction(18)
        queueState(500, 0)
        queueState(5, 0)
        // The base run starts only after the whole queue is built. The rain subscription is added
        // last and removed in finish().
        super.run()
        eventBus.subscribe("rain", this)
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // dt is in milliseconds. For example, 16 ms becomes 0.016 s.
        val secondsPassed = dt.toFloat() * 0.001f
        speedFactor3 = 0.59999996f * mood.computeScale() + 0.7f
        when (state2) {
            2000 -> {
                if (isDuck) {
                    // The duck is pushed forward at walking speed during its jump, while grandpa's
                    // force is Vector2(0f).
                    applyForce(Vector2(walkSpeed * speedFactor, 0f), 2f, secondsPassed)
                } else {
                    applyForce(Vector2(0f), 2f, secondsPassed)
                }
                // isComplete() != false is also true when track 0 has no entry, so a missing
                // animation ends the jump instead of stalling it.
                if (trackEntries[0]?.isComplete() != false) {
                    if (!isDuck) {
                        // Grandpa's position jumps forward by 164.06 units (105 × 1.5625) to where
                        // the jump animation lands, and the splash is shown there.
                        actor.worldX = actor.worldX + 164.06248f
                        val splashActor2 = splashActor
                        if (splashActor2 != null) {
                            splashActor2.worldX = actor.worldX
                        }
                        val splashActor3 = splashActor
                        if (splashActor3 != null) {
                            splashActor3.worldY = 10f
                        }
                        val splashActor4 = splashActor
                        if (splashActor4 != null) {
                            splashActor4.worldZ = actor.worldZ
                        }
                        val splashActor5 = splashActor
                        if (splashActor5 != null) {
                            splashActor5.isVisible = true
                        }
                        val splashSpine = this.splashSpine
                        if (splashSpine != null) {
                            splashSpine.setAnimation(0, "animation", false, false)
                        }
                    }
                    requestState(3)
                    return
                }
                return
            }

            2001, 2004, 2007 -> {
                val splashLoopSpine2 = splashLoopSpine
                if (splashLoopSpine2 != null) {
                    splashLoopSpine2.alpha = 0f
                }
                // These one-shot animations end their state when track 0 completes or has no
                // entry.
                if (trackEntries[0]?.isComplete() != false) {
                    requestState(3)
                    return
                }
                return
            }

            2002 -> {
                // Each tick counts down at most 50 ms, so a long frame gap cannot cut the idle
                // short. Example: 3000 ms of idle lasts at least 60 ticks.
                setStateTimeLeft(stateTimeLeft - Math.min(50L, dt))
                if (stateTimeLeft <= 0) {
                    requestState(3)
                    return
                }
                return
            }

            2003 -> {
                // Grandpa moves about 78.1 units per second (50 × 1.5625) times speedFactor toward
                // the target. The wake trails about 54.7 units (35 × 1.5625) behind him.
                actor.worldX = actor.worldX + (Math.signum(distanceToTarget) * secondsPassed * 50f * 1.5624999f * speedFactor)
                val splashLoopActor2 = splashLoopActor
                if (splashLoopActor2 != null) {
                    splashLoopActor2.worldX = actor.worldX - Math.signum(distanceToTarget) * 35f * 1.5624999f
                }
                val splashLoopActor3 = splashLoopActor
                if (splashLoopActor3 != null) {
                    splashLoopActor3.worldZ = actor.worldZ
                }
                // Crossing the target from either side ends the swim. Moving in +X hides the wake;
                // moving in -X sets its alpha to 0.
                if (distanceToTarget > 0f && actor.worldX >= targetX) {
                    requestState(3)
                    val splashLoopSpine4 = splashLoopSpine
                    if (splashLoopSpine4 == null) {
                        return
                    }
                    splashLoopSpine4.isVisible = false
                    return
                } else if (distanceToTarget < 0f && actor.worldX <= targetX) {
                    requestState(3)
                    val splashLoopSpine3 = splashLoopSpine
                    if (splashLoopSpine3 == null) {
                        return
                    }
                    splashLoopSpine3.alpha = 0f
                    return
                } else {
                    return
                }
            }

            2005 -> {
                // The actor slides about 51.6 units per second (33 × 1.5625) toward -X, but only
                // while the get-out animation is current, not during the shake that follows.
                if (spine.state.getCurrent(0)?.getAnimationName() == "swimming/get_out_of_water") {
                    actor.worldX = actor.worldX - secondsPassed * 33f * 1.5624999f
                }
                // Unlike the jump, this needs a completed entry; a missing one does not end the
                // state.
                if (trackEntries[0]?.isComplete() == true) {
                    requestState(3)
                    return
                }
                return
            }

            2008 -> {
                val entry = trackEntries[0]
                if (entry == null) {
                    requestState(3)
                    return
                }
                // After 1 s of track time the actor moves from Z 457 to 455.
                if (entry.getTrackTime() > 1f) {
                    actor.worldZ = 455f
                }
                val duration = entry.getTrackTime() + entry.getTrackRemainingTime()
                // The state ends 0.6 s before the run-out animation would finish, so the next
                // state can blend in early. It also ends when the entry is complete or missing.
                if (entry.isComplete() || entry.getTrackTime() > duration - 0.6f) {
                    requestState(3)
                    return
                }
                return
            }

            2012 -> {
                // Force of 2.5 × speedFactor in the direction of the target; the state ends once
                // the target is crossed.
                applyForce(Vector2(speedFactor * 2.5f * Math.signum(distanceToTarget), 0f), 2f, secondsPassed)
                if (distanceToTarget > 0f && actor.worldX >= targetX) {
                    requestState(3)
                    return
                } else if (distanceToTarget < 0f && actor.worldX <= targetX) {
                    requestState(3)
                    return
                } else {
                    return
                }
            }

            2013 -> {
                // A weaker force with 0.3 factor lets the duck drift. The state ends on crossing
                // the target or once X speed falls below 0.1, which also ends it when
                // distanceToTarget is 0.
                applyForce(Vector2(0f), 0.3f, secondsPassed)
                if ((distanceToTarget > 0f && actor.worldX >= targetX) || ((distanceToTarget < 0f && actor.worldX <= targetX) || Math.abs(velocity.values[0]) < 0.1f)) {
                    requestState(3)
                    return
                }
                return
            }

            2014 -> {
                // Only slows the duck; the flip ends through the rotation callbacks set in
                // setState2.
                applyForce(Vector2(0f), 0.2f, secondsPassed)
                return
            }

            2015 -> {
                if (spine.state.getCurrent(0)?.getAnimationName() == "duck/get_out_of_water") {
                    actor.worldX = actor.worldX - secondsPassed * 33f
                }
                if (trackEntries[0]?.isComplete() == true) {
                    requestState(3)
                    return
                }
                return
            }

            2016 -> {
                applyForce(Vector2(0f), 0.3f, secondsPassed)
                if ((distanceToTarget > 0f && actor.worldX >= targetX) || ((distanceToTarget < 0f && actor.worldX <= targetX) || Math.abs(velocity.values[0]) < 0.1f)) {
                    requestState(3)
                    return
                }
                return
            }

            2017 -> {
                // forceStrength is 0.2 only for this advanceTrack call and is put back afterwards,
                // so other states keep their own strength.
                val forceStrength = this.forceStrength
                this.forceStrength = 0.2f
                advanceTrack(0, secondsPassed)
                this.forceStrength = forceStrength
                return
            }

            else -> return
        }
        return
    }

    override fun computeSpeed(): Float {
        // With no current animation on track 0 the speed is 0.
        val t = spine.state.getCurrent(0)
        val name = t?.getAnimationName() ?: return 0f
        when (name) {
            "duck/krya_krya" -> {
                return 0.1f
            }

            // Matches only when the current animation is the forced duck run or walk. A null
            // override never matches a non-null name.
            this.animationOverride -> {
                if (name.startsWith("run")) {
                    return runSpeedValue
                }
                return walkSpeed * speedFactor
            }

            else -> {
                return super.computeSpeed()
            }
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Fixed blend times for the given target animations. Pairs not listed here use the base
        // delays.
        if (next == "swimming/float") {
            return 0f
        }
        if (next == "swimming/swim") {
            return 0.5f
        }
        if (next == "swimming/run") {
            return 0.3f
        }
        if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }
        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.startsWith("home_out")) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun onEvent(x: Any) {
        // The listener is subscribed only to "rain", and the argument is cast to EventBus.Event
        // before handling.
        onRainEvent(x as EventBus.Event)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            // If the character is already coming ashore, the rain changes nothing.
            when (state2) {
                2005, 2015 -> {
                    return
                }
            }
            // The queued outing is dropped, and state 8 is queued ahead of everything else.
            clearCommands()
            queueState(8, 0)
            when (state2) {
                // An interrupted jump or water test is queued again so it can play to its end.
                2000, 2007 -> {
                    queueState(state2, 0)
                }
            }
            // Waiting (4) or any scene state except water testing, run-out and the two mode states
            // counts as being in the water. For example, 2003 takes this branch but 2007 does not.
            if (listOf(4).contains(state2) || (state2 >= 2000 && !listOf(2007, 2008, 2010, 2011).contains(state2))) {
                if (isDuck) {
                    queueState(2014, 0)
                    queueState(2012, 90)
                    queueState(2015, 0)
                } else {
                    // If grandpa has dived or is waiting, he surfaces first. If he faces direction
                    // 2 otherwise, he dives and surfaces, then swims to about 218.7 units (140 ×
                    // 1.5625), idles 500 ms and comes ashore.
                    if (state2 == 2004 || state2 == 4) {
                        queueState(2001, 0)
                    } else if (direction == 2) {
                        queueState(2004, 0)
                        queueState(2001, 0)
                    }
                    queueState(2003, 140)
                    queueState(2002, 500)
                    queueState(2005, 0)
                }
            }
            queueState(1, 2)
            queueAction(18)
            queueState(500, 0)
            queueState(5, 0)
            // Requesting state 3 ends the current state at once, so the new queue starts on the
            // next step.
            requestState(3)
        }
    }

    companion object
}
