/*
 * Abstract base for a landscape actor with two wheels. It finds the wheel display objects, keeps
 * an integer state whose every change is dispatched as an ActorStateChange, plays sounds panned by
 * screen position and re-tints itself from its worldZ. While on stage it listens to the context's
 * change event and re-applies the color transform when lighting changes. setWheelScale has to run
 * before initWheels, or the rotated wheel parts stay null.
 */
package app.landscape3

import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeDelta

abstract class WheelActor(
    landscapeView: LandscapeView3,
    dob: DisplayObject,
    val baseScale: Float = 1f
) : LandscapeActor(
    landscapeView, dob
) {
    protected var wheel1: DisplayObject? = null
    /**
     * Either the wheel itself or its "rotatedPart" child; stays null unless wheelScale was set
     * when initWheels ran.
     */
    private var rotatedWheel1: DisplayObject? = null
    protected var wheel2: DisplayObject? = null
    private var rotatedWheel2: DisplayObject? = null

    /**
     * Inverse of the wheel scale
     */
    private var inverseScale = 0f
    private var pressed = false
    private var offset = 0f
    private val scaleMultiplier = 1f
    var changeEvent = EventDispatcher()
    var angle = Float.NaN

    /**
     * Renames the JVM setter so it does not clash with the setSpeed(Float) function, which has the
     * same signature.
     */
    @set:JvmName("assignSpeed")
    var speed = Float.NaN

    /**
     * Scale of the rotated wheels.
     * No rotated wheels if NaN
     */
    private var wheelScale = Float.NaN

    /**
     * Starts at 1; start sets 0, reset sets 1 and doExited sets 2.
     */
    private var currentState = 1

    /**
     * One instance, so doStageRemoved removes exactly what doStageAdded added; the cast throws for
     * non-LandscapeDelta data.
     */
    private val deltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.data as LandscapeDelta
            onContextDelta(delta)
        }
    }


    init {
            isInteractive = true
    }

    protected fun initWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")
        if (!wheelScale.isNaN()) {
            rotatedWheel1 = wheel1
            // A container with children yields its "rotatedPart" child, null if there is no such
            // child; a leaf or empty container is rotated itself.
            if (rotatedWheel1 is DisplayObjectContainer && (rotatedWheel1 as DisplayObjectContainer).children.size != 0) {
                rotatedWheel1 = (wheel1 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
            rotatedWheel2 = wheel2
            if (rotatedWheel2 is DisplayObjectContainer && (rotatedWheel2 as DisplayObjectContainer).children.size != 0) {
                rotatedWheel2 = (wheel2 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
        }
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    protected fun setOffset(value: Float) {
        offset = value
    }

    /**
     * Dispatches even when the value is unchanged, so listeners may see equal new and old states.
     */
    open fun setState(value: Int) {
        val oldState = currentState
        currentState = value
        changeEvent.dispatch(ActorStateChange(this, value, oldState))
    }

    protected fun setWheelScale(value: Float) {
        if (value.isNaN()) {
            wheelScale = Float.NaN
            inverseScale = Float.NaN
            return
        }
        // Example: value 0.5, view scale 2 and baseScale 1 give wheelScale 1 and inverseScale 1; a
        // zero product makes inverseScale infinite.
        wheelScale = value * (landscapeView.getScale() * baseScale)
        inverseScale = 1f / wheelScale
    }

    fun playSound(name: String, volume: Float) {
        // A bare name such as "bell" becomes "core/bell"; a name with a slash is used as given.
        val actualName = if (name.contains("/")) name else "core/$name"
        val soundManager = checkNotNull(landscapeView.context.getSoundHandle())
        // pan runs from -1 at the left edge to 1 at the right edge
        soundManager.startSound(actualName, volume * scaleMultiplier * 1f, (screenX / landscapeView.landscape.viewWidth * 2 - 1))
    }

    protected open fun reset() {
        // override if needed
        vx = 0f
        setState(1)
    }

    protected fun refresh() {
        applyColorTransforms()
    }

    override fun doExited() {
        setState(2)
    }

    override fun doMotion(e: PixiEvent) {
        super.doMotion(e)
        when (e.action) {
            // press
            0 -> {
                pressed = true
                onPress()
            }
            // release
            1 -> {
                pressed = false
                // A drag ends without touching e.stopped, while a plain release clears it; other
                // actions are ignored here.
                if (isDragged) return
                e.stopped = false
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        context.changeEvent.add(deltaListener)
        onStageAddedHook()
        refresh()
    }

    override fun doStageRemoved() {
        context.changeEvent.remove(deltaListener)
        super.doStageRemoved()
    }

    override fun doTap(e: PixiEvent) {
        onTapped()
    }

    protected open fun onStageAddedHook() {
        // override if needed
    }

    protected open fun onPress() {
        // override if needed
    }

    protected open fun onContextDelta(delta: LandscapeDelta) {
            if (delta.all || delta.light) applyColorTransforms()
    }

    protected open fun onTapped() {
        // override if needed
    }

    protected open fun applyColorTransforms() {
            // Example: worldZ 200 with projector scale 2 gives colorAway 100, which the context
            // uses to fill the transform before content applies it.
            val colorAway = (worldZ / landscapeView.projector.scale)
        val transform = content.requestColorTransform()
        context.updateColorTransform(transform, colorAway)
        content.applyColorTransform()
    }

    protected val scale2: Float
        get() = inverseScale

    open fun start() {
        // Already in state 0 returns early, so no duplicate change event is dispatched.
        if (getState() == 0) return
        setState(0)
    }

    val inverseOffset: Float
        get() = -offset
    val deltaSpeed: Float
        get() = speed
    val offsetX: Float
        get() = landscapeView.landscape.viewWidth + offset

    fun getOffset(): Float {
        return offset
    }

    open fun getState(): Int = currentState

    protected fun getRotatedWheel1(): DisplayObject? = rotatedWheel1

    protected fun getRotatedWheel2(): DisplayObject? = rotatedWheel2
}
