package app.landscape4

import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Log2
import app.events.EventBus
import app.sound.LoopingSound
import app.spine.SpineActor
import gl.particles.ActorTransform
import gl.particles.Vector2
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.random.Random
import landscape2.LandscapePart
import landscape2.LandscapeView3
import navigation.NavGraph
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Script of a Spine character that walks the village route graph.
 *
 * The character works through a queue of commands, each a (state, arg) pair. State 3 takes the
 * next command from the queue; when the queue is empty it hands over to onComplete, if one is set,
 * and otherwise to onIdle, which subclasses use to queue more work. States below 1000 are handled
 * here; subclasses take the higher codes and pass the others to setState2.
 *
 * Base states:
 * - 1 walk to route node arg; 10 walk to the offset point; 11 walk to route node arg plus the
 *   offset; 14 walk the graph path to node arg; 15 walk the graph path to node arg plus the
 *   offset, and make it the home node.
 * - 2 play the idle animation for arg ms; 4 stand for arg ms; 8 stop walking.
 * - 3 next command; 5 finish the script.
 * - 12 and 13 set the x and z of the offset; 19 clears it; 17 runs (arg 1) or walks (arg 0).
 * - 20 and 21 meet the partners in barrierGroup: the walker waits until every partner has reached
 *   a barrier state too; 20 also fires eventSignal once they meet.
 *
 * Track 0 plays the body animation: "<prefix>/default" while walking, where the prefix is "walk"
 * or "run".
 */
abstract class CharacterWalker(val id: String, val spineActor: SpineActor) : Actor2dScript(spineActor) {

    /**
     * Watches for the actor named [name] inside [distance]; onApproach runs once each time it comes
     * closer, and again only after it has left.
     */
    class ApproachData(val name: String, val distance: Float) {
        var cachedActor: SpineActor? = null
        var inside = false
    }

    /**
     * Something held in a slot of the skeleton: either another skeleton ([spineObject]) or, with
     * no skeleton, the attachment of that name in the character's own skeleton. The values are
     * those SpineObject.attachSkeletonToSlot takes.
     */
    class Attachment(
        private var slotName: String,
        private var boneName: String,
        private val x: Float,
        private val y: Float,
        private val angle: Float,
        private val startX: Float,
        private val startY: Float,
        private val offsetX: Float,
        private val offsetY: Float,
        private val originAngle: Float,
        private val rotatable: Boolean,
        private val spineObject: SpineObject?,
    ) {
        fun getSlotName(): String = slotName
        fun setSlotName(value: String) {
            slotName = value
        }
        fun getBoneName(): String = boneName
        fun setBoneName(value: String) {
            boneName = value
        }
        fun getX(): Float = x
        fun getY(): Float = y
        fun getAngle(): Float = angle
        fun getStartX(): Float = startX
        fun getStartY(): Float = startY
        fun getOffsetX(): Float = offsetX
        fun getOffsetY(): Float = offsetY
        fun getOriginAngle(): Float = originAngle
        fun isRotatable(): Boolean = rotatable
        fun getSpineObject(): SpineObject? = spineObject
    }

    /** A sound that plays at the character once [timeLeft] ms have passed. */
    class ScheduledSound(var timeLeft: Long, val name: String)

    class Command(val state: Int, val value: Int) {
        val first: Int
            get() = state
        val second: Int
            get() = value
    }

    val random: Random = Random(id.hashCode().toLong() xor System.nanoTime())

    var isLogEnabled = false

    val commands = ArrayList<Command>()
    var currentCmd = Command(0, 0)
        private set

    @set:JvmName("assignStateValue")
    var stateValue = 0
    @set:JvmName("assignStateArg")
    var stateArg = 0
    @set:JvmName("assignStateTimeLeft")
    var stateTimeLeft = 0L

    val state2: Int
        get() = stateValue
    val currentState: Int
        get() = stateValue

    var onComplete: ((CharacterWalker) -> Unit)? = null
    val barrierGroup = LinkedHashSet<CharacterWalker>()
    val eventSignal = EventDispatcher()

    var turnMode = 1
    var turnRate = 1f
    var walkSpeed = 50f
        private set
    var runSpeedValue = 100f
        private set
    var currentSpeed = 50f
        private set
    var speedFactor = 1f
    /** Whether the character falls to the ground when above it; a seated or scripted pose turns it off. */
    var gravityEnabled = true
    /** A locked character keeps its pose and mirrors nothing; its idle and event reactions return at once. */
    @set:JvmName("setLockedFlag")
    protected var locked: Boolean = false
    fun isLocked(): Boolean = locked
    var acceleration = 2f
    var friction = 1f
    var animTimeScale = 1f
    var walkAnimationScale = 1f
    var runAnimationScale = 1f
    var forceStrength = 4f
    var approachOffset = 0f
    var blendSpeed = DEFAULT_MIX
    var animPrefixValue = "walk"
        private set
    var homeNode = -1
        private set

    val velocity = ActorTransform(0f)
    val origin = Vector2(0f)
    private val offset = Vector2(0f)
    private var target: Vector2? = null
    private val path = ArrayList<Int>()
    private var pathFinalLeg = false
    private val approaches = ArrayList<ApproachData>()
    private val scheduledSounds = ArrayList<ScheduledSound>()
    private var stepLength = 0f
    private var fps = 30f
    private var savedPosition = Vector2(0f)

    /** What the character holds, by item name. */
    val attachments = LinkedHashMap<String, Attachment>()

    val trackEntries = arrayOfNulls<SpineTrackEntry>(TRACK_COUNT)
    val trackAnims = Array(TRACK_COUNT) { "" }

    protected open val timeScale: Float = 1f

    /** The directional walk clips, from facing the viewer (0) round to walking away. */
    protected open val walkAnimNames: Set<String> = setOf(
        "walk/0", "walk/0_to_45", "walk/45", "walk/45_to_90", "walk/90", "walk/90_to_90", "walk/from_45", "walk/from_90",
    )

    val spine: SpineObject
        get() = spineActor.spineObject

    val landscapeView: LandscapeView3
        get() = spineActor.landscapeView

    val gameModel: VillageLifePart
        get() = (landscapeView.landscape as WinterLandscape).life

    val eventBus: EventBus
        get() = gameModel.effectManager

    private var routeOverride: NavGraph? = null

    /** The graph the walker moves on: the village graph, or the part of it a script sets. */
    var route: NavGraph
        get() = routeOverride ?: gameModel.navGraph
        set(value) {
            routeOverride = value
        }

    /** The display container of the village life: it holds the characters and their props. */
    val container: DisplayObjectContainer
        get() = gameModel.container

    /** The actor's place on the ground: world x and world z. */
    val position: Vector2
        get() = Vector2(spineActor.worldX, spineActor.worldZ)

    var direction: Int
        get() = spineActor.direction
        set(value) = setDirectionValue(value)

    val isRunMode: Boolean
        get() = animPrefixValue == "run"

    /** Nothing is queued and the walker waits in state 3 for its next command. */
    val isIdle: Boolean
        get() = stateValue == STATE_NEXT && commands.isEmpty()

    // Speeds and tuning

    fun setWalkSpeedValue(value: Float) {
        walkSpeed = value
        if (!isRunMode) currentSpeed = value
    }

    fun setRunSpeed(value: Float) {
        runSpeedValue = value
        if (isRunMode) currentSpeed = value
    }

    fun setCurrentSpeed(value: Float) {
        currentSpeed = value
    }

    fun setWalkMode() {
        animPrefixValue = "walk"
        currentSpeed = walkSpeed
    }

    fun setRunMode() {
        animPrefixValue = "run"
        currentSpeed = runSpeedValue
    }

    /**
     * Ground that one second of the walk clip covers at time scale 1. Once it is set, the walk
     * and run clips play at currentSpeed / stepLength, so the feet keep pace with the ground.
     */
    fun setStepLength(value: Float) {
        stepLength = value
    }

    /** Frames per second the clips were made at; frameToTime turns their frame numbers into seconds. */
    fun setFps(value: Float) {
        fps = value
    }

    fun frameToTime(frame: Int): Float = frame / fps

    fun setAnimPrefix(prefix: String) {
        animPrefixValue = prefix
    }

    fun setStateValue(state: Int) {
        stateValue = state
    }

    fun setStateArg(arg: Int) {
        stateArg = arg
    }

    fun setStateTimeLeft(ms: Long) {
        stateTimeLeft = ms
    }

    fun setDirectionValue(value: Int) {
        if (spineActor.direction == value) return
        spineActor.direction = value
        onFacingChanged()
    }

    protected open fun onFacingChanged() {
    }

    // Commands

    fun addCmd(state: Int, arg: Int = 0) {
        commands.add(Command(state, arg))
    }

    // The queue is filled under these names as well.
    fun queueState(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun addCommand(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun addAction(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun queueAction(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun enqueue(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun enqueueState(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun enqueueWithArg(state: Int, arg: Int) = addCmd(state, arg)

    fun applyState(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun fallbackWalk(state: Int, arg: Int = 0) = addCmd(state, arg)

    fun startFallbackAnim(state: Int, arg: Int = 0) = addCmd(state, arg)

    /** Queues the walk along the route graph from node [from] to node [to], one node at a time. */
    fun addRouteToNode2(from: Int, to: Int) {
        val path = route.findPath(from, to)
        for (i in 1 until path.size) addCmd(STATE_WALK_TO_NODE, path[i])
    }

    /** Whether a command with one of the states [ids] waits in the queue. */
    fun hasCommandInIds(ids: Collection<Int>): Boolean = commands.any { it.state in ids }

    fun clearCommands() {
        commands.clear()
    }

    fun removeCmd(predicate: (Command) -> Boolean) {
        commands.removeAll(predicate)
    }

    /** Same as setState2(phase): used to leave a custom state and go on with the queue. */
    fun setPhase(phase: Int) {
        setState2(phase, 0)
    }

    fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    protected open fun onApproach(data: ApproachData) {
    }

    /** Runs first when the walker starts, before its queue: subclasses start loading what they need. */
    protected open fun onPrepare() {
    }

    /** Runs after the skeleton is swapped: the clips of every track are forgotten, so the next playAnimation applies. */
    protected open fun onSkeletonChanged() {
        trackAnims.fill("")
        trackEntries.fill(null)
    }

    /** Runs when state 3 finds the queue empty and no onComplete is set. */
    protected open fun onIdle() {
    }

    /** Runs when a walk reaches its route node. */
    protected open fun onStateChanged(state: Int) {
    }

    fun clearCallbackIf(callback: (CharacterWalker) -> Unit): Boolean {
        if (onComplete != callback) return false
        onComplete = null
        return true
    }

    /** Stops the motion and drops the queue, the offset and any path; the state goes to 0. */
    fun resetState() {
        commands.clear()
        path.clear()
        target = null
        offset.components[0] = 0f
        offset.components[1] = 0f
        velocity.values.fill(0f)
        stateValue = STATE_NONE
        stateArg = 0
        stateTimeLeft = 0L
    }

    fun reset() = resetState()

    open fun getStateName(state: Int): String {
        return when (state) {
            STATE_NONE -> "NONE"
            STATE_WALK_TO_NODE -> "WALK_TO_NODE"
            STATE_IDLE -> "IDLE"
            STATE_NEXT -> "NEXT"
            STATE_WAIT -> "WAIT"
            STATE_FINISH -> "FINISH"
            STATE_STOP -> "STOP"
            STATE_WALK_TO_OFFSET -> "WALK_TO_OFFSET"
            STATE_WALK_TO_NODE_OFFSET -> "WALK_TO_NODE_OFFSET"
            STATE_OFFSET_X -> "OFFSET_X"
            STATE_OFFSET_Z -> "OFFSET_Z"
            STATE_PATH_TO_NODE -> "PATH_TO_NODE"
            STATE_PATH_HOME -> "PATH_HOME"
            STATE_RUN_MODE -> "RUN_MODE"
            STATE_CLEAR_OFFSET -> "CLEAR_OFFSET"
            STATE_BARRIER_END -> "BARRIER_END"
            STATE_BARRIER -> "BARRIER"
            else -> state.toString()
        }
    }

    open fun setState2(state: Int, arg: Int) {
        if (isLogEnabled && DebugFlags.enabled) {
            Log2.i("===" + id + ".setState(" + getStateName(state) + ", " + arg + ")")
        }
        stateValue = state
        stateArg = arg
        when (state) {
            STATE_NEXT -> nextCommand()
            STATE_IDLE -> {
                stateTimeLeft = arg.toLong()
                playAnimation(0, "idle/default", true)
            }
            STATE_WAIT -> stateTimeLeft = arg.toLong()
            STATE_FINISH -> {
                if (running) finish()
            }
            STATE_STOP -> stopWalking()
            STATE_OFFSET_X -> {
                offset.components[0] = arg.toFloat()
                setState2(STATE_NEXT)
            }
            STATE_OFFSET_Z -> {
                offset.components[1] = arg.toFloat()
                setState2(STATE_NEXT)
            }
            STATE_CLEAR_OFFSET -> {
                offset.components[0] = 0f
                offset.components[1] = 0f
                setState2(STATE_NEXT)
            }
            STATE_RUN_MODE -> {
                if (arg == 1) setRunMode() else setWalkMode()
                setState2(STATE_NEXT)
            }
            STATE_WALK_TO_NODE -> startWalk(route.getNode(arg).pos.plus(origin))
            STATE_WALK_TO_OFFSET -> startWalk(offset.plus(origin))
            STATE_WALK_TO_NODE_OFFSET -> startWalk(route.getNode(arg).pos.plus(offset).plus(origin))
            STATE_PATH_TO_NODE, STATE_PATH_HOME -> {
                if (state == STATE_PATH_HOME) homeNode = arg
                path.clear()
                path.addAll(route.findPathFrom(position.minus(origin), arg))
                // The first node of the path is the one the walker stands nearest to.
                if (path.isNotEmpty()) path.removeAt(0)
                nextPathNode()
            }
            STATE_BARRIER, STATE_BARRIER_END -> checkBarrier()
        }
    }

    fun setState2(state: Int) = setState2(state, 0)

    fun requestState(state: Int) = setState2(state, 0)

    private fun nextCommand() {
        if (commands.isEmpty()) {
            val callback = onComplete
            if (callback != null) callback(this) else onIdle()
        }
        // onIdle and onComplete may have queued nothing, in which case the walker stays in state 3
        // and asks again on the next update.
        if (commands.isEmpty()) return
        val command = commands.removeAt(0)
        currentCmd = command
        setState2(command.state, command.value)
    }

    private fun nextPathNode() {
        pathFinalLeg = path.isEmpty()
        if (path.isEmpty()) {
            // The last leg ends on the node itself, with the offset for state 15.
            val end = route.getNode(stateArg).pos
            startWalk((if (stateValue == STATE_PATH_HOME) end.plus(offset) else end).plus(origin))
            return
        }
        startWalk(route.getNode(path.removeAt(0)).pos.plus(origin))
    }

    private fun startWalk(point: Vector2) {
        target = point
        val dx = point.components[0] - spineActor.worldX
        val dz = point.components[1] - spineActor.worldZ
        if (abs(dx) > 0.5f) setDirectionValue(DirectionUtils.fromSign(if (dx < 0f) -1 else 1))
        spine.alpha = 1f
        playAnimation(0, getWalkAnimation(sqrt(dx * dx + dz * dz), abs(dx) >= abs(dz)), true)
    }

    /**
     * Starts the walk to route node [nodeId], as state 1 does: the walker turns to face the node
     * and plays its walk clip. False when the route has no such node. Scenes that steer themselves
     * take the turn on their own terms.
     */
    open fun tryStartTurn(nodeId: Int): Boolean {
        val node = route.getNodeOrNull(nodeId) ?: return false
        startWalk(node.pos.plus(origin))
        return true
    }

    /** Speed at which the walker comes round to a new heading; the base walker turns at turnRate. */
    open fun getBaseTurnSpeed(): Float = turnRate

    /**
     * One update of the base walk state [state] towards route node [arg], for a subclass state
     * that moves as that state does; the walk starts when none is under way.
     */
    fun updateState(state: Int, arg: Int, dtSeconds: Float) {
        if (!isWalkState(state)) return
        if (target == null && state == STATE_WALK_TO_NODE && !tryStartTurn(arg)) return
        updateWalk(dtSeconds)
    }

    /** Whether the actor stands more than [margin] past the left edge of the view. */
    fun wouldExitLeft(margin: Float): Boolean {
        val p = container.localToGlobal(Vector2(spineActor.screenX, 0f))
        return p.components[0] < -margin
    }

    fun stopWalking() {
        target = null
        path.clear()
        val stop = "$animPrefixValue/stop"
        if (spine.state.hasAnimation(stop)) playAnimation(0, stop, false) else playAnimation(0, "idle/default", true)
    }

    fun stopMoving() {
        velocity.values.fill(0f)
    }

    /** Drops the walk target and any path, and stops the motion. */
    fun resetMotion() {
        target = null
        path.clear()
        velocity.values.fill(0f)
    }

    private fun checkBarrier() {
        for (partner in barrierGroup) {
            if (partner.stateValue != STATE_BARRIER && partner.stateValue != STATE_BARRIER_END) return
        }
        // Every partner waits at a barrier: all of them go on together.
        val group = ArrayList(barrierGroup)
        passBarrier()
        for (partner in group) partner.passBarrier()
    }

    private fun passBarrier() {
        if (stateValue != STATE_BARRIER && stateValue != STATE_BARRIER_END) return
        val end = stateValue == STATE_BARRIER_END
        setState2(STATE_NEXT)
        if (end) eventSignal.fire(this)
    }

    // Animation

    protected open fun getTransitionDelay(cur: String, next: String): Float = DEFAULT_MIX

    protected open fun findTransitionAnims(cur: String, next: String): Array<String>? = null

    protected open fun findFlipAnims(cur: String, next: String): Array<String> = emptyArray()

    protected open fun getRotationAnim(walkAnim: String, z: Boolean): String? = null

    /** The clips that bring a walk to a stop: while one plays the walker does not move. */
    protected open val stopAnimSet: Set<String>
        get() = setOf("walk/stop", "run/stop")

    /**
     * The body clip for a walk whose leg is [distance] long; [sideways] tells a leg mostly across
     * the view from one mostly towards or away from it. The base walker plays "<prefix>/default".
     */
    protected open fun getWalkAnimation(distance: Float, sideways: Boolean): String = "$animPrefixValue/default"

    protected open fun getSpeedScale(track: Int, name: String): Float {
        // Walk and run clips follow the speed, so that the steps match the ground covered.
        if (track == 0 && name == "$animPrefixValue/default") {
            if (stepLength > 0f) return animTimeScale * currentSpeed / stepLength
            val base = if (isRunMode) runSpeedValue else walkSpeed
            val scale = if (isRunMode) runAnimationScale else walkAnimationScale
            if (base > 0f) return animTimeScale * scale * currentSpeed / base
        }
        return animTimeScale
    }

    /**
     * Plays [name] on [track]. With [reset] false, a clip already playing there is kept. With
     * [hold] the clip is queued after the current one instead of replacing it. [delay] is the time
     * in seconds before the clip starts.
     */
    open fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        reset: Boolean = true,
        hold: Boolean = false,
        delay: Float = 0f,
    ): SpineTrackEntry? {
        val state = spine.state
        if (state.isNull) return null
        if (!reset && trackAnims[track] == name) return trackEntries[track]
        if (!state.hasAnimation(name)) {
            Log2.e("$id: animation missing, name=$name")
            return null
        }
        val previous = trackAnims[track]
        val entry = if (hold || delay > 0f) {
            state.addAnimation(track, name, loop, delay)
        } else {
            state.setAnimation(track, name, loop)
        }
        if (previous.isNotEmpty()) {
            spine.setMix(previous, name, getTransitionDelay(previous, name))
        }
        entry.setTimeScale(getSpeedScale(track, name) * timeScale)
        trackAnims[track] = name
        trackEntries[track] = entry
        return entry
    }

    fun stopTrack(track: Int) = stopAnimation(track, blendSpeed)

    /** Clips that only lead from one pose to another: "x_to_y", and the start, stop and turn clips. */
    fun isTransitionAnim(name: String): Boolean {
        return name.contains("_to_") || name.endsWith("/start") || name.endsWith("/stop") || name.endsWith("/turn")
    }

    /** How far the clip on track 0 has played, from 0 to 1. */
    fun getAnimProgress(): Float {
        val entry = trackEntries[0] ?: return 0f
        val duration = entry.getTrackDuration()
        if (duration <= 0f) return 1f
        return (entry.getTrackTime() / duration).coerceIn(0f, 1f)
    }

    /**
     * Turns the character round: plays the flip clips that findFlipAnims gives for the current
     * body clip and [next], then [onDone]. With [playNext], [next] is queued to follow the flip.
     * Without flip clips [onDone] runs at once.
     */
    fun flipTo(playNext: Boolean, next: String, onDone: () -> Unit) {
        val flips = findFlipAnims(trackAnims[0], next)
        if (flips.isEmpty()) {
            if (playNext) playAnimation(0, next, true)
            onDone()
            return
        }
        var last: SpineTrackEntry? = null
        for ((i, flip) in flips.withIndex()) {
            last = playAnimation(0, flip, false, true, i > 0) ?: last
        }
        if (playNext) playAnimation(0, next, true, true, true)
        val entry = last
        if (entry == null) onDone() else entry.runOnComplete(onDone)
    }

    fun stopAnimation(track: Int, mix: Float = DEFAULT_MIX) {
        if (spine.state.isNull) return
        spine.state.setEmptyAnimation(track, mix)
        trackAnims[track] = ""
        trackEntries[track] = null
    }

    // Held items

    /** Puts the skeleton of [item] into [slot], following [bone]; it is kept under the item's name. */
    fun attachActorToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, originAngle: Float, rotatable: Boolean, item: SpineActor,
    ) {
        val spineObject = item.spineObject
        spine.attachSkeletonToSlot(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, originAngle, rotatable, spineObject)
        attachments[item.name ?: slot] = Attachment(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, originAngle, rotatable, spineObject)
    }

    /** Shows the attachment [itemName] of the character's own skeleton in [slot]. */
    fun attachItemToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, originAngle: Float, rotatable: Boolean, itemName: String,
    ) {
        spine.setAttachment(slot, itemName)
        attachments[itemName] = Attachment(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, originAngle, rotatable, null)
    }

    /**
     * Takes the item [itemName] out of [slot] again: a held skeleton is detached, an attachment of
     * the character's own skeleton is cleared.
     */
    fun removeAttachment(itemName: String, slot: String) {
        val attachment = attachments.remove(itemName)
        if (attachment?.getSpineObject() != null) {
            spine.removeSkeletonFromSlot(slot)
        } else {
            app.core.FlagSimulator.nativeBridge.getSpine().skeletonSetAttachment(spine.skeleton.cptr, slot, null)
        }
    }

    /** Takes the prop [name] that a scene put into the village container out again, and disposes it. */
    fun disposeActor(name: String) {
        val prop = container.getChildByNameOrNull(name) ?: return
        container.removeChild(prop)
        prop.dispose()
    }

    /** The ground point [p] (world x, world z) in the landscape image: projected x, and the ground's y at that depth. */
    fun toImageSpace(p: Vector2): Vector2 {
        val projector = landscapeView.projector
        val z = p.components[1]
        return Vector2(projector.projectX(p.components[0], z), projector.projectY(0f, z))
    }

    /** The point [p] of the landscape image on the ground: world x and world z; the inverse of toImageSpace. */
    fun toWorldSpace(p: Vector2): Vector2 {
        val projector = landscapeView.projector
        val z = projector.depthAt(p.components[1])
        return Vector2(projector.unprojectX(p.components[0], z), z)
    }

    /** Where a scripted move started, kept by the script that runs it (in image space, as toImageSpace gives). */
    @JvmName("readSavedPosition")
    fun getSavedPosition(): Vector2 = savedPosition

    @JvmName("writeSavedPosition")
    fun setSavedPosition(value: Vector2) {
        savedPosition = value
    }

    /**
     * The facing angle that a directional clip ends in: 45 for "walk/45" and "walk/0_to_45", 90
     * for "walk/90"; 0 for the clips that turn back ("walk/from_45") and for any other clip.
     */
    fun getAnimAngle(anim: String): Int {
        val last = anim.substringAfterLast('/')
        if (last.startsWith("from_")) return 0
        return last.substringAfterLast("_to_").toIntOrNull() ?: 0
    }

    // Sounds

    /** The sound [name] (under "village/" unless it names its folder) from the landscape's sound manager. */
    fun loadSound(name: String): LoopingSound {
        val path = if (name.contains("/")) name else "village/$name"
        return checkNotNull(landscapeView.context.getSoundHandle()).getOrCreateSound(path)
    }

    fun createSound(name: String): LoopingSound = loadSound(name)

    /**
     * Places [sound] at the character: panned by its screen x, from -1 at the left edge to 1 at
     * the right, and quieter with depth. A one-shot sound is started; a loop that plays goes on.
     */
    fun positionSound(sound: LoopingSound) {
        sound.balance = spineActor.screenX / landscapeView.landscape.viewWidth * 2 - 1
        val z = spineActor.worldZ
        sound.volume = if (z > 0f) (SOUND_DISTANCE / z).coerceIn(0f, 1f) else 1f
        sound.update()
        if (!sound.isLooping) sound.start()
    }

    fun playSound(sound: LoopingSound) = positionSound(sound)

    /** Plays the sound [name] at the character once [delayMs] ms of its updates have passed. */
    fun addSound(delayMs: Long, name: String) {
        scheduledSounds.add(ScheduledSound(delayMs, name))
    }

    private fun updateScheduledSounds(dt: Long) {
        if (scheduledSounds.isEmpty()) return
        val due = scheduledSounds.filter { sound ->
            sound.timeLeft -= dt
            sound.timeLeft <= 0L
        }
        scheduledSounds.removeAll(due)
        for (sound in due) positionSound(loadSound(sound.name))
    }

    /** Plays the sound [name] at the character, looping it with [loop], and returns it. */
    fun playSound(name: String, loop: Boolean = false): LoopingSound {
        val sound = loadSound(if (name.contains('.')) name else "$name.ogg")
        sound.loops = if (loop) -1 else 0
        positionSound(sound)
        if (loop) sound.start()
        return sound
    }

    // Motion

    /** Current speed of the walk, as the animation allows it: a stopping clip brings it to 0. */
    protected open fun computeSpeed(): Float {
        val anim = trackAnims[0]
        if (anim in stopAnimSet) return 0f
        return currentSpeed * speedFactor
    }

    /**
     * Eases the velocity towards [targetVelocity] (x, y, z), [strength] per second, and moves the
     * actor by it.
     */
    fun applyPhysics(targetVelocity: ActorTransform, strength: Float, dt: Float) {
        val k = 1f - exp(-strength * dt)
        for (i in 0..2) {
            velocity.values[i] += (targetVelocity.values[i] - velocity.values[i]) * k
        }
        spineActor.worldX += velocity.values[0] * dt
        spineActor.worldZ += velocity.values[2] * dt
    }

    /** As applyPhysics, with the target velocity given on the ground as (x, z). */
    fun applyForce(targetVelocity: Vector2, strength: Float, dt: Float) {
        applyPhysics(ActorTransform(targetVelocity.components[0], 0f, targetVelocity.components[1]), strength, dt)
    }

    fun setVelocity(value: ActorTransform) {
        for (i in 0..2) velocity.values[i] = value.values[i]
    }

    private fun updateWalk(dtSeconds: Float) {
        val point = target ?: return
        val dx = point.components[0] - spineActor.worldX
        val dz = point.components[1] - spineActor.worldZ
        val distance = sqrt(dx * dx + dz * dz)
        val v = computeSpeed()
        if (distance <= ARRIVE_DISTANCE || distance <= v * dtSeconds) {
            spineActor.worldX = point.components[0]
            spineActor.worldZ = point.components[1]
            target = null
            if ((stateValue == STATE_PATH_TO_NODE || stateValue == STATE_PATH_HOME) && !pathFinalLeg) {
                nextPathNode()
                return
            }
            if (isWalkState(stateValue) && stateValue != STATE_WALK_TO_OFFSET) onStateChanged(stateArg)
            setState2(STATE_NEXT)
            return
        }
        val targetVelocity = ActorTransform(dx / distance * v, 0f, dz / distance * v)
        applyPhysics(targetVelocity, forceStrength * acceleration, dtSeconds)
    }

    /**
     * Update of a state that waits on a condition: the walker goes on at its velocity, and once
     * [done] answers true (after [dtSeconds] more) the queue goes on, unless [done] chose another
     * state.
     */
    fun moveWhile(dtSeconds: Float, done: () -> Boolean) {
        spineActor.worldX += velocity.values[0] * dtSeconds
        spineActor.worldZ += velocity.values[2] * dtSeconds
        val state = stateValue
        if (done() && stateValue == state) setState2(STATE_NEXT)
    }

    /**
     * Update of a state that only waits for the clip on [track]: the walker brakes to a stop, and
     * once the clip is over (or gone) [onDone] runs and, unless it chose another state, the queue
     * goes on.
     */
    fun simpleStateUpdateWaitTrack(track: Int, dt: Long, onDone: () -> Unit) {
        applyPhysics(ActorTransform(0f), forceStrength * friction, dt * 0.001f)
        val entry = trackEntries[track]
        if (entry != null && !entry.isComplete()) return
        val state = stateValue
        onDone()
        if (stateValue == state) setState2(STATE_NEXT)
    }

    /** As simpleStateUpdateWaitTrack, with the time step [dtSeconds] in seconds. */
    fun updateTrack(track: Int, dtSeconds: Float, onDone: () -> Unit = {}) {
        simpleStateUpdateWaitTrack(track, (dtSeconds * 1000f).toLong(), onDone)
    }

    private fun updateApproaches() {
        val parent = spineActor.parent ?: return
        for (data in approaches) {
            var other = data.cachedActor
            if (other == null) {
                other = parent.getChildByNameOrNull(data.name) as? SpineActor ?: continue
                data.cachedActor = other
            }
            val dx = other.worldX - spineActor.worldX
            val dz = other.worldZ - spineActor.worldZ
            val near = sqrt(dx * dx + dz * dz) < data.distance + approachOffset
            if (near && !data.inside) {
                data.inside = true
                onApproach(data)
            } else if (!near) {
                data.inside = false
            }
        }
    }

    /** Advances the walker by [dt] ms. */
    open fun update2(dt: Long) {
        val seconds = dt * 0.001f
        sceneTime += seconds
        spine.update(seconds)
        updateApproaches()
        updateScheduledSounds(dt)
        when (stateValue) {
            STATE_NEXT -> nextCommand()
            STATE_IDLE, STATE_WAIT -> {
                applyPhysics(ActorTransform(0f), forceStrength * friction, seconds)
                stateTimeLeft -= dt
                if (stateTimeLeft <= 0L) setState2(STATE_NEXT)
            }
            STATE_STOP -> {
                applyPhysics(ActorTransform(0f), forceStrength * friction, seconds)
                val entry = trackEntries[0]
                if (entry == null || entry.isComplete() || trackAnims[0] !in stopAnimSet) {
                    playAnimation(0, "idle/default", true)
                    setState2(STATE_NEXT)
                }
            }
            STATE_BARRIER, STATE_BARRIER_END -> checkBarrier()
            else -> if (isWalkState(stateValue)) updateWalk(seconds)
        }
    }

    /** Starts the walker: it takes its queue from state 3 on the first update. */
    override fun run() {
        onPrepare()
        setWalkMode()
        stateValue = STATE_NEXT
    }

    override fun onTick(elapsedMs: Long) {
        update2(elapsedMs)
    }

    public override fun finish() {
        for (partner in barrierGroup) partner.barrierGroup.remove(this)
        barrierGroup.clear()
        scheduledSounds.clear()
        super.finish()
    }

    // Scene helpers used by the village scenes

    /** Seconds since the script started; it grows with every update. */
    var sceneTime = 0f
        private set

    fun getStateDuration(): Float = sceneTime
    fun getElapsedTime(): Float = sceneTime
    fun elapsedSeconds(): Float = sceneTime
    fun getRunningTime(): Float = sceneTime

    fun getRandomizer(): Random = random

    /** The scene's factor on the walk speed. */
    @get:JvmName("getSpeedMultiplierValue")
    @set:JvmName("setSpeedMultiplierValue")
    var speedMultiplier: Float
        get() = speedFactor
        set(value) {
            speedFactor = value
        }

    /** The village life part the scene plays in. */
    val landscapePart: LandscapePart
        get() = gameModel

    fun getPart(): LandscapePart = gameModel

    fun setFacing(value: Int) = setDirectionValue(value)
    fun setInitialFacing(value: Int) = setDirectionValue(value)
    fun updateFacing() = onFacingChanged()

    /** Multiplies the scene's factor on the walk speed by [factor]. */
    fun scaleWalkSpeed(factor: Float) {
        speedFactor *= factor
    }

    fun getStateId(): Int = stateValue
    fun setStateId(state: Int) = setStateValue(state)
    fun setStateParam(arg: Int) = setStateArg(arg)
    fun getActorPoint(): Vector2 = position
    fun getTimeFactor(): Float = timeScale
    fun getTrackAnimations(): Array<String> = trackAnims
    fun getMainSpine(): SpineObject = spine
    fun getWalkDirection(): Int = direction

    /**
     * Where the slot [slotName] is in the world (x and y): the position of its bone (the hand and
     * centre slots share their bone's name), scaled and moved with the actor.
     */
    fun getAttachmentPosition(slotName: String): Vector2 {
        val bone = spine.getBonePosition(slotName)
        return Vector2(spineActor.worldX + bone.x * spineActor.scale, spineActor.worldY + bone.y * spineActor.scale)
    }

    /**
     * A prop from the grandpa atlas: the skeleton "<name>.skel" playing [animName] at [scale]. It
     * is loaded at once and added to the village container when loaded, unless the village life
     * has gone by then; [onLoaded] runs after that.
     */
    fun loadSkeleton(name: String, animName: String, scale: Float, onLoaded: (SpineActor) -> Unit = {}): SpineActor {
        val prop = SpineActor(landscapeView)
        prop.name = name
        prop.assetName = "grandpa"
        prop.atlasName = "grandpa"
        prop.textureNames = arrayOf("$name.skel")
        prop.animationName = animName
        prop.scale = scale
        prop.loadAsync { loaded, _ ->
            if (gameModel.disposed) return@loadAsync
            container.addChild(loaded)
            onLoaded(loaded)
        }
        return prop
    }

    fun addSpineActor(name: String, animName: String, scale: Float): SpineActor = loadSkeleton(name, animName, scale)
    fun loadSpine(name: String, animName: String, scale: Float, onLoaded: (SpineActor) -> Unit = {}): SpineActor =
        loadSkeleton(name, animName, scale, onLoaded)

    /** The arg of the current state. */
    fun getStateParam(): Int = stateArg

    /** The route graph, whose nodes are the scene's points. */
    fun getPoints(): NavGraph = route

    /** As updateTrack: waits for the clip on [track] to end, then goes on with the queue. */
    fun advanceAnim(track: Int, dtSeconds: Float) = updateTrack(track, dtSeconds)
    fun advanceTrack(track: Int, dtSeconds: Float, onDone: () -> Unit = {}) = updateTrack(track, dtSeconds, onDone)
    fun simpleStateUpdate(track: Int, dtSeconds: Float) = updateTrack(track, dtSeconds)

    /**
     * Queues the graph walk to node [nodeId] and returns 1, or returns 0 when the walker already
     * stands at that node, so callers can retry with another node.
     */
    fun walkToPoint(nodeId: Int): Int {
        if (route.findNearestNodeId(position) == nodeId) return 0
        addCmd(STATE_PATH_TO_NODE, nodeId)
        return 1
    }

    companion object {
        const val TRACK_COUNT = 5
        const val DEFAULT_MIX = 0.2f
        const val ARRIVE_DISTANCE = 1f
        /** Depth up to which a character's sounds play at full volume. */
        const val SOUND_DISTANCE = 400f

        const val STATE_NONE = 0
        const val STATE_WALK_TO_NODE = 1
        const val STATE_IDLE = 2
        const val STATE_NEXT = 3
        const val STATE_WAIT = 4
        const val STATE_FINISH = 5
        const val STATE_STOP = 8
        const val STATE_WALK_TO_OFFSET = 10
        const val STATE_WALK_TO_NODE_OFFSET = 11
        const val STATE_OFFSET_X = 12
        const val STATE_OFFSET_Z = 13
        const val STATE_PATH_TO_NODE = 14
        const val STATE_PATH_HOME = 15
        const val STATE_RUN_MODE = 17
        const val STATE_CLEAR_OFFSET = 19
        const val STATE_BARRIER_END = 20
        const val STATE_BARRIER = 21

        @JvmStatic
        fun isWalkState(state: Int): Boolean {
            return state == STATE_WALK_TO_NODE || state == STATE_WALK_TO_OFFSET || state == STATE_WALK_TO_NODE_OFFSET ||
                state == STATE_PATH_TO_NODE || state == STATE_PATH_HOME
        }
    }
}
