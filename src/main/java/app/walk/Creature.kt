/*
 * An abstract landscape actor whose display is a container that holds an armature body; subclasses
 * react through open hooks such as onReset, onVisibilityChanged, onSelectedChanged and
 * onContextChanged. Setting scale or direction recomputes the x and z velocities, and scale or
 * baseScale also recomputes the body's animation time scale. Both read the lateinit body, so
 * attachBody must run before either is changed. Once added to the stage, the creature listens to
 * landscape context changes and retints its body on light changes. Disposal releases the body,
 * detaches the creature and cancels a running script.
 */
package app.walk

import app.core.DebugFlags
import app.core.Log2
import gl.particles.Vector2
import kotlin.math.abs
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeDelta
import yo.lib.mp.model.weather.MomentWeather

abstract class Creature(creatureContext: CreatureContext) : LandscapeActor(checkNotNull(creatureContext.landscape), DisplayObjectContainer()) {

    protected lateinit var _body: CreatureBody

    var scaleValue: kotlin.Float = 1f
        set(value) {
            if (field == value) return
            field = value
            // Goes through the overridden scale setter, so velocities and the body time scale
            // follow this value.
            scale = scaleValue
        }

    var baseScale = 1f
        set(value) {
            if (field == value) return
            field = value
            updateBodyScale()
        }

    @JvmField
    var sizeFactor = 1f
    @JvmField
    var depthFactor = 1f

    protected var _weather: MomentWeather? = null
    /**
     * Built on first read through the open createOrigin, so subclasses pick the value; it does not
     * change after that.
     */
    val origin by lazy { createOrigin() }

    /**
     * Registered on the body's event queue by attachBody; every body event resets the creature.
     */
    private val onBodyEvenet: () -> Unit = {
        this.onReset()
    }
    /**
     * When true, dragging and wobbling also move the creature along x: by pointer in the drag
     * script, by wind in the wobble.
     */
    var isFrozen: Boolean = false
    var isAnimated: Boolean = true
    @JvmField
    var speedFactor = 0f
    /** Walking speed: the kind's natural one, the one rolled for this creature, the one in use. */
    var walkSpeed = 0f
    var baseSpeed = 0f
    var speed = 0f
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var lastX = Float.NaN
    @JvmField
    var lastY = Float.NaN
    var heading = Float.NaN

    private val myContextChangeListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            this@Creature.onContextChanged(value)
        }
    }

    init {
        isInteractive = true
        // The projector is copied only when the view has one; otherwise it is left unset here.
        if (landscapeView.hasProjector()) {
            projector = landscapeView.projector
        }

        if (creatureContext.weather != null) {
            _weather = creatureContext.weather
        }

        isZOrderUpdateEnabled = true
        toDisposeOnExit = false
    }

    private fun updateBodyScale() {
        // abs keeps a mirrored scale from giving a negative time scale; e.g. baseScale 1,
        // sizeFactor 2, scale -0.5 and debug scale 1 give 1*2/0.5/1 = 4.
        val value = baseScale * sizeFactor / abs(scale) / DebugFlags.scale
        _body.timeScale = value
    }

    fun attachBody(value: CreatureBody) {
        _body = value
        _body.eventQueue.addListener(onBodyEvenet)
    }

    fun setSize(w: kotlin.Float, h: kotlin.Float) {
        width = w
        height = h
        val sw = w / scale
        val sh = h / scale
        // The hit rectangle is in unscaled local units, anchored at bottom centre; e.g. w 100, h
        // 50, scale 2 give (-25, -25, 50, 25).
        hitRect = Rectangle(-sw / 2, -sh, sw, sh)
    }

    protected open fun onReset() {
    }

    /** Called when the creature is put into a scene. */
    open fun onEnterScene() {
    }

    /** Offset of the creature's bounds from its origin, in local units. */
    open fun getBoundsOffset(): Vector2 = Vector2(0f, 0f)

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Hook fires only on a real change of visibility.
            if (super.isVisible == value) return
            super.isVisible = value
            onVisibilityChanged(value)
        }

    protected open fun onVisibilityChanged(value: Boolean) {
    }

    open fun createOrigin() = Vector2(0f, 0f)

    var isSelected: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onSelectedChanged(value)
        }

    protected open fun onSelectedChanged(value: Boolean) {
    }

    val body: CreatureBody
        get() = _body

    protected open fun onContextChanged(e: rs.lib.mp.event.DeltaEvent) {
        if (isDisposed) return
        // Assumes every context delta is a LandscapeDelta; a failed cast throws. Only full or
        // light changes retint the body.
        val delta = e.delta as LandscapeDelta
        if (delta.all || delta.light) {
            updateBodyColorTransform()
        }
    }

    protected fun updateBodyColorTransform() {
        if (!landscapeView.hasProjector()) return

        // Tint the body according to its distance in the landscape
        val depth = worldZ / (landscapeView.projector.scale)
        val colorTransform = _body.display.requestColorTransform()
        // renderLayer fills the requested color transform for this depth; the body then applies
        // it.
        landscapeView.context.renderLayer(colorTransform, depth)
        _body.display.applyColorTransform()
    }

    fun updateVelocityX() {
        // e.g. baseScale 1, zScale 0.5, facing negative: vx = -0.5.
        vx = baseScale * zScale * directionSign
    }

    /** Holds the creature in place: no speed along x or z until the velocities are set again. */
    fun stopMovement() {
        vx = 0f
        vz = 0f
    }

    fun updateVelocityZ() {
        vz = baseScale * sizeFactor / depthFactor * directionSign
    }

    /**
     * Turning around flips the sign of both velocities at once.
     */
    override var direction: kotlin.Int
        get() = super.direction
        set(value) {
            super.direction = value
            updateVelocityX()
            updateVelocityZ()
        }

    override var scale: kotlin.Float
        get() = super.scale
        set(value) {
            super.scale = value
            updateVelocityX()
            updateVelocityZ()
            updateBodyScale()
        }

    /**
     * Subscribes to landscape context changes.
     */
    protected override fun doAdded() {
        super.doAdded()
        landscapeView.context.changeEvent.addListener(myContextChangeListener)
        // Reports creatures added before a width was given, e.g. by setSize.
        if (width < 1) {
            Log2.logSevere("width < 1")
        }
        updateBodyColorTransform()
    }

    override fun doRemoved() {
        landscapeView.context.changeEvent.removeListener(myContextChangeListener)
        super.doRemoved()
    }

    override fun doDispose() {
        // Teardown order: body disposed and unsubscribed, creature detached from its parent, a
        // running script cancelled, then the base disposal.
        _body.dispose()
        _body.eventQueue.removeListener(onBodyEvenet)

        parent?.removeChild(this)

        var script = script
        if (script != null) {
            if (script.running) {
                script.cancel()
            }
            script = null
        }

        super.doDispose()
    }

    companion object {
        @JvmField
        var creatureCount = 0
    }

}
