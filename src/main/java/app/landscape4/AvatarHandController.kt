/*
 * Drives a Spine character that walks a route, enters and leaves a house, carries items in its
 * hands and moves its head. Body clips play on track 0, and playAnimation derives clips for hand
 * tracks 1 and 2 from the body clip name and the carry mode. Head clips play on tracks 3 and 4.
 * attachItemToHand sets handEnabled and handMode, which handAnimation, onFacingChanged and
 * getTransitionDelay read afterwards. setState2 handles states 500 to 502 itself and passes lower
 * states to CharacterWalker. update2 moves the actor each frame in states 500 and 501 and, in
 * TARGET head mode, steers the head toward headTarget.
 */
package app.landscape4

import app.mood.MoodAnimations as Mood
import gl.particles.Vector2
import gl.particles.ActorTransform
import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Log2
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.random.RandomUtils
import app.spine.SpineActor

/**
 * The constructor flags are a bit set read through hasFlag. In run, bit 1 decides whether the
 * character starts visible where it stands or hidden at route node 2.
 */
abstract class AvatarHandController(
    id: String,
    actor: SpineActor,
    private val flags: UInt
) : CharacterWalker(id, actor) {

    /**
     * Controls the head. RANDOM chains random left and right glances on track 3. RANDOM_FORWARD
     * chains turn sequences from Mood.headAnimations. TARGET blends track 4 toward headTarget
     * every frame. NONE starts no head clip.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }

    companion object

    /**
     * Slot and bone for attachItemToHand mode 3, set by setSlotBone. If they are still null, mode
     * 3 fails in checkNotNull. removeItem also clears this slot.
     */
    private var slotName: String? = null
    private var boneName: String? = null
    /**
     * Starts at 0 and then holds the mode of the last attachItemToHand call. Mode 0 with both
     * hands busy becomes 2. handAnimation chooses carry, shared or lowered poses from this value,
     * and modes 2 and 3 stop onFacingChanged from mirroring.
     */
    private var handMode = HeadVariation.NONE.ordinal
    /**
     * Index 0 is the hand on object_l and index 1 is the hand on object_r. A hand gets a clip on
     * track index plus 1 only while its entry is true.
     */
    private val handEnabled: Array<Boolean> = arrayOf(false, false)
    private var headVariation: HeadVariation = HeadVariation.RANDOM
    private var headTarget: Actor? = null
    /**
     * Lowered by updateHeadLook's dt. When it reaches zero or less, the head switches back to
     * RANDOM.
     */
    private var countdown: Int = 0
    /**
     * In state 500, this is the body track time up to which update2 keeps pulling the actor toward
     * the home node.
     */
    private var moveSpeed: Float = 1.0f

    /**
     * Actors that separateNeighbors pushes away along x. This class exposes the list only through
     * getNeighbors.
     */
    private val neighbors: ArrayList<SpineActor> = ArrayList<SpineActor>()

    /** Clips of the door (or a partner) that play alongside the body clip of the current state. */
    protected val linkedEntries = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /**
     * Default delay for head clips, a random value from RandomUtils between 1 and 2.
     * playHeadAnimation and playTurnSequence pass it to addEmptyAnimation or as the last
     * playAnimation argument. Subclasses can vary it per clip.
     */
    protected open fun headDelay(headAnim: String): Float {
        return RandomUtils.nextFloat(1.0f, 2.0f)
    }

    /**
     * In state 501, the track time after which the actor moves behind the door depth.
     */
    private var turnThreshold: Float = 1.0f
    /**
     * In state 501, how long before the clip's duration the state finishes early.
     */
    private var endMargin: Float = 0.1f
    /**
     * Mix time that getTransitionDelay returns for head clips.
     */
    private var defaultBlend = 0.3f
    /**
     * True only while onFacingChanged restarts hand tracks, so that every transition in between
     * mixes in zero time.
     */
    private var swappingSlots: Boolean = false

    /**
     * Sets the approach distance and walk mode before any state or clip runs.
     */
    init {
        approachOffset = 13.0f
        setWalkMode()
    }

    /**
     * Head clips run only over body clips that are neither rotations nor transitions. For other
     * body clips, playAnimation and update2 fade tracks 3 and 4 out.
     */
    protected open fun canHeadTrack(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !isTransitionAnim(baseAnim)
    }

    /**
     * True if any bit of flag is set in flags. For example, flags 5u with flag 4u gives 4u, so
     * true; with flag 2u it gives 0u, so false.
     */
    protected fun hasFlag(flag: UInt): Boolean {
        return (flag and flags) != 0u
    }

    /**
     * Shows the item [itemName] of the character's own skeleton in the left hand. The clip and
     * speed name the item's hold animation, which the hand track picks up by itself.
     */
    fun setSkin(itemName: String, animName: String, speed: Float) {
        // Uses hand 0 in mode 0, so the item goes to object_l with the 90 degree base rotation.
        // Afterwards handMode is 0, or 2 if the right hand already held something.
        attachItemToHand(0, 0, itemName, null, 0f, 0f)
    }

    /** Turns the head toward its target; [dtSeconds] is the time step in seconds. */
    fun updateHead(dtSeconds: Float) = updateHeadLook((dtSeconds * 1000f).toInt())

    /** The scene's start mode: whether bit [flag] of the constructor flags is set. */
    fun isStartMode(flag: Int): Boolean = hasFlag(flag.toUInt())
    /**
     * Same bit test as isStartMode. The Int is reinterpreted as unsigned, so -1 tests all 32 bits.
     */
    fun isFlagSet(flag: Int): Boolean = hasFlag(flag.toUInt())
    fun checkStartFlag(flag: Int): Boolean = hasFlag(flag.toUInt())
    /** Start mode [flag] places the character straight at its spot instead of walking out. */
    fun isPlacedDirectly(flag: Int): Boolean = hasFlag(flag.toUInt())

    protected fun hasAnyHandEnabled(): Boolean {
        return handEnabled[0] || handEnabled[1]
    }

    /**
     * Clears all three standard hand slots plus the custom slot, whichever one held itemName. It
     * then drops that attachment entry and marks both hands free. handMode keeps its last value.
     */
    fun removeItem(itemName: String) {
        val sn = slotName

        if (sn != null) {
            spine.removeSkeletonFromSlot(sn)
        }

        spine.removeSkeletonFromSlot("object_l")
        spine.removeSkeletonFromSlot("object_r")
        spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handEnabled[0] = false
        handEnabled[1] = false
    }

    /**
     * Pushes apart actors at nearly the same depth that are less than 40 units apart in x. Each
     * side moves by half of the overlap times 1 minus e to the power of minus dt/2. For example,
     * dt 2 and diff 10 give overlap 30 and a factor of about 0.632, so each actor moves about 9.48
     * and the gap grows to about 29. With diff 0, signum is 0 and nothing moves.
     */
    protected fun separateNeighbors(dt: Float) {
        for (neighbor in neighbors) {
            if (!(Math.abs(actor.worldZ - neighbor.worldZ) > 1.0f)) {
                val diff = neighbor.worldX - actor.worldX
                val overlap = 40.0f - Math.abs(diff)
                if (overlap > 1.0E-6f) {
                    // push both actors apart along x, each by half of the eased overlap
                    val shift = overlap * (1.0f - Math.exp((-dt * 0.5f).toDouble()).toFloat()) * (Math.signum(diff) * 0.5f)
                    actor.worldX = actor.worldX - shift
                    neighbor.worldX = neighbor.worldX + shift
                }
            }
        }
    }

    /**
     * States below 500 belong to CharacterWalker. For 500 and above, this method stores the state
     * and argument, drops queued commands, and starts the state named in getStateName.
     */
    override fun setState2(newState: Int, newStateArg: Int) {
        if (newState < 500) {
            super.setState2(newState, newStateArg)
        } else {
            stateValue = newState
            stateArg = newStateArg
            commands.clear()
            when (state2) {
                500 -> {
                    // HOME_IN needs direction 1. If the character faces the other way, it first
                    // flips with a walk/0 clip, and onHomeIn runs only when the flip completes.
                    if (direction != 1) {
                        setDirectionValue(1)
                        setWalkMode()
                        this.flipTo(true, "walk/0") {
                            resetState()
                            onHomeIn()
                        }
                    } else {
                        onHomeIn()
                    }
                }

                501 -> {
                    // HOME_OUT places the character at route node 2, three units in front of the
                    // door, fully visible. It then starts the character's exit clip and the
                    // house's matching clip from getHomeOutAnimation. update2 later pushes the
                    // actor behind the door.
                    setDirectionValue(2)
                    resetState()
                    val endPos = route.getNode(2).pos
                    actor.worldX = endPos.coords[0]
                    actor.worldY = 0.0f
                    actor.worldZ = WinterLandscape.getDoorZ() - 3.0f
                    spine.alpha = 1.0f
                    val anim = getHomeOutAnimation()
                    playAnimation(0, anim.first, false, false)
                    gameModel.house.playAnimation(anim.second, timeScale)
                    gameModel.house.playAnimation("idle", timeScale, true)
                }

                502 -> {
                    spine.alpha = 1.0f
                    // TURN faces direction 2 for argument 1 and direction 1 otherwise. After a
                    // needed flip, OwnerRefreshAction is posted to the landscape thread. When no
                    // flip is needed, the base state 3 starts at once.
                    val targetDirection = if (newStateArg == 1) 2 else 1
                    if (direction != targetDirection) {
                        setDirectionValue(targetDirection)
                        setWalkMode()
                        this.flipTo(true, "walk/0") {
                            resetState()
                            landscapeView.landscape.threadController.post(OwnerRefreshAction(this))
                        }
                    } else {
                        super.setState2(3, 0)
                    }
                }
            }
        }
    }

    fun applyHeadColor() {
        // Starts from multipliers 1 and offsets 0, which findColorTransform fills in for the
        // actor's distance before the transform is applied to the skeleton.
        val transform = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        landscapeView.context.findColorTransform(transform, this.actor.getDistanceMeters())
        spine.setColorTransform(transform)
        spine.applyColorTransform()
    }

    /**
     * A countdown of Int.MAX_VALUE keeps TARGET mode until it is replaced. Because target defaults
     * to null, the fallback call from updateHeadLook also clears headTarget.
     */
    fun setHeadVariation(type: HeadVariation, target: Actor? = null, countdown: Int = Int.MAX_VALUE) {
        headVariation = type
        headTarget = target
        this.countdown = countdown
    }

    protected fun getNeighbors(): ArrayList<SpineActor> {
        return this.neighbors
    }

    protected fun getFlags(): UInt {
        return this.flags
    }

    protected fun getHeadTarget(): Actor? {
        return this.headTarget
    }

    protected fun getMoveSpeed(): Float {
        return this.moveSpeed
    }

    protected fun getTurnThreshold(): Float {
        return this.turnThreshold
    }

    protected fun setMoveSpeed(value: Float) {
        moveSpeed = value
    }

    protected fun setEndMargin(value: Float) {
        endMargin = value
    }

    protected fun setTurnThreshold(value: Float) {
        turnThreshold = value
    }

    /**
     * While locked is true, onFacingChanged leaves attachments and hand tracks unmirrored.
     */
    protected fun setLocked(value: Boolean) {
        locked = value
    }

    protected fun setSlotBone(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }

    /**
     * Names the three states this class adds, for logging and debugging.
     */
    override fun getStateName(state2: Int): String {
        return when (state2) {
            500 -> "HOME_IN"
            501 -> "HOME_OUT"
            502 -> "TURN"
            else -> super.getStateName(state2)
        }
    }

    /**
     * Mirrors the hands when the facing changes. Items move between object_l and object_r and are
     * reattached, and hand clips and busy flags swap sides. Modes 2 and 3 use one slot shared by
     * both sides, so they return at once.
     */
    override fun onFacingChanged() {
        if (handMode == 2 || handMode == 3) return
        else if (!this.locked) {
            if (DebugFlags.isDebug && isLogEnabled) {
                Log2.debug("===" + actor.name + ".onChangeDirection()")
            }

            // mirror items held in the left/right hand slots
            for (entry in attachments.entries) {
                val attachment = entry.value
                // Read before the renaming below, so that removeSkeletonFromSlot clears the slot
                // the item occupied before the swap.
                val slotTemp = attachment.getSlotName()

                if (attachment.getSlotName() == "object_l" && attachment.getBoneName() == "object_l") {
                    attachment.setSlotName("object_r")
                    attachment.setBoneName("object_r")
                } else {
                    if (attachment.getSlotName() != "object_r" || attachment.getBoneName() != "object_r") {
                        continue
                    }

                    attachment.setSlotName("object_l")
                    attachment.setBoneName("object_l")
                }

                if (DebugFlags.isDebug && isLogEnabled) {
                    Log2.debug("===" + actor.name + ".attachItemToHand(slot=" + attachment.getSlotName() + " bone=" + attachment.getBoneName() + " angle=" + attachment.getAngle() + ")")
                }

                // Attachments without a skeleton keep their new slot names but are not reattached.
                val spineObject = attachment.getSpineObject() ?: continue
                spine.removeSkeletonFromSlot(slotTemp)
                spine.attachSkeletonToSlot(
                    attachment.getSlotName(),
                    attachment.getBoneName(),
                    attachment.getX(),
                    attachment.getY(),
                    attachment.getAngle(),
                    attachment.getStartX(),
                    attachment.getStartY(),
                    attachment.getOffsetX(),
                    attachment.getOffsetY(),
                    attachment.getOriginAngle(),
                    attachment.isRotatable(),
                    spineObject
                )
            }

            // hand track animations with left and right swapped
            val handAnims = arrayOf(trackAnims[2], trackAnims[1])

            // The placeholder keeps the first replacement from being undone by the second. For
            // example, hand_carry_left_to_right becomes hand_carry_right_to_left, and a track 2
            // clip ending in _right becomes a _left clip for track 1.
            for (i in 0..1) {
                handAnims[i] = handAnims[i]
                    .replace("left", "#@temp@#")
                    .replace("right", "left")
                    .replace("#@temp@#", "right")
            }

            // Makes getTransitionDelay return 0 while the tracks are stopped and restarted, so the
            // swap shows no blend.
            swappingSlots = true

            for (i in 0..1) {
                if (handEnabled[i]) {
                    stopAnimation(i + 1, 0.0f)
                }
            }

            // Swaps the busy flags so each flag still matches the slot its item now sits in.
            val hand = handEnabled[1]
            handEnabled[1] = handEnabled[0]
            handEnabled[0] = hand

            for (i in 0..1) {
                if (handEnabled[i]) {
                    // One-way side turns play once and hold their last pose. Any other hand clip
                    // loops.
                    val side = isSideTurn(handAnims[i])
                    playAnimation(i + 1, handAnims[i], !side, false, side)
                }
            }

            swappingSlots = false
        }
    }

    /**
     * Reapplies the distance color after the base finish and drops the head target, so
     * updateHeadLook stops steering.
     */
    override fun finish() {
        super.finish()
        this.applyHeadColor()
        headTarget = null
    }

    /**
     * Tracks other than 0 are passed straight through. A body clip on track 0 also adds a footstep
     * listener, starts or stops the two hand tracks, and restarts or stops the head tracks.
     */
    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        listenForEvents: Boolean,
        hold: Boolean,
        timeScale: Float
    ): SpineTrackEntry? {
        // Read before the super call, so the comparison of hand prefixes below uses the clip that
        // was on track 0 before this call.
        val prevAnim = trackAnims[trackIndex]
        val entry = super.playAnimation(trackIndex, name, loop, listenForEvents, hold, timeScale)
        if (trackIndex == 0) {
            // For clips under animPrefixValue, event type 5 named step plays one of footsteps1 to
            // footsteps7, because nextInt(7)+1 ranges from 1 to 7.
            if (entry != null && name.startsWith(animPrefixValue + "/")) {
                entry.setListener { _: SpineAnimationState, eventType: Int, _: SpineTrackEntry, eventName: String ->
                    if (eventType == 5 && eventName == "step") {
                        val index = random.nextInt(7) + 1
                        val sound = loadSound("footsteps$index.ogg")
                        positionSound(sound)
                    }
                }
            }

            // An empty string means the hand is free or no hand clip matches this body clip.
            val handAnims = Array(2) { this.handAnimation(name, it) }
            for (i in 0..1) {
                val handAnim = handAnims[i]

                if (entry != null && handAnim != "") {
                    // With listenForEvents, the hand clips start from the body entry's event type
                    // 0 rather than immediately. Both hands are restarted inside that listener.
                    if (listenForEvents) {
                        // start the hand animations together with the body animation
                        entry.setListener { _: SpineAnimationState, eventType: Int, _: SpineTrackEntry, _: String ->
                            if (eventType == 0) {
                                for (j in 0..1) {
                                    if (handAnims[j] != "") {
                                        super.playAnimation(
                                            j + 1,
                                            handAnims[j],
                                            loop,
                                            false,
                                            hold,
                                            timeScale
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        super.playAnimation(
                            i + 1,
                            handAnim,
                            loop,
                            false,
                            hold,
                            timeScale
                        )
                    }
                } else {
                    // A free hand, or one without a matching clip, fades its track out over 0.2.
                    this.stopAnimation(i + 1, 0.2f)
                }
            }
            // If track 3 already plays and the hand prefixes of the old and new body clips match,
            // or either prefix is unknown, the running head clip is kept. Otherwise the head
            // restarts according to headVariation. For example, walk/0 to walk/45 compares
            // tracks/hand/0/ with tracks/hand/45/, so the head restarts.
            if (entry != null && this.canHeadTrack(name)) {
                val mainTrackHandPrefix = handTrackPrefix(prevAnim)
                val newTrackHandPrefix = handTrackPrefix(name)
                val mappingEqual = newTrackHandPrefix == mainTrackHandPrefix
                if (trackAnims[3]
                        .isNotEmpty() && (mainTrackHandPrefix == null || newTrackHandPrefix == null || mappingEqual)
                ) {
                    return entry
                } else {
                    if (this.headVariation == HeadVariation.RANDOM) {
                        playHeadAnimation(true)
                    } else if (this.headVariation == HeadVariation.RANDOM_FORWARD) {
                        playTurnSequence()
                    }

                    return entry
                }
            } else {
                // Body clips that cannot head-track fade both head tracks out.
                stopAnimation(3, 0.08f)
                stopAnimation(4, 0.08f)
            }
        }
        return entry
    }

    private fun isSideTurn(anim: String): Boolean {
        return anim.contains("left_to_right") || anim.contains("right_to_left")
    }

    /**
     * Builds the hand clip path from the body clip and handMode. For example, mode 0, hand 1 and
     * walk/90 give tracks/hand/90/hand_carry_right. Mode 2 with rotation/0 gives
     * tracks/hand/rotation/hand_carry on hand 0 and an empty string on hand 1. Modes other than 0
     * and 2 use the lowered poses.
     */
    private fun handAnimation(anim: String, i: Int): String {
        if (!handEnabled[i]) {
            return ""
        }

        // Hand pose for the current carry mode
        val handPose = when (handMode) {
            0 -> if (i == 0) "hand_carry_left" else "hand_carry_right"
            2 -> if (i == 0) "hand_carry" else ""
            else -> if (i == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // Hand pose used by the rotation animations
        val handTurn = when (handMode) {
            0 -> if (i == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            2 -> if (i == 0) "hand_carry" else ""
            else -> if (i == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // No animation needed
        if (handPose.isEmpty() && handTurn.isEmpty()) {
            return ""
        }

        // Map body animation to hand animation prefix
        return when {
            anim == "bench/bench_sit" -> "tracks/hand/0/$handPose"
            anim == "home_in/default" -> "tracks/hand/home_in/$handPose"
            anim == "home_out/default" -> "tracks/hand/home_out/$handPose"
            anim == Mood.SCENE_ANIMS[0] -> "tracks/hand/home_in_scene/$handPose"
            anim == Mood.SCENE_ANIMS[1] || anim == Mood.SCENE_ANIMS[2] -> "tracks/hand/home_in_direct/$handPose"
            anim == Mood.idleAnimations[0] || anim == Mood.idleAnimations[1] || anim == Mood.idleAnimations[2] -> "tracks/hand/0/$handPose"
            anim == "rotation/0" -> "tracks/hand/rotation/$handTurn"
            anim == "rotation/45" -> "tracks/hand/rotation_45/$handTurn"
            anim == "rotation/from_45" -> "tracks/hand/rotation_from_45/$handTurn"
            else -> {
                // Any other body clip uses handTrackPrefix. A clip with no prefix gets an empty
                // string, and playAnimation then stops that hand's track.
                handTrackPrefix(anim)?.let { prefix ->
                    prefix + handPose
                } ?: ""
            }
        }
    }

    /**
     * Folder of hand clips for a body clip. A walk clip maps to its own suffix, so walk/0_to_45
     * becomes tracks/hand/0_to_45/. playAnimation also uses this to decide whether the head must
     * restart.
     */
    private fun handTrackPrefix(anim: String): String? {
        return when {
            anim == Mood.SCENE_ANIMS[0] -> "tracks/hand/home_in_scene/"
            anim == Mood.SCENE_ANIMS[1] -> "tracks/hand/home_in_direct/"
            anim == "rotation/0" -> "tracks/hand/rotation/"
            anim == "rotation/45" -> "tracks/hand/rotation_45/"
            anim == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
            anim.startsWith("walk/") -> "tracks/hand/${anim.substringAfter("walk/")}/"
            else -> null
        }
    }

    /**
     * Groups body clips by head angle folder. Callers treat null as tracks/head2/0/.
     */
    private fun headTrackPrefix(anim: String): String? {
        return when {
            anim == Mood.SCENE_ANIMS[0] || anim == Mood.SCENE_ANIMS[1] || anim == "walk/0" -> "tracks/head2/0/"
            anim == "walk/0_to_45" || anim == "walk/90_to_90" || anim == "walk/45" -> "tracks/head2/45/"
            anim == "walk/45_to_90" || anim == "walk/90" -> "tracks/head2/90/"
            anim == "walk/from_45" -> "tracks/head2/from_45/"
            anim == "walk/from_90" -> "tracks/head2/from_90/"
            else -> null
        }
    }

    /**
     * With flag bit 1, the character shows at once where it stands. Without it, the character is
     * hidden (alpha 0) at route node 2, with z two units beyond that node's second coordinate.
     * State 501 later sets alpha back to 1.
     */
    override fun run() {
        if (this.hasFlag(1u)) {
            spine.alpha = 1.0f
        } else {
            val point = this.route.getNodeOrNull(2)
            if (point != null) {
                actor.worldX = point.pos.coords[0]
                actor.worldZ = point.pos.coords[1] + 2.0f
            }

            spine.alpha = 0.0f
        }

        super.run()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        when (state2) {
            500 -> {
                // While the walk-in clip's track time t is at most moveSpeed, x and z move by
                // fraction t of the remaining distance to node 2, and velocity is scaled by 1
                // minus t, clamped to 0 to 1. For example, t 0.25 moves x from 100 toward 140 to
                // 110 and keeps 75% of the velocity. Other clips give t 0, so nothing moves.
                val track = trackEntries[0]
                if (track == null) {
                    stopTrack(3)
                } else {
                    val anim = track.getAnimationName()
                    val t: Float = if ((Mood.SCENE_ANIMS + this.getHomeInAnimation().first).contains(anim)
                    ) track.getTrackTime() else 0.0f
                    if (t <= this.moveSpeed) {
                        // move towards the home point and shrink the velocity while entering
                        val endPos = this.route.getNode(2).pos
                        val x = actor.worldX
                        actor.worldX = x + (endPos.coords[0] - x) * t
                        val z = actor.worldZ
                        actor.worldZ = z + (endPos.coords[1] - z) * t
                        val v = velocity
                        val k = Math.min(Math.max(1.0f - t, 0.0f), 1.0f)
                        setVelocity(ActorTransform(v.values[0] * k, v.values[1] * k, v.values[2] * k))
                    } else {
                        // After the pull phase, the actor is held three units in front of the door
                        // depth.
                        actor.worldZ = WinterLandscape.getDoorZ() - 3.0f
                    }
                    if (track.isComplete()) {
                        stopTrack(3)
                    }
                }
            }

            501 -> {
                val track = trackEntries[0]
                if (track == null) {
                    stopTrack(3)
                } else {
                    // After turnThreshold of track time, the actor moves behind the door depth.
                    // The state's end comes endMargin before the clip's duration: with duration
                    // 2.0 and margin 0.1, it comes after 1.9.
                    if (track.getTrackTime() > this.turnThreshold) {
                        actor.worldZ = WinterLandscape.getDoorZ() - 5.0f
                    }
                    val endTime = track.getTrackDuration()
                    if (track.isComplete() || track.getTrackTime() > endTime - this.endMargin) {
                        actor.worldZ = WinterLandscape.getDoorZ() - 5.0f
                        stopTrack(3)
                    }
                }
            }
        }

        // Only TARGET needs per-frame work. The RANDOM modes run from completion callbacks set in
        // playHeadAnimation and playTurnSequence.
        val animName = this.trackAnims[0]
        if (this.canHeadTrack(animName)) {
            when (this.headVariation) {
                HeadVariation.TARGET -> {
                    this.updateHeadLook(dt.toInt())
                }

                HeadVariation.RANDOM_FORWARD -> {}
                HeadVariation.RANDOM -> {}
                HeadVariation.NONE -> {}
            }
        } else {
            stopAnimation(3, 0.08f)
            stopAnimation(4, 0.08f)
        }
    }

    /**
     * Returns the mix time between two clips on a track, and the first matching rule wins. For
     * example, a clip ending in /hand_carry_right followed by one ending in /hand_carry_left
     * returns 0 before the general carry rule of 0.3 is reached.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (swappingSlots) return 0.0f

        if (cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) {
            // An empty name means starting from or ending in no clip. Carry clips then start or
            // stop without blending.
            if (cur.isNotEmpty() && next.isNotEmpty()) {
                // both animations set, the rules below apply
            } else if ((cur + next).contains("hand_carry")) return 0.0f
        }
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_") ||
            next.startsWith("rotation_walk/") && next.contains("_to_")
        ) {
            return 0.1f
        } else if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        } else if (next.startsWith("home_in/")) {
            return 0.3f
        } else if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left")) {
            return 0.0f
        } else if (cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")) {
            return 0.0f
        } else if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            return 0.3f
        } else if (next.contains("home_out/") || next == "home_out") {
            return 0.0f
        } else if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
            return defaultBlend
        } else if (Mood.headAnimations.contains(next)) {
            // headAnimations[3] follows headAnimations[2] directly in playTurnSequence, so it cuts
            // in with no mix.
            return if (next == Mood.headAnimations[3]) 0.0f else defaultBlend
        } else {
            return super.getTransitionDelay(cur, next)
        }
    }

    /**
     * The first item is the character's exit clip on track 0, and the second is the clip the house
     * plays with it.
     */
    abstract fun getHomeOutAnimation(): Pair<String, String>

    /**
     * Called once the character faces direction 1 in state 500.
     */
    abstract fun onHomeIn(instant: Boolean = false)

    /**
     * Chooses slot and bone by mode: mode 2 uses center_obj for hand 0, mode 3 uses the slot set
     * by setSlotBone, and any other mode uses object_l or object_r. Modes other than 2 and 3 add
     * 90 degrees to angle. The offset is rotated by that angle in place, which changes the
     * caller's Vector2. For example, rotate 90 turns offset (10, 0) into about (0, 10).
     */
    fun attachItemToHand(
        hand: Int,
        mode: Int,
        itemName: String,
        itemActor: Actor?,
        x: Float,
        y: Float,
        offset: Vector2 = Vector2(0.0f),
        startOffset: Vector2 = Vector2(0.0f),
        originAngle: Float = 0.0f,
        angle: Float = 0.0f
    ) {
        // Mode 2 with hand 1 yields an empty slot and bone. Mode 3 before setSlotBone fails here.
        val slot = checkNotNull(
            when (mode) {
                2 -> if (hand == 0) "center_obj" else ""
                3 -> slotName
                else -> if (hand == 0) "object_l" else "object_r"
            }
        )
        val bone = checkNotNull(
            when (mode) {
                2 -> if (hand == 0) "center_obj" else ""
                3 -> boneName
                else -> if (hand != 0) "object_r" else "object_l"
            }
        )

        val rotate = angle + (if (mode != 2 && mode != 3) 90 else 0).toFloat()
        val s = Math.sin((rotate * 0.017453292f).toDouble()).toFloat()
        val c = Math.cos((rotate * 0.017453292f).toDouble()).toFloat()
        val ox = offset.coords[0]
        val oy = offset.coords[1]
        offset.coords[0] = ox * c - oy * s
        offset.coords[1] = ox * s + oy * c
        if (DebugFlags.isDebug && isLogEnabled) {
            Log2.debug("===" + actor.name + ".attachItemToHand(slot=" + slot + " bone=" + bone + " item=" + itemName + " angle=" + rotate + ")")
        }

        if (itemActor != null) {
            // A non-null item actor must be a SpineActor, or check throws.
            check(itemActor is SpineActor)

            this.attachActorToSlot(
                slot,
                bone,
                x,
                y,
                rotate,
                startOffset.coords[0],
                startOffset.coords[1],
                offset.coords[0],
                offset.coords[1],
                originAngle,
                true,
                itemActor
            )
        } else {
            this.attachItemToSlot(
                slot,
                bone,
                x,
                y,
                rotate,
                startOffset.coords[0],
                startOffset.coords[1],
                offset.coords[0],
                offset.coords[1],
                originAngle,
                true,
                itemName
            )
        }

        // Marking both hands in mode 0 switches to the shared mode 2. Attaching hand 0 and then
        // hand 1 in mode 0 gives handMode 0 and then 2.
        handEnabled[hand] = true
        if (mode == 0 && handEnabled[0] && handEnabled[1]) {
            handMode = 2
        } else {
            handMode = mode
        }
    }

    /**
     * The first item is the walk-in clip whose track time drives the movement in update2 state
     * 500.
     */
    abstract fun getHomeInAnimation(index: Int = 0): Pair<String, String>

    /**
     * When the countdown runs out, the head falls back to RANDOM. That clears the target, so the
     * method then returns at the target check. Otherwise it points the head at the target: the
     * direction from a point 50 above the character is mirrored by facing. influence is
     * (targetAngle minus body angle) divided by 45, clamped to ±1. For example, body angle 30 and
     * target 75 give 1, so head_left at full alpha. A target of 12 gives -0.4, so head_right at
     * alpha 0.4.
     */
    private fun updateHeadLook(dt: Int) {
        countdown -= dt
        if (countdown <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }

        val target = this.headTarget ?: return

        var prefix = headTrackPrefix(this.trackAnims[0])
        if (prefix == null) {
            prefix = "tracks/head2/0/"
        }

        var angle = this.getAnimAngle(this.trackAnims[0])
        if (Math.abs(angle) < 1.0E-6f) {
            // A body clip angle of 0 is measured from 30 degrees instead.
            angle = 30
        }

        val charPos = this.toImageSpace(this.position.plus(Vector2(0.0f, 50.0f)))
        val targetPos =
            this.toImageSpace(Vector2(target.worldX, target.worldZ)).sub(charPos).normalized()
        targetPos.coords[0] = targetPos.coords[0] * DirectionUtils.toSign(direction)
        val targetAngle = Math.atan2(
            targetPos.coords[1].toDouble(),
            targetPos.coords[0].toDouble()
        ).toFloat() * 57.29578f
        val influence = Math.min(Math.max((targetAngle - angle) / 45.0f, -1.0f), 1.0f)
        val index = if (influence > 0.0f) 0 else 1

        val track = prefix + arrayOf("head_left", "head_right")[index]
        // The clip is restarted only when left and right swap; between frames, only the track
        // alpha changes.
        if (this.trackAnims[4] != track) {
            super.playAnimation(4, track, false, false, false, 0.0f)
        }

        val headTrack = this.trackEntries[4]
        headTrack?.setAlpha(Math.abs(influence))
    }

    /**
     * Plays a random head_left or head_right from the folder of the current body clip. Before it,
     * an empty clip is queued with a 0.08 mix and a headDelay wait. On completion the method calls
     * itself, so glances repeat until the character is disabled or the clip is missing. Track 4 is
     * always faded out, because TARGET steering does not run alongside.
     */
    private fun playHeadAnimation(initial: Boolean) {
        if (!enabled) {
            return
        }

        var prefix = headTrackPrefix(this.trackAnims[0])
        if (prefix == null) {
            prefix = "tracks/head2/0/"
        }

        val track = prefix + listOf("head_left", "head_right").random()
        if (spine.state.hasAnimation(track)) {
            // The delay key is the last path segment of the clip currently on head track 3.
            val bodyAnim = this.trackAnims[3].substringAfterLast('/')
            spine.state.addEmptyAnimation(3, 0.08f, headDelay(bodyAnim))
            val entry = super.playAnimation(3, track, false, !initial, false, this.headDelay("head")) ?: return
            entry.runOnComplete {
                playHeadAnimation(false)
            }
        } else {
            if (prefix != "tracks/head2/0/" && !spine.state.hasAnimation(track)) {
                // Missing clips in the default folder are not logged.
                Log2.warning("=== " + actor.name + ": Head animation not found: " + track)
            }

            super.stopAnimation(3, 0.08f)
        }

        super.stopAnimation(4, 0.08f)
    }

    /**
     * Picks headAnimations[0], [2] or [3], each with a one in three chance. It first brings track
     * 3 from its current pose back to headAnimations[1], passing through [2] when coming from [3].
     * It then plays the target, reaching [3] only through [2], and calls itself again when the
     * final clip completes. For example, going from [3] to [3] plays [3], [2], [1], [2], [3].
     */
    private fun playTurnSequence() {
        if (!enabled) {
            return
        }

        val body = Mood.headAnimations[1]
        val anim: String = when (random.nextInt(3)) {
            0 -> Mood.headAnimations[0]
            1 -> Mood.headAnimations[2]
            else -> Mood.headAnimations[3]
        }

        val bodyAnim = this.trackAnims[3]
        // return from the current head pose to the forward pose first
        if (bodyAnim == Mood.headAnimations[0]) {
            super.playAnimation(3, body, false, true, false, headDelay(bodyAnim))
        } else if (bodyAnim == Mood.headAnimations[2]) {
            super.playAnimation(3, bodyAnim, false, true, true, headDelay(bodyAnim))
            super.playAnimation(3, body, false, true, false, 0.0f)
        } else if (bodyAnim == Mood.headAnimations[3]) {
            super.playAnimation(3, bodyAnim, false, true, true, headDelay(bodyAnim))
            super.playAnimation(3, Mood.headAnimations[2], false, true, true, 0.0f)
            super.playAnimation(3, body, false, true, false, 0.0f)
        }

        // A null entry from the final play makes checkNotNull throw.
        val entry = checkNotNull(
            when {
                anim == Mood.headAnimations[0] ->
                    super.playAnimation(3, anim, false, true, false, headDelay(body))

                anim == Mood.headAnimations[2] ->
                    super.playAnimation(3, anim, false, true, false, headDelay(body))

                anim == Mood.headAnimations[3] -> {
                    super.playAnimation(3, Mood.headAnimations[2], false, true, false, headDelay(body))
                    super.playAnimation(3, anim, false, true, false, 0.0f)
                }

                else -> null
            }
        )

        entry.runOnComplete {
            playTurnSequence()
        }
        // Fades out the TARGET track so it does not mix with the turn sequence.
        super.stopAnimation(4, 0.08f)
    }
}
