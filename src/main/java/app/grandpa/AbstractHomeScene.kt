/*
 * Drives a Spine-animated character scene on top of AvatarHandController: going into and out of
 * the house, turning on the spot, swapping skeleton and skins, stretching, and opening or closing
 * an umbrella. setState2 takes states 500–502 and 1000 upward itself and passes the rest to the
 * parent, and update2 then advances the running state each frame until it hands control to state
 * 3. Home-in can also play a pig clip on a second actor, pairing its track entry with grandpa's in
 * linkedEntries. Clip names come from MoodAnimations lists, with fixed fallbacks when the skeleton
 * or house lacks a clip, and the value given to setStage picks the home-out mood clip.
 */
package app.grandpa

import app.landscape4.AvatarHandController
import app.landscape4.WinterLandscape
import app.mood.MoodAnimations
import app.spine.SpineActor
import gl.particles.ActorTransform as Vec3f
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The type argument reaches the parent as an unsigned value, and controller is kept privately and
 * exposed to subclasses as villagerController.
 */
sealed class AbstractHomeScene(id: String, controller: AnimalActor, actor: SpineActor, type: Int) : AvatarHandController(id, actor, type.toUInt()) {
    /**
     * Read once from gameModel at construction; the pig is only shown during home-in variant 2 and
     * is hidden again on completion, in state 500's end and in finish.
     */
    private val pigActor:SpineActor = gameModel.pigActor
    private var stage:Int = 0
    private val controller:AnimalActor = controller
    protected val villagerController: AnimalActor get() = controller
    /**
     * Used as the time scale of the house and pig track entries in home-in and home-out, so all
     * clips in those transitions run together at 1.3.
     */
    protected override val timeScale: Float = 1.3f
    /** The scene's clip speed; scenes divide their own clip speeds by it. */
    val timeDivisor: Float get() = timeScale
    val speedBase: Float get() = timeScale
    val baseSpeed: Float get() = timeScale
    fun baseSpeed(): Float = timeScale
    fun getSpeedDivisor(): Float = timeScale
    fun getScaleFactor(): Float = timeScale

    // Settings the scenes make in their init and read back.
    private var yAggregator = 0
    fun setYAggregator(value: Int) { yAggregator = value }
    private var playSwimAnim = true
    fun setPlaySwimAnim(value: Boolean) { playSwimAnim = value }
    private var scenePriority = 0
    fun setPriority(value: Int) { scenePriority = value }
    fun getPriority(): Int = scenePriority
    private var interruptible = true
    fun setInterruptible(value: Boolean) { interruptible = value }
    fun isInterruptible(): Boolean = interruptible
    /** Scene objects that belong to this scene while it runs. */
    val linkedObjects = ArrayList<Any?>()
    private var handItemsEnabled = false
    fun setHandItemsEnabled(value: Boolean) { handItemsEnabled = value }
    private var moveMode = 0
    fun setMoveMode(value: Int) { moveMode = value }
    private var sceneFlag = 0
    fun setFlag(value: Int) { sceneFlag = value }
    private var carrying = false
    fun setCarrying(value: Boolean) { carrying = value }
    private var typeTwo = false
    fun setTypeTwo(value: Boolean) { typeTwo = value }
    /** True between the home-in (500) and the home-out (501) states: the character is in the house. */
    private var atHome = false
    fun isAtHome(): Boolean = atHome
    fun isIndoors(): Boolean = atHome
    /** The scene's clip duration factor: its clips run at 1/duration() speed, the scene's time scale. */
    fun duration(): Float = 1f / timeScale
    /** Plays the sound at the character once [delayMs] ms have passed. */
    fun playSoundDelayed(delayMs: Long, sound: app.sound.LoopingSound) {
        (app.core.Clock.currentThreadController() ?: return).postDelayedLambda({ playSound(sound) }, delayMs)
    }
    /**
     * Starts at the origin until a scene calls setAnchorPoint.
     */
    private var anchorPoint = gl.particles.Vector2(0f, 0f)
    fun setAnchorPoint(p: gl.particles.Vector2) { anchorPoint = p }
    fun getAnchorPoint(): gl.particles.Vector2 = anchorPoint
    /** The scene's turn mode; scenes that turn on the spot set it to 1. */
    var type: Int
        get() = turnMode
        set(value) {
            // Reads and writes the parent's turnMode directly, so type and turnMode always agree.
            turnMode = value
        }
    /** The scene's key in the action conditions of GrandpaConstants. */
    val actionId: Int get() = GrandpaConstants.actionIdOf(id)

    private val pigSpine: SpineObject
        get() = pigActor.spineObject

    /**
     * Sets the walking parameters before any state runs: walk speed 50, walk animation scale 2.2,
     * run speed 5, the step length, 30 fps and an end margin of 0.6.
     */
    init {
        setWalkSpeedValue(50f)
        walkAnimationScale = 2.2f
        setRunSpeed(5f)
        setStepLength(54.687496f)
        setFps(30f)
        setEndMargin(0.6f)
    }

    /**
     * Builds one eight-value colour transform in which only the fourth value varies, 1 for a warm
     * skin and 0 otherwise, and applies that same array to every slot in MoodAnimations.SLOTS.
     */
    private fun updateSkin(isWarm: Boolean) {
        val signal: FloatArray = floatArrayOf(1f, 1f, 1f, if (isWarm) 1f else 0f, 0f, 0f, 0f, 0f)
        for (slot in MoodAnimations.SLOTS) {
            spine.setSlotColorTransform(slot, signal)
        }
    }

    /**
     * Stage 1 picks STATE_ANIMS[0], stage 2 STATE_ANIMS[1], and any other stage STATE_ANIMS[2];
     * e.g. stage 2 with the clip present returns (STATE_ANIMS[1], "open_home_out_sad").
     */
    override fun getHomeOutAnimation(): Pair<String, String> {
        var fisheyeAnim: String
        fisheyeAnim = when (stage) {
            1 -> MoodAnimations.STATE_ANIMS[0]
            2 -> MoodAnimations.STATE_ANIMS[1]
            else -> MoodAnimations.STATE_ANIMS[2]
        }
        // Falls back to plain home_out when the skeleton lacks the mood clip, which then also
        // selects the plain open_home_out house clip.
        if (!spine.state.hasAnimation(fisheyeAnim)) fisheyeAnim = "home_out"
        var fisheyeAnim2 = "open_home_out"
        if (fisheyeAnim == MoodAnimations.STATE_ANIMS[0]) {
            fisheyeAnim2 = "open_home_out_happy"
        } else if (fisheyeAnim == MoodAnimations.STATE_ANIMS[1]) {
            fisheyeAnim2 = "open_home_out_sad"
        }
        // The house clip is checked separately, so a happy or sad character clip can still pair
        // with the plain house clip.
        if (!gameModel.house.hasAnimation2(fisheyeAnim2)) fisheyeAnim2 = "open_home_out"
        return Pair(fisheyeAnim, fisheyeAnim2)
    }

    /**
     * From getting out of the water or from any mood clip, only a move to walk/0 gets walk/start
     * inserted; every other next clip returns null here without asking the parent.
     */
    protected override fun findTransitionAnims(cur: String, next: String): Array<String>? {
        return if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") arrayOf("walk/start") else null
        } else if (cur in MoodAnimations.STATE_ANIMS) {
            if (next == "walk/0") arrayOf("walk/start") else null
        } else {
            super.findTransitionAnims(cur, next)
        }
    }

    /**
     * Chooses a variant: 0 whenever any hand is enabled, otherwise 0, 1 or 2 from
     * getNextSceneInRandomRnd.
     */
    override fun onHomeIn(z: Boolean) {
        direction = 1
        resetState()
        val rnd: Int = if (hasAnyHandEnabled()) 0 else getNextSceneInRandomRnd()
        var fisheyeAnim: Pair<String, String> = this.getHomeInAnimation(rnd)
        // The move-speed factor is 1 for variant 0, 3 for variant 1 and 286/30 ≈ 9.53 for variant
        // 2; update2 compares the home-in track time against getMoveSpeed to decide how long the
        // actor keeps moving.
        var moveSpeedMult = 1f
        if (rnd == 1) {
            moveSpeedMult = 3f
        } else if (rnd == 2) {
            moveSpeedMult = (286f / (30f))
        }
        setMoveSpeed(moveSpeedMult)
        val entry: SpineTrackEntry? = this.playAnimation(0, fisheyeAnim.first, false, z)
        val animEntry: SpineTrackEntry? = this.gameModel.house.playAnimation(fisheyeAnim.second, timeScale)
        // The two entries are linked only when both started; a null from either leaves them
        // unpaired.
        if (entry != null && animEntry != null) linkedEntries.add(Pair(entry, animEntry))
        if (rnd == 2) {
            pigActor.isVisible = true
            pigActor.direction = 2
            pigActor.worldX = actor.worldX
            pigActor.worldY = actor.worldY
            // Places the pig one unit beyond the door actor's z; checkNotNull throws if the house
            // has no door actor.
            pigActor.worldZ = checkNotNull(gameModel.house.getDoorActor()).worldZ + 1f
            pigSpine.isPlaying = true
            val n = random.nextInt(3, 6)
            // The delay is 12 × 10000 / 30 = 4000 ms, and n runs from 3 to 5, so one of pig3.ogg
            // to pig5.ogg is queued.
            addSound(12 * 10000L / 30, "pig" + n + ".ogg")
            val wrap = listOf("scene/open_door", "scene/open_door2")
            val entry2: SpineTrackEntry = pigSpine.setAnimation(0, wrap.random(Random), false, true)
            entry2.setTimeScale(timeScale)
            // The pig hides itself as soon as its door clip completes.
            entry2.runOnComplete {
                pigActor.isVisible = false
            }
            if (entry != null) linkedEntries.add(Pair(entry, entry2))
            // A zero-time update applies the first pose of the new clip right away.
            pigSpine.update(0f)
        }
        gameModel.house.playAnimation("idle", 1f, true)
    }

    override fun setState2(st: Int, stateArg: Int) {
        // atHome becomes true on 500 and false on 501; every other state leaves it as it was.
        if (st == 500 || st == 501) atHome = st == 500
        // States 500-502 and those from 1000 up are handled here alone; lower ones go to the parent.
        if (st < 1000 && st !in 500..502) {
            super.setState2(st, stateArg)
            return
        }
        stateValue = st
        this.stateArg = stateArg
        // Pairs from the previous state are dropped before the new state starts its own clips.
        linkedEntries.clear()
        when (stateValue) {
            // Home-out: faces direction 2 and starts at route node 2's x, y 0 and the door z minus
            // 3. Alpha returns to 1 because home-in ends with the character hidden.
            501 -> {
                direction = 2
                resetState()
                val p0 = route.getNode(2).pos
                actor.worldX = p0.coords[0]
                actor.worldY = 0f
                actor.worldZ = WinterLandscape.getDoorZ() - 3
                spine.alpha = 1f
                var fisheyeAnim: Pair<String, String> = this.getHomeOutAnimation()
                this.playAnimation(0, fisheyeAnim.first, false, false)
                this.gameModel.house.playAnimation(fisheyeAnim.second, timeScale)
                this.gameModel.house.playAnimation("idle", timeScale, true)
            }

            500 -> {
                // If the character faces the other way, it first flips with walk/0 and runs
                // onHomeIn only once the flip is done.
                if (direction != 1) {
                    direction = 1
                    setWalkMode()
                    flipTo(true, "walk/0") {
                        resetState()
                        onHomeIn()
                    }
                } else {
                    onHomeIn()
                }
            }

            502 -> {
                // stateArg 1 means direction 2, any other value direction 1; if the character
                // already faces that way it goes straight to state 3.
                val dir: Int = if (stateArg == 1) 2 else 1
                if (direction != dir) {
                    direction = dir
                    val fromWalkAnim: String = trackAnims[0]
                    val turnAnim: String? = this.getRotationAnim(fromWalkAnim, true)
                    // With a rotation clip, the turn plays first, then the current walk clip
                    // restarts with no mix, and state 3 follows on completion; the return skips
                    // the immediate state-3 call below.
                    if (turnAnim != null) {
                        val tr: SpineTrackEntry? = this.playAnimation(0, turnAnim, false)
                        tr?.runOnComplete {
                            resetState()
                            val walkEntry: SpineTrackEntry? = playAnimation(0, trackAnims[0], false, false, true)
                            walkEntry?.setMixDuration(0f)
                            walkEntry?.runOnComplete {
                                // Posting to the landscape's thread controller runs the state
                                // change later rather than inside the track's completion callback.
                                landscapeView.landscape.threadController.post { setState2(3, 0) }
                            }
                        }
                        return
                    }
                    resetState()
                }
                super.setState2(3, 0)
            }

            // The recorded track-0 clip name is cleared before the skeleton is swapped, then
            // onSkeletonChanged runs and control passes to state 3.
            1001 -> {
                trackAnims[0] = ""
                spine.setSkeleton("grandpa.skel")
                onSkeletonChanged()
                super.setState2(3, 0)
            }

            1002 -> {
                // The skin name comes from the controller's seasonVariant, and any name containing
                // "winter" counts as warm for updateSkin.
                val skinName: String = controller.seasonVariant
                spine.skeleton.setSkin(skinName)
                spine.skeleton.setToSetupPose()
                updateSkin(skinName.contains("winter"))
                super.setState2(3, 0)
            }

            1003 -> {
                // Picks one of three naked skins at random; these always use the non-warm colour
                // value.
                val skin: String = listOf("naked_flowers", "naked_gray", "naked_strip").random(Random)
                spine.skeleton.setSkin(skin)
                spine.skeleton.setToSetupPose()
                updateSkin(false)
                super.setState2(3, 0)
            }

            // Each skin change is followed by setToSetupPose so the skeleton takes the new skin's
            // setup pose at once.
            1004 -> {
                spine.skeleton.setSkin("sport")
                spine.skeleton.setToSetupPose()
                updateSkin(true)
                super.setState2(3, 0)
            }

            1005 -> {
                spine.skeleton.setSkin("sport2")
                spine.skeleton.setToSetupPose()
                updateSkin(true)
                super.setState2(3, 0)
            }

            1009 -> {
                spine.alpha = 1f
                // Sets the flag that hasStretched reports for the rest of the scene.
                stretched = true
                this.playAnimation(0, "stretch", false)
            }

            1010 -> {
                spine.alpha = 1f
                this.playAnimation(0, "umbrella/start_left", false)
            }

            1011 -> {
                spine.alpha = 1f
                // The umbrella item is removed before the closing clip starts.
                removeItem("umbrella")
                this.playAnimation(0, "umbrella/end_left", false)
            }
        }
    }

    protected override fun getSpeedScale(trackIndex: Int, name: String): Float {
        // walk/start always runs at 0.75 speed, whatever the parent would give.
        if (name == "walk/start") return 0.75f
        return super.getSpeedScale(trackIndex, name)
    }

    override fun onPrepare() {
        super.onPrepare()
        // Starts loading the pig asynchronously with an empty callback, so the scene does not wait
        // for it.
        pigActor.loadAsync { _, _ -> }
    }

    /**
     * Returns 0, 1 or 2, which onHomeIn uses as the home-in variant; subclasses may override it.
     */
    protected open fun getNextSceneInRandomRnd(): Int {
        return random.nextInt(3)
    }

    protected fun startUmbrella() {
        setSkin("umbrella", "animation", 1f)
    }

    override fun finish() {
        // After the parent's finish, the pig is hidden and any umbrella item is removed.
        super.finish()
        pigActor.isVisible = false
        removeItem("umbrella")
    }

    private var stretched = false

    /** Whether grandpa has stretched (state 1009) in this scene; the scenes queue it at most once. */
    fun hasStretched(): Boolean = stretched

    /**
     * The stage chosen here is read only by getHomeOutAnimation.
     */
    fun setStage(value: Int) {
        stage = value
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dti = dt / 1000f
        when (stateValue) {
            // With no track-0 entry, or once the home-in clip completes, the character is hidden,
            // the pig too, and control passes to state 3.
            500 -> {
                val tr: SpineTrackEntry? = trackEntries[0]
                if (tr == null) {
                    spine.alpha = 0f
                    pigActor.isVisible = false
                    setState2(3)
                } else {
                    val trackTime: Float
                    // Track time counts only for a SCENE_ANIMS clip or the default home-in clip;
                    // any other clip gets 0, so neither the position step nor the velocity damping
                    // changes anything.
                    if (tr.getAnimationName() in MoodAnimations.SCENE_ANIMS + getHomeInAnimation().first) {
                        trackTime = tr.getTrackTime()
                    } else {
                        trackTime = 0f
                    }
                    if (trackTime <= getMoveSpeed()) {
                        val p0 = route.getNode(2).pos
                        val worldX = actor.worldX
                        // Each frame closes a trackTime fraction (at most all) of the remaining gap, so the
                        // actor moves further per frame as the track runs; e.g. trackTime 0.25 and
                        // a gap of 40 moves it 10.
                        actor.worldX = worldX + (p0.coords[0] - worldX) * min(trackTime, 1f)
                        val worldZ = actor.worldZ
                        actor.worldZ = worldZ + (p0.coords[1] - worldZ) * min(trackTime, 1f)
                        val oldVelocity = this.velocity
                        // Velocity is scaled by 1 − trackTime, clamped to 0..1; trackTime 0.25
                        // keeps 75 % of it, and from 1 on it drops to zero.
                        val speedFactor: Float = min(max(1f - trackTime, 0f), 1f)
                        this.setVelocity(Vec3f(oldVelocity.values[0] * speedFactor, oldVelocity.values[1] * speedFactor, oldVelocity.values[2] * speedFactor))
                    } else {
                        // Once the track time passes the move window, the actor is pinned at the
                        // door z minus 3.
                        actor.worldZ = WinterLandscape.getDoorZ() - 3
                    }
                    if (tr.isComplete()) {
                        spine.alpha = 0f
                        pigActor.isVisible = false
                        setState2(3)
                    }
                }
            }

            501 -> {
                val tr: SpineTrackEntry? = trackEntries[0]
                if (tr == null) {
                    setState2(3)
                } else {
                    // After the turn threshold the actor moves to the door z minus 5.
                    if (tr.getTrackTime() > getTurnThreshold()) actor.worldZ = WinterLandscape.getDoorZ() - 5

                    val duration: Float = tr.getTrackDuration()
                    // The state ends 0.6 s before the track does; e.g. a 2.0 s track hands over to
                    // state 3 at 1.4 s.
                    if (tr.isComplete() || tr.getTrackTime() > duration - 0.6f) {
                        actor.worldZ = WinterLandscape.getDoorZ() - 5
                        setState2(3)
                    }
                }
            }

            1010 -> {
                // Waits on track 0 through simpleStateUpdateWaitTrack and supplies a callback that
                // attaches the umbrella item to a hand.
                simpleStateUpdateWaitTrack(0, dt) {
                    attachItemToHand(0, 0, "umbrella", null, 0f, 0.93f)
                }
            }

            1009, 1011 -> {
                simpleStateUpdateWaitTrack(0, dt) {}
            }
        }
    }

    protected override fun getRotationAnim(walkAnim: String, inHand: Boolean): String? {
        // For these clips a rotation clip is given only when inHand is true, and for walk/from_45
        // only when it is false; state 502 asks with true, so these clips turn through rotation/0.
        if (walkAnim == "walk/45" || walkAnim == "run/run" || walkAnim == "walk/0" || walkAnim in MoodAnimations.STATE_ANIMS || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "joy/joy_jump" || walkAnim == "stretch") {
            if (inHand) return "rotation/0"
            else return null
        } else if (walkAnim == "walk/from_45") {
            if (!inHand) return "rotation/from_45"
            else return null
        } else return super.getRotationAnim(walkAnim, inHand)
    }

    protected override fun getTransitionDelay(cur: String, next: String): Float {
        // Moving into umbrella/end_left has no transition delay.
        if (next == "umbrella/end_left") return 0f
        return super.getTransitionDelay(cur, next)
    }

    /**
     * Names the states this class adds; every other number goes to the parent.
     */
    override fun getStateName(st: Int): String {
        return when (st) {
            500 -> "HOME_IN"
            501 -> "HOME_OUT"
            502 -> "TURN"
            1001 -> "SKEL_MAN"
            1002 -> "SKIN_DEFAULT"
            1003 -> "SKIN_NAKED"
            1004 -> "SKIN_SPORT"
            1009 -> "STRETCH"
            1010 -> "UMBRELLA_OPEN"
            1011 -> "UMBRELLA_CLOSE"
            else -> super.getStateName(st)
        }
    }

    override fun getHomeInAnimation(arg: Int): Pair<String, String> {
        var fisheyeAnim: String
        var slot: Pair<String, String>? = null
        // The special clips are considered only when no hand is enabled: variant 1 pairs
        // SCENE_ANIMS[0] with open_home_in_scene, and variant 2 pairs SCENE_ANIMS[5] with
        // open_scene_pig2, each only if the skeleton has that clip.
        if (!hasAnyHandEnabled()) {
            if (arg == 1) {
                fisheyeAnim = MoodAnimations.SCENE_ANIMS[0]
                if (spine.state.hasAnimation(fisheyeAnim)) slot = Pair(fisheyeAnim, "open_home_in_scene")
            } else if (arg == 2) {
                fisheyeAnim = MoodAnimations.SCENE_ANIMS[5]
                if (spine.state.hasAnimation(fisheyeAnim)) slot = Pair(fisheyeAnim, "open_scene_pig2")
            }
        }
        // Otherwise, or when the chosen clip is missing, SCENE_ANIMS[1] is used, or SCENE_ANIMS[2]
        // if that is also missing, always with open_home_in. onHomeIn still shows the pig for
        // variant 2 even when this fallback applies.
        if (slot == null) {
            fisheyeAnim = MoodAnimations.SCENE_ANIMS[1]
            if (!spine.state.hasAnimation(fisheyeAnim)) fisheyeAnim = MoodAnimations.SCENE_ANIMS[2]
            slot = Pair(fisheyeAnim, "open_home_in")
        }
        return slot
    }

    companion object
}
