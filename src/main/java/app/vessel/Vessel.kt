/*
 * Models a sprite that floats on the ocean landscape. The constructor places it at a random depth,
 * sizes it and sets its horizontal speed, and placeAt puts it on or just beyond the visible or
 * landscape edges. launchScript attaches a VesselScript that moves it by vx on each tick, bobs and
 * rocks it with the wind, and reports its screen position to the water ripple tracker. The script
 * finishes at the scroll bounds. A touch action of 1 calls startMotion, after which the script
 * adds the motion chosen by motionMode on top of the bobbing. Adding the vessel to the stage
 * registers its reflection and context listener, and removing it unregisters them.
 */
package app.vessel

import app.core.Clock
import app.core.Size
import gl.particles.Vector2
import landscape2.LandscapeReflection
import landscape2.LandscapeView3
import app.random.RandomUtils
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.gl.actor.ClampedScrollScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import math.MathUtils
import app.vessel.Vessel.VesselCompanion.VesselInfo
import app.vessel.Vessel.VesselCompanion.VesselPlacement
import app.water.InteractiveRipple
import app.water.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeDelta
import ocean.OceanLandscape
import ocean.OceanLandscape2
import ocean.ParticleActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

abstract class Vessel(val life: OceanLandscape2, private val symbolName: String, info: VesselInfo) : LandscapeActor(life.view, checkNotNull(life.spriteTree.findDisplayObject(symbolName))) {
    var info = info
        private set
    var bobAmplitude = 0f
    var rotationAmplitude = 0f
    var waveFrequency = 0.005f
    var baseSpeed = 0f
    var startTime = 0L
        private set
    var tracking = true
    var started = false
        private set
    var rotationDirection = -1
        private set
    var motionMode = 1
    protected var soundName: String? = null
    var touchEnabled = true
    /**
     * The early return skips all recomputation when the scale is unchanged. Otherwise the clip
     * square has a side of twice the larger dimension, is centred horizontally and ends at y 0;
     * for example, width 10 and height 30 give Rectangle(-30, -60, 60, 60).
     */
    final override var scale = 1f
        set(value) {
            if (field == value) return
            field = value
            super.scale = value
            autoSizeAndHitArea()
            val r = max(width * 2, height * 2)
            clipRect = Rectangle(-r / 2, -r, r, r)
        }

    /**
     * Created in doStageAdded, so reading it before the first stage add throws
     * UninitializedPropertyAccessException.
     */
    lateinit var reflection: LandscapeReflection.Reflection
    protected var timeline: ParticleActor? = null

    /**
     * Position as a fraction of the full landscape width, mirrored unless direction is 2; for
     * example, screenX 300 of 1200 gives 0.25 for direction 2 and 0.75 otherwise.
     */
    val relativeScreenX: Float
        get() {
            val x = screenX / landscapeView.fullWidth
            return if (direction != 2) 1 - x else x
        }

    /**
     * Visible screen width projected to the vessel's depth, divided by its speed.
     */
    val worldSpeed: Float
            get() {
                // Global x 0 and the renderer's view width are converted into root-local
                // coordinates and projected at worldZ; their difference is the visible width in
                // world units.
                val pt = Vector2(0f, 0f)
                var x = life.view.projector.projectX(life.root.globalToLocal(pt, pt).components[0], worldZ)
                val pt2 = Vector2(context.renderer.getViewWidth().toFloat(), 0f)
                x = life.view.projector.projectX(life.root.globalToLocal(pt2, pt2).components[0], worldZ) - x
                x /= abs(info.size) * 1.5000001f
                return x
            }

    /**
     * Landscape width projected to the vessel's depth, divided by its speed.
     */
    val speedFactor: Float
        get() {
            var x = life.view.projector.projectX(0f, worldZ)
            x = life.view.projector.projectX(life.view.viewWidth(), worldZ) - x
            x /= abs(info.size) * 1.5000001f
            return x
        }

    private val oceanReflection: LandscapeReflection
        get() = (life.landscape as OceanLandscape).reflection

    /**
     * SCREEN and LANDSCAPE pick a random x inside the renderer view or the landscape. The
     * OFFSCREEN modes start at an edge chosen by direction and then shift worldX by half the
     * vessel's width.
     */
    open fun placeAt(mode: VesselPlacement) {
        when (mode) {
            VesselPlacement.SCREEN -> {
                val pt = Vector2(context.renderer.getViewWidth().toFloat() * RandomSource.instance.nextFloat(), 0f)
                screenX = life.root.globalToLocal(pt, pt).components[0]
            }
            VesselPlacement.LANDSCAPE -> screenX =
                    RandomUtils.lerp(0f, landscapeView.viewWidth())
            VesselPlacement.OFFSCREEN_INSTANT -> if (direction == 2) {
                val pt = Vector2(0f, 0f)
                screenX = life.root.globalToLocal(pt, pt).components[0]
                worldX -= width / 2
            } else {
                val pt = Vector2(context.renderer.getViewWidth().toFloat(), 0f)
                screenX = life.root.globalToLocal(pt, pt).components[0]
                worldX += width / 2
            }
            VesselPlacement.OFFSCREEN_LANDSCAPE -> if (direction == 2) {
                screenX = 0f
                worldX -= width / 2
            } else {
                screenX = landscapeView.viewWidth()
                worldX += width / 2
            }
            // Starts halfway between the edge OFFSCREEN_INSTANT uses and the landscape edge
            // OFFSCREEN_LANDSCAPE uses (0 or viewWidth).
            VesselPlacement.OFFSCREEN_DELAYED -> if (direction == 2) {
                val pt = Vector2(0f, 0f)
                screenX = life.root.globalToLocal(pt, pt).components[0] * 0.5f
                worldX -= width / 2
            } else {
                val pt = Vector2(context.renderer.getViewWidth().toFloat(), 0f)
                screenX = MathUtils.lerp(life.root.globalToLocal(pt, pt).components[0], landscapeView.viewWidth(), 0.5f)
                worldX += width / 2
            }
        }
    }

    /**
     * Only the first call has an effect. It records the rotation sign and the start time that
     * applyMotion measures from, and notifies the landscape once.
     */
    open fun startMotion(n: Int) {
        if (started) return
        started = true
        rotationDirection = n
        startTime = Clock.currentTimeMs()
        life.onVesselAdded(this)
    }

    open fun createScript(): VesselScript {
        return VesselScript(this)
    }

    protected open fun onContextDelta(delta: DeltaEvent?) {
    }

    /**
     * checkNotNull throws on a null event, and the cast throws if the delta is not a
     * LandscapeDelta. Visibility is refreshed only for full or light changes, but subclasses see
     * every delta.
     */
    private fun onLandscapeContextChange(event: DeltaEvent?) {
        checkNotNull(event)
        val d = event.delta as LandscapeDelta
        if (d.all || d.light) {
            updateVisibility()
        }
        onContextDelta(event)
    }

    /**
     * The light child follows the weather's light state, and the body is tinted for the vessel's
     * depth by filling a color transform through renderLayer before applying it.
     */
    protected open fun updateVisibility() {
        light?.isVisible = context.weather.isLightOn()
        val ct = body.requestColorTransform()
        context.renderLayer(ct, worldZ)
        body.applyColorTransform()
    }

    override fun doMotion(event: PixiEvent) {
        super.doMotion(event)
        // The event is marked stopped even when touch is disabled.
        event.stopped = true
        if (touchEnabled) {
            when (event.action) {
                0 -> {
                    val soundManager = landscapeView.context.getSoundHandle() ?: return
                    // Pan maps screenX across the full width to the range -1 to 1; for example,
                    // the middle gives 0.
                    soundName?.let { soundManager.startSound(it, 0.2f, screenX / landscapeView.fullWidth * 2 - 1) }
                }
                1 -> run {
                    val pt = Vector2()
                    localToGlobal(pt, pt)
                    // The rotation sign is -1 when the touch x2 lies left of the vessel's global
                    // origin, otherwise 1.
                    startMotion(if (event.x2 < pt.components[0]) -1 else 1)
                }
            }
        }
    }

    private var tween: Actor2dScript? = null
    private var light: DisplayObject? = (content as DisplayObjectContainer).getChildByNameOrNull("light")

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
        context.changeEvent.add(::onLandscapeContextChange)
        reflection = LandscapeReflection.Reflection(this)
        reflection.alpha = 0.4f
        oceanReflection.addReflection(reflection)
    }

    /**
     * Unregisters in the reverse order of doStageAdded and cancels the running script before the
     * base removal.
     */
    override fun doStageRemoved() {
        oceanReflection.removeReflection(reflection)
        context.changeEvent.remove(::onLandscapeContextChange)
        tween?.cancel()
        super.doStageRemoved()
    }

    fun launchScript() {
        val script = createScript()
        script.leftEdge = 0f
        script.rightEdge = landscapeView.viewWidth()
        // A cancelled script does not trigger exited(); the script is kept in tween so
        // doStageRemoved can cancel it.
        script.callback = app.script.MotionTween.MotionListener {
            if (!script.cancelled) exited()
        }
        runScript(script)
        tween = script
    }

    private val body: DisplayObject = (content as DisplayObjectContainer).getChildByNameOrNull("body") ?: content

    /**
     * Runs after light, tween and body are initialised, because Kotlin runs initialisers in text
     * order. The scale maps the content's measured x scale to 20 times scaleFactor times the
     * shared constant; for example, measured 2 and scaleFactor 10 give about 150. baseSpeed keeps
     * the signed starting speed that the motion modes decay from.
     */
    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
        worldY = 0f
        worldZ = RandomUtils.randomPowerLaw(info.zRange, info.exponent)
        val pt = Vector2()
        DisplayUtil.measureScale(content, pt)
        scale = 20 / pt.components[0] * info.scaleFactor * 1.5000001f
        vx = info.size * 1.5000001f * directionSign
        baseSpeed = vx
    }

    open class VesselScript(private val vessel: Vessel) : ClampedScrollScript(vessel) {
        private var startTimeOffset: Long = 0
        /**
         * Resting y for the bobbing, taken in onStart as the content y minus phase times the
         * unscaled height.
         */
        protected var bottomY = 0f
            private set
        private var elapsedTime = 0f
        protected val tracker: InteractiveRipple = vessel.life.water.touchSimulation
        protected var trackId = -1
            private set

        /**
         * Wind speed becomes a factor of 0 when it is infinite or NaN, otherwise WaterLayer.ratio
         * of it, with a floor of 0.1 after halving. Time here is in milliseconds since onStart, so
         * the default waveFrequency of 0.005 gives a wave period of about 1257 ms. Crossing the
         * max bound (direction 2) or the min bound (direction 1) clamps and finishes before any
         * bobbing.
         */
        protected fun applyWind(delta: Long, currentTime: Long, scaledHeight: Float) {
            val wind = vessel.context.weatherModel.wind
            var scale = wind.speed.value
            scale = if (scale.isInfinite() || scale.isNaN()) 0f else WaterLayer.ratio(wind.speed.value)
            val elapsedTime = currentTime - startTimeOffset
            actor.worldX += delta * actor.vx / 1000
            if (actor.direction == 2 && actor.worldX > getMaxX() || actor.direction == 1 && actor.worldX < getMinX()) {
                actor.worldX = MathUtils.clamp(actor.worldX, getMinX(), getMaxX())
                finish()
                return
            }
            scale = Math.max(0.1f, scale * 0.5f)
            // y and rotation are assigned absolutely on each tick, so the += offsets in
            // applyMotion stay non-cumulative. Each frame shows the bob plus the current motion
            // offset.
            actor.content.y = bottomY - sin((elapsedTime * vessel.waveFrequency + cos((elapsedTime * vessel.waveFrequency).toDouble()).toFloat() * 0.2f).toDouble()).toFloat() * scaledHeight * scale * vessel.bobAmplitude
            // The same wave shifted by 0.4π, with an amplitude of 0.1π radians before scaling.
            actor.content.rotation = -sin(((elapsedTime * vessel.waveFrequency + PI.toFloat() * 0.4f) +
                    cos((elapsedTime * vessel.waveFrequency + PI.toFloat() * 0.4f).toDouble()).toFloat() * 0.2f).toDouble()).toFloat() * PI.toFloat() * 0.1f * scale * vessel.rotationAmplitude
        }

        /**
         * dy runs from 0 to 1 over each mode's duration in seconds, and the script finishes once
         * it passes 1. Mode 2 lasts 4 s, and at 2 s it lowers the vessel by 0.24375 heights. Mode
         * 3 lasts clamp(scaleFactor/14, 1, 2) times 6 s, for example 9 s for scaleFactor 21. Mode
         * 4 lasts 12 s. Mode 5 lasts scaleFactor/15 s. In each mode vx decays linearly toward 0.
         */
        open fun applyMotion(currentTime: Long, scaledHeight: Float) {
            val elapsedTime = (currentTime - vessel.startTime) * 0.001f
            // Movement after startMotion(), chosen by the vessel's motion mode
            when (vessel.motionMode) {
                2 -> {
                    val dy = elapsedTime / 4f
                    actor.content.y += (dy.toDouble().pow(4.0).toFloat() * 1.5f + 0.3f * dy) * actor.height
                    actor.content.rotation += dy.toDouble().pow(3.0).toFloat() * PI.toFloat() * 1f
                    actor.vx = vessel.baseSpeed * (1 - dy)
                    if (dy > 1) finish()
                }
                3 -> {
                    val dy = elapsedTime / (MathUtils.clamp(vessel.info.scaleFactor / 14f, 1f, 2f) * 6f)
                    actor.content.y += dy.toDouble().pow(3.0).toFloat() * 1f * actor.height
                    actor.content.rotation += dy.toDouble().pow(2.0).toFloat() * PI.toFloat() * 1.5f * vessel.rotationDirection * actor.directionSign
                    actor.vx = abs(vessel.baseSpeed) * (1 - dy) * vessel.directionSign
                    if (dy > 1) finish()
                }
                4 -> {
                    val dy = elapsedTime / 12f
                    actor.content.y += (dy.toDouble().pow(3.0).toFloat() * 1.8f + 0.3f * dy) * scaledHeight
                    actor.content.rotation += dy.toDouble().pow(3.0).toFloat() * PI.toFloat() * 1f * vessel.rotationDirection * actor.directionSign
                    actor.vx = vessel.baseSpeed * (1 - dy)
                    if (dy > 1) finish()
                }
                5 -> {
                    val dy = elapsedTime / (vessel.info.scaleFactor / 15f)
                    actor.content.y += dy.toDouble().pow(4.0).toFloat() * 1.5f * actor.height
                    actor.content.rotation += dy.toDouble().pow(3.0).toFloat() * PI.toFloat() * 1f
                    actor.vx = vessel.baseSpeed * (1 - dy)
                    if (dy > 1) finish()
                }
                else -> finish()
            }
        }

        override fun onFinish() {
            super.onFinish()
            // trackId comes from onStart; it stays -1 if the script finished without starting.
            if (vessel.tracking) tracker.removeTouch(trackId)
        }

        override fun onStart() {
            super.onStart()
            bottomY = actor.content.y - vessel.info.phase * (actor.height / actor.scale)
            startTimeOffset = Clock.currentTimeMs()
            if (vessel.tracking) trackId = tracker.allocateId()
        }

        override fun onTick(delta: Long) {
            val currentTime = Clock.currentTimeMs()
            val scaledHeight = actor.height / actor.scale
            applyWind(delta, currentTime, scaledHeight)
            if (vessel.started) applyMotion(currentTime, scaledHeight)
            // The tracker receives the screen position normalised by the water view's full width
            // and height on each tick.
            if (vessel.tracking) {
                val pt = Vector2(actor.screenX, actor.screenY)
                pt.components[0] = pt.components[0] / vessel.life.water.landscapeView.fullWidth
                pt.components[1] = pt.components[1] / vessel.life.water.landscapeView.fullHeight
                tracker.updateTouch(vessel.life.water, pt, trackId)
            }
            // Seconds accumulated from tick deltas since the script began, used to drive the
            // optional particle timeline.
            elapsedTime += delta * 0.001f
            vessel.timeline?.setTime(elapsedTime)
        }

    }

    companion object VesselCompanion {
        /**
         * Like speedFactor, for the power mean of the z range bounds.
         */
        fun calculateSpeed(view: LandscapeView3, v: VesselInfo): Float {
            // Power mean with power exponent+1; for example, z range 1 to 3 with exponent 1 gives
            // sqrt((1+9)/2), about 2.236.
            val n = v.exponent + 1
            val z = ((v.zRange.min.pow(n) + v.zRange.max.pow(n)) * 0.5f).pow(1 / n)
            val pt = view.projector.projectX(0f, z)
            val l = view.projector.projectX(view.viewWidth(), z) - pt
            return l / (abs(v.size) * 1.5000001f)
        }

        public enum class VesselPlacement {
            SCREEN,
            LANDSCAPE,
            OFFSCREEN_INSTANT,
            OFFSCREEN_LANDSCAPE,
            OFFSCREEN_DELAYED;
        }

        /**
         * Only the absolute value of size enters the speed divisions, while its sign carries into
         * vx.
         */
        open class VesselInfo(val height: Float, var size: Float, var zRange: Size, val exponent: Float, val scaleFactor: Int, val index: Int, val phase: Float)
    }

    override var direction: Int
        get() {
            return super.direction
        }
        set(n) {
            super.direction = n
            vx = info.size * 1.5000001f * directionSign
            baseSpeed = vx
        }
}
