/*
 * Places a landscape's display layer on screen from a scale-and-pan transform. The transform is
 * either the user transform stored on the landscape or a default one computed from the view
 * manifest's size, undisclosed area and pivots. onInit sizes the view from the manifest times the
 * density, then onRefresh and updateLayerTransform scale and move landscapeLayer, with clampPan
 * holding pan inside bounds built from the full size, the parallax step and the manifest's pan
 * limits. Zooming, panning and animation all edit the one object returned by getTransformForEdit,
 * and each direct edit first cancels a running frame-timer animation. Tilt angles feed a parallax
 * pan offset, and the sky mask, horizon and occlusion sampling all follow the same layer
 * placement.
 */
package landscape2

import animator.Interpolator
import app.core.Clock
import app.core.DebugFlags
import gl.particles.Projection2
import gl.particles.Vector2
import gradient.SkyModel
import moon.MoonGlowContainer
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.sky.ClassicSkyPart
import app.telemetry.CrashReporting
import math.MathUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * checkNotNull throws at construction when landscape.info is null and no viewInfo is passed.
 */
open class LandscapeView3(landscape: Landscape, val viewInfo: LandscapeViewInfo = checkNotNull(landscape.info).getDefaultView()) : LandscapePart(landscape, null) {
    /**
     * Created once in onAttached and kept across later detach and attach cycles.
     */
    private var skyLayer: MoonGlowContainer? = null

    /**
     * Hit tester for the view.
     */
    private var hitTester: ShapeHitTester? = null

    /**
     * Orientation the default transform was computed for
     */
    private var orientation = 0

    /**
     * Lazy initialized
     */
    @JvmField
    var defaultTransform: LandscapeTransform? = null

    /**
     * Private copy of the transform the running animation ends at; null makes frameListener run
     * toward defaultTransform instead.
     */
    private var animationTarget: LandscapeTransform? = null

    /**
     * True only between animateTransform and stopAnimation; while it is true, frameListener is
     * registered on the renderer's frame timer.
     */
    private var animating = false

    /**
     * Linear progress from 0 to 1, clamped to 1 on the last frame.
     */
    private var animationProgress = 0f

    /**
     * Invoked by markAnimationDone after the final frame; cancelAnimation stops without invoking
     * it.
     */
    private var animationEnd: (() -> Unit)? = null

    /**
     * Only stored and read back through setPanLocked and isPanLocked; no method here reads it when
     * panning.
     */
    private var panLocked = false

    /**
     * Tilt offset from setTiltAngles in manifest units; computePanOffset multiplies it by density
     * and the parallax factor. Null until the first tilt change.
     */
    var panOffset: Vector2? = null
        private set

    /**
     * Never assigned here; read it only after hasProjector returns true.
     */
    lateinit var projector: Projection2

    /**
     * Fired through refreshAndNotify by zoomAt and setPan, but not by panBy or setUserTransform.
     */
    @JvmField
    var changedSignal = EventDispatcher2()

    /**
     * Fired from onDone after the superclass's onDone has run.
     */
    @JvmField
    var finished = EventDispatcher2()

    /**
     * Supplies the sky model used as the sky mask, through getSky().skyModel; onInit adds it
     * before landscapeLayer.
     */
    @JvmField
    var hudLayer = ClassicSkyPart()

    /**
     * The child whose display object updateLayerTransform and onRefresh scale and move by the
     * current transform.
     */
    @JvmField
    val landscapeLayer = LandscapeView()

    /** [landscapeLayer], the part that a landscape's part tree is added to, under the names the landscapes use. */
    val rootPart: LandscapeView
        get() = landscapeLayer
    /**
     * The same object as rootPart, typed as LandscapePart.
     */
    val rootGroup: LandscapePart
        get() = landscapeLayer

    /**
     * Landscape width in view pixels, -1 when unknown
     */
    @get:JvmName("fullWidthValue")
    var fullWidth = -1
        /**
         * Set by onInit to the manifest width times the density, truncated to Int, or by
         * setFullWidth.
         */
        private set

    /**
     * Landscape height in view pixels, -1 when unknown
     */
    @get:JvmName("fullHeightValue")
    var fullHeight = -1
        /**
         * Set by onInit to the manifest height times the density, truncated to Int, or by
         * setFullHeight.
         */
        private set

    /**
     * When true, every layer placement in onRefresh and updateLayerTransform also resizes the sky
     * mask.
     */
    private var autoSkyMask = true

    /**
     * Returned by getScaleFactor and used to convert manifest units to view units everywhere.
     * setDensity neither refreshes nor recomputes fullWidth and fullHeight.
     */
    private var density = 1.3333334f

    private var baseScale3 = 1f

    /**
     * Reused snapshot of the transform an animation starts from, filled by animateTransform.
     */
    private val animationStart = LandscapeTransform()

    /**
     * Maps linear animationProgress to the blend factor frameListener applies.
     */
    private val interpolator = Interpolator()

    /**
     * Animation progress per elapsed tick unit
     */
    private var animationSpeed = 0.001f

    /**
     * x pan ratio to be set when the view is applied to screen size
     */
    private var panRatioX = Float.NaN

    /**
     * While true, onRefresh discards a stored user transform whose scaled width falls short of the
     * screen; while false, a stored user transform is used as it is.
     */
    private var userTransformAllowed = true

    /**
     * parallaxOffset and parallaxScale only feed getParallaxFactor; their setters do not refresh.
     */
    private var parallaxOffset = 1f
    private var parallaxScale = 500f

    /**
     * Shared result vector of computePanOffset, overwritten on each call, so callers must read it
     * before calling again.
     */
    private val scratchPan = Vector2()
    /**
     * Maximum tilt shift per axis in manifest units. When pan is compensated, it also raises the
     * minimum scale and widens the pan bounds.
     */
    val parallaxStep = Vector2(40f, 10f)
    /**
     * Last tilt angles, kept so that setTiltAngles ignores a repeated value.
     */
    private val tiltAngles = Vector2(0f, 0f)

    init {
        name = "landscapeView"
    }

    /**
     * Moves this part's own display object by the parallax offset for the parent's scale,
     * multiplied by the landscape layer's scale. Returns quietly without a layer dob but throws
     * when this part has none.
     */
    override fun updatePosition() {
        val distance = resolveParentScale()
        val layer = landscapeLayer.dob ?: return
        val scale3 = layer.scale

        // With a NaN distance, computePanOffset returns zero and the part is placed at the origin.
        val xy = computePanOffset(distance)
        xy.x = xy.x * scale3
        xy.y = xy.y * scale3

        val dob = dob ?: throw IllegalStateException("Required value was null.")
        dob.x = xy.x
        dob.y = xy.y
    }

    open fun setDensity(value: Float) {
        density = value
    }

    /**
     * Returns itself, so parts that look up their inherited context land on this view.
     */
    override fun getInheritedContext(): LandscapeView3 {
        return this
    }

    /**
     * Samples 8 points on a circle around the given screen point
     */
    protected open fun computeOcclusion(screenX: Float, screenY: Float, radius: Float): Float {
        // Tests 8 points at angles 0, π/4 and so on around the centre. Points whose y exceeds the
        // horizon count as 1 without a hit test, others through sampleHit, and the result is 1
        // minus the mean. With 3 points counting 1 the result is 1 − 3/8 = 0.625; with radius 0
        // all 8 samples are the centre point.
        val horizonY = getHorizonY()
        var occlusion = 0f
        val count = 8
        // 2π divided by 8 gives π/4 radians between samples.
        val step = 1 / count.toFloat() * PI.toFloat() * 2f
        for (i in 0 until count) {
            val angle = i * step
            val x = screenX + sin(angle) * radius
            val y = screenY + cos(angle) * radius
            val localPoint = Vector2(x, y)
            var value: Float
            if (localPoint.y > horizonY) {
                value = 1f
            } else {
                value = sampleHit(localPoint.x, localPoint.y)
            }
            occlusion += value
        }
        occlusion = 1f - occlusion / count
        return occlusion
    }

    /**
     * Converts a global point into landscapeLayer's local space, subtracts the pan offset, divides
     * by density to reach manifest units and asks the hit tester. Returns 1 when the point is
     * above the boundary, otherwise 0, including when no hit tester is set.
     */
    protected open fun sampleHit(screenX: Float, screenY: Float): Float {
        val globalPoint = Vector2(screenX, screenY)
        val layer = landscapeLayer.dob ?: throw IllegalStateException("Required value was null.")
        // The same vector is passed as both the input and the destination of the conversion.
        val localPoint = layer.globalToLocal(globalPoint, globalPoint)

        // With NaN the offset branch in computePanOffset is skipped, so the vector returned here
        // is zero.
        val skyPan = computePanOffset(Float.NaN)
        localPoint.x = localPoint.x - skyPan.x
        localPoint.y = localPoint.y - skyPan.y

        val scale3 = 1f / density
        localPoint.x = localPoint.x * scale3
        localPoint.y = localPoint.y * scale3

        val tester = hitTester
        var value = 0f
        if (tester != null && tester.isPointAboveBoundary(localPoint)) {
            value = 1f
        }
        return value
    }

    /**
     * Sizes the sky mask to the screen width and down to the horizon's on-screen y. Example:
     * layer.y −200, horizon height 600 and layer scale 1.5 give a mask height of −200 + 900 = 700,
     * plus the parallax margin when pan is compensated. When the size is unknown the full view
     * height is used, and a non-positive height leaves the mask untouched.
     */
    protected open fun updateSkyMask() {
        val lvw = landscape.viewWidth
        val lvh = landscape.viewHeight
        val skyMask = getSkyMask()
        val maskWidth = lvw.toFloat()
        val viewHeight = lvh.toFloat()
        val layer = landscapeLayer.dob ?: throw IllegalStateException("Required value was null.")
        val scale3 = layer.scale
        var maskHeight: Float
        if (fullWidth != -1 && fullHeight != -1) {
            val horizonHeight = getHorizonHeight() * scale3
            maskHeight = layer.y + horizonHeight
            val compensation = parallaxStep.y * getScaleFactor() * scale3
            if (context.isPanCompensated()) {
                maskHeight += compensation
            }
        } else {
            maskHeight = viewHeight
        }
        if (maskHeight <= 0) {
            return
        }
        val skyScale = skyMask.scale
        // Sizes are divided by the mask's own scale to turn screen pixels into sky-model units.
        skyMask.setSize(maskWidth / skyScale, maskHeight / skyScale)

        // For auto-masked manifests, brightness starts at the view height in sky units and is
        // raised to the mask height when the mask is taller.
        if (getInheritedContext().viewInfo.manifest.wasSkyAutoMasked) {
            skyMask.brightness = viewHeight / skyScale
        }

        if (skyMask.height > skyMask.brightness && getInheritedContext().viewInfo.manifest.wasSkyAutoMasked) {
            skyMask.brightness = skyMask.height
        }

        // The sun height override follows the shorter screen side.
        skyMask.setSunHeightOverride(MathUtils.min(lvw, lvh).toFloat() / skyScale)
        skyMask.setPoint(0f, 0f)
        skyMask.update()
    }

    /**
     * Places the layer from getCurrentTransform: centred horizontally plus pan.x, and
     * bottom-aligned to effectiveHeight plus pan.y. Example: view width 1080, full width 2000 and
     * scale 0.6 give x = 540 − 600 + pan.x = −60 + pan.x. Does nothing while the size is unknown
     * or the layer has no display object.
     */
    protected open fun updateLayerTransform() {
        val lfw = fullWidth.toFloat()
        val lfh = fullHeight.toFloat()

        if (lfw == -1f || lfh == -1f) {
            return
        }

        val layer = landscapeLayer.dob ?: return

        val transform = getCurrentTransform()
        layer.scale = transform.scale
        layer.x = landscape.viewWidth / 2f - lfw * transform.scale / 2f + transform.pan.x
        // ceil rounds the top edge up to a whole pixel.
        layer.y = ceil(landscape.effectiveHeight - lfh * transform.scale + transform.pan.y).toFloat()

        if (autoSkyMask) {
            updateSkyMask()
        }
    }

    /** Whether the view knows its scale in pixels per meter, which parts placed in meters need. */
    fun hasMetrics(): Boolean = !viewInfo.pixelsPerMeter.isNaN()

    /**
     * Returns (parallaxScale + parallaxOffset) / (skyScale3 + parallaxOffset), or 1 for NaN. With
     * the defaults 500 and 1 and a skyScale3 of 99, the factor is 501 / 100 = 5.01.
     */
    fun getParallaxFactor(skyScale3: Float): Float {
        var factor = 1f
        if (!skyScale3.isNaN()) {
            factor = (parallaxScale + parallaxOffset) / (skyScale3 + parallaxOffset)
        }
        return factor
    }

    fun computeOcclusionAt(screenX: Float, screenY: Float, radius: Float): Float {
        return computeOcclusion(screenX, screenY, radius)
    }

    /**
     * Returns 1 when the layer is unattached or the manifest has no horizon level. Otherwise the
     * horizon row times the density, truncated to an integer, is mapped from the container's local
     * space to global y.
     */
    fun getHorizonY(): Float {
        val globalY = 1f
        if (!landscapeLayer.attached) return globalY
        val horizonLevel = viewInfo.manifest.getHorizonLevel()
        if (horizonLevel == -1) return globalY
        val horizonY = horizonLevel * getScaleFactor()
        val localPoint = Vector2(0f, horizonY.toInt().toFloat())
        return (landscapeLayer as LandscapePart).getContainer().localToGlobal(localPoint).y
    }

    /** Top of the land in the view's own units: the horizon row, or 0 where the view sets none. */
    fun topY(): Float {
        // Unlike getHorizonY, this value is neither truncated nor mapped to global space.
        val horizonLevel = viewInfo.manifest.getHorizonLevel()
        return if (horizonLevel == -1) 0f else horizonLevel * getScaleFactor()
    }

    /** The full view's size in its own units. */
    fun viewWidth(): Float = fullWidth.toFloat()

    fun viewHeight(): Float = fullHeight.toFloat()

    /** The landscape's view (screen) size, which layers covering the whole view take. */
    fun getViewWidth(): Float = landscape.getViewWidth().toFloat()

    fun getViewHeight(): Float = landscape.getViewHeight().toFloat()

    fun hasProjector(): Boolean {
        return this::projector.isInitialized
    }

    fun getFullHeight(): Int {
        return fullHeight
    }

    /**
     * Resetting orientation to 0 makes the following refresh treat any other landscape orientation
     * as a change and rebuild the default transform.
     */
    override fun onAttached() {
        if (skyLayer == null) {
            val skyLayer = MoonGlowContainer()
            addChild2(skyLayer)
            this.skyLayer = skyLayer
        }

        orientation = 0
        refresh()
    }

    /**
     * Cancelling commits the animation's end state, so a detached view keeps the target transform.
     */
    override fun onDetach() {
        if (animating) cancelAnimation()
    }

    override fun onDone() {
        super.onDone()
        finished.fire()
    }

    /**
     * Skips the refresh while the landscape is hidden or its view size is unknown. Sun diameter
     * example: on a 1080 × 1920 view, the results are min(1080 × 0.15 / 66 ≈ 2.45, 1920 × 0.1 / 66
     * ≈ 2.91) ≈ 2.45.
     */
    override fun onRefresh() {
        val landscape = landscape

        val lvw = landscape.viewWidth
        val lvh = landscape.viewHeight

        if (!landscape.isVisible || lvw == -1 || lvh == -1) return

        val skyMask = getSkyMask()

        val skyShort = min(lvw, lvh)
        val skyLong = max(lvw, lvh)

        skyMask.sunDiameter = minOf(skyShort * 0.15 / 66, skyLong * 0.1 / 66).toFloat()

        val lfw = fullWidth
        val lfh = fullHeight

        val info = viewInfo.landscapeInfo
        // On an orientation change, any animation is cancelled and the default object is dropped,
        // so computeDefaultTransform builds a fresh one for the new orientation.
        if (orientation != landscape.orientation) {
            orientation = landscape.orientation
            if (animating) cancelAnimation()
            defaultTransform = null
        }

        // Without a known size only the sky mask can be updated; the layer is left where it is.
        if (lfw == -1 || lfh == -1) {
            if (autoSkyMask) {
                updateSkyMask()
            }
        } else {

            // Recomputed on every refresh, so screen or parallax changes reach the default
            // transform.
            var transform = computeDefaultTransform()

            val userTransform = getUserTransform()
            if (userTransform != null) {
                // Discards a user transform that leaves the layer narrower than the screen.
                // Example: full width 2000 at scale 0.5 gives 1001 < 1080, so the stored
                // transforms are cleared, the info is invalidated and a ReapplyTransformTask is
                // queued on the main thread clock, while this refresh goes on with the default
                // transform.
                if (userTransformAllowed && userTransform.scale * lfw + 1 < lvw) {
                    CrashReporting.recordException(RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                    landscape.transform = null
                    info.getOrientationInfo(landscape.orientation).transform = null
                    info.invalidateAll()
                    val mainInfo = info.mainInfo
                    Clock.mainThreadInstance().addTask(ReapplyTransformTask(mainInfo, landscape))
                } else {
                    transform = userTransform
                }
            }

            val scale = transform.scale

            // A set pan ratio overrides pan.x: 0 gives +clamp, 0.5 gives 0 and 1 gives −clamp.
            // getTransformForEdit creates a user transform when none exists, and scale still comes
            // from the transform chosen above.
            if (!panRatioX.isNaN()) {
                transform = getTransformForEdit()
                val panClampX = clampPanX(scale)
                transform.pan.x = (0.5f - panRatioX) * panClampX * 2
                clampPan(transform)
            }

            // Same placement as updateLayerTransform, using the transform chosen here rather than
            // getCurrentTransform.
            val layer = landscapeLayer.dob ?: throw IllegalStateException("Required value was null.")
            layer.scale = scale
            layer.x = lvw / 2f - lfw * scale / 2f + transform.pan.x
            layer.y = ceil((landscape.effectiveHeight - lfh * scale + transform.pan.y).toDouble()).toFloat()

            if (autoSkyMask) {
                updateSkyMask()
            }
        }
        // Lets every part with its own display object redo its layout after the layer moved.
        invalidateTree(this)
    }

    /**
     * Requires a non-NaN ratio; setPan then cancels any animation, clamps and fires changedSignal.
     */
    private fun applyPanRatioX() {
        check(!panRatioX.isNaN()) { "myXPanRatio is NaN" }
        val transform = getTransformForEdit()
        val panClampX = clampPanX(transform.scale)
        setPan((0.5f - panRatioX) * panClampX * 2, transform.pan.y)
    }

    private fun setPan(x: Float, y: Float) {
        if (animating) cancelAnimation()

        val transform = getTransformForEdit()
        transform.pan.x = x
        transform.pan.y = y

        clampPan(transform)
        refreshAndNotify()
    }

    /**
     * Updates the parts that have their own display object, descending into the others
     */
    private fun invalidateTree(part: LandscapePart?) {
        // A group is always descended, even when it has its own display object.
        if (part == null) return
        if (!part.isGroup() && part.dob != null) {
            part.onDone()
            return
        }
        val children = part.children
        for (i in 0 until children.size) {
            invalidateTree(children[i])
        }
    }

    /**
     * Reads the callback before stopping, and stopAnimation clears the animating flag first, so
     * the callback can start a new animation without cancelling itself.
     */
    private fun markAnimationDone() {
        val end = animationEnd
        stopAnimation()
        end?.invoke()
    }

    override fun onDispose() {
        super.onDispose()
        // The projector is only touched when it was ever assigned.
        if (this::projector.isInitialized) {
            projector.onUpdate()
        }
    }

    /**
     * Returns the stored user transform itself. When there is none, it stores a copy of
     * defaultTransform on the landscape, so edits never change the default. Throws until a refresh
     * with a known size has built defaultTransform.
     */
    fun getTransformForEdit(): LandscapeTransform {
        var result = getUserTransform()
        if (result == null) {
            val default = defaultTransform ?: throw IllegalStateException("defaultTransform is null")
            result = LandscapeTransform(default)
            landscape.transform = result
        }
        return result
    }

    /**
     * Reuses the existing container or creates a named fallback, then inserts it at index 0 of the
     * parent's container so it sits below its siblings. Throws when there is no parent container.
     */
    override fun createDob() {
        var fallback = containerValue
        if (fallback == null) {
            fallback = DisplayObjectContainer()
            fallback.name = "landscape.view"
            fallbackDob = fallback
            setContainer(fallback)
        }

        checkNotNull(parent?.getContainer()).addChildAt(fallback, 0)
        dob = fallback
    }

    override fun onInit() {
        // Example: a manifest width of 1500 at density 2 gives a full width of 3000. hudLayer is
        // added before landscapeLayer.
        fullWidth = (viewInfo.manifest.width * getScaleFactor()).toInt()
        fullHeight = (viewInfo.manifest.height * getScaleFactor()).toInt()
        addChild2(hudLayer)
        addChild2(landscapeLayer)
    }

    /**
     * Neither size setter refreshes the layer or rebuilds the default transform.
     */
    fun setFullHeight(value: Int) {
        fullHeight = value
    }

    fun setFullWidth(value: Int) {
        fullWidth = value
    }

    /**
     * A changed step refreshes at once, because it enters the minimum scale, the default transform
     * and the pan bounds.
     */
    fun setParallaxStep(x: Float, y: Float) {
        if (parallaxStep.x == x && parallaxStep.y == y) {
            return
        }
        parallaxStep.x = x
        parallaxStep.y = y
        refresh()
    }

    fun setPanLocked(value: Boolean) {
        if (panLocked == value) {
            return
        }
        panLocked = value
    }

    fun setParallaxScale(value: Float) {
        if (parallaxScale == value) {
            return
        }
        parallaxScale = value
    }

    fun setParallaxOffset(value: Float) {
        if (parallaxOffset == value) {
            return
        }
        parallaxOffset = value
    }

    /**
     * Shifts the view by the sine of the tilt angles scaled by the parallax step
     */
    fun setTiltAngles(x: Float, y: Float) {
        // Example: x = π/6 with a step of 40 gives an offset of sin(π/6) × 40 = 20. The offset
        // only shifts parts through computePanOffset when pan is compensated, and an unchanged
        // offset skips the tree update.
        if (tiltAngles.x == x && tiltAngles.y == y) {
            return
        }
        tiltAngles.x = x
        tiltAngles.y = y
        val offsetX = (sin(x.toDouble()) * parallaxStep.x).toFloat()
        val offsetY = (sin(y.toDouble()) * parallaxStep.y).toFloat()
        var offset = panOffset
        if (offset == null) {
            offset = Vector2(0f, 0f)
            panOffset = offset
        } else if (offset.x == offsetX && offset.y == offsetY) {
            return
        }
        offset.x = offsetX
        offset.y = offsetY
        invalidateTree(this)
    }

    fun setHitTester(value: ShapeHitTester?) {
        hitTester = value
    }

    fun setUserTransformAllowed(value: Boolean) {
        userTransformAllowed = value
    }

    fun setAutoSkyMask(value: Boolean) {
        if (autoSkyMask == value) {
            return
        }
        autoSkyMask = value
        refresh()
    }

    /**
     * NaN turns the ratio off. Otherwise it is applied at once when a default transform exists, or
     * else at the next onRefresh.
     */
    fun setPanRatioX(value: Float) {
        panRatioX = value
        if (!value.isNaN() && defaultTransform != null) {
            applyPanRatioX()
        }
    }

    public override fun getScaleFactor(): Float {
        return density
    }

    fun isSizeValid(): Boolean {
        return fullWidth != -1 && fullHeight != -1
    }

    fun getHorizonHeight(): Int {
        // Without a horizon level the full height is returned; otherwise the scaled row is
        // truncated to Int.
        if (viewInfo.manifest.getHorizonLevel() == -1) {
            return fullHeight
        }
        return (viewInfo.manifest.getHorizonLevel() * getScaleFactor()).toInt()
    }

    fun getSkyMask(): SkyModel {
        return hudLayer.getSky().skyModel
    }

    fun isUserTransformAllowed(): Boolean {
        return userTransformAllowed
    }

    fun getCurrentTransform(): LandscapeTransform {
        // Falls back to the default transform, which is computed on demand and throws while the
        // size is unknown.
        var result = getUserTransform()
        if (result == null) {
            result = getOrDefaultTransform()
        }

        return result
    }

    fun getUserTransform(): LandscapeTransform? {
        val landscape = this.landscape
        return landscape.transform
    }

    fun isAutoSkyMask(): Boolean {
        return autoSkyMask
    }

    fun getFullWidth(): Int {
        return fullWidth
    }

    fun getCurrentScale(): Float {
        val transform = getCurrentTransform()
        return transform.scale
    }

    fun isPanLocked(): Boolean {
        return panLocked
    }

    private fun getOrDefaultTransform(): LandscapeTransform {
        var result = defaultTransform
        // computeDefaultTransform also stores its result in defaultTransform.
        if (result == null) {
            result = computeDefaultTransform()
        }
        return result
    }

    /**
     * Clamps the scale to between minScale and 4× minScale (8× with verbose logging) and keeps the
     * point under the cursor fixed. Example: view width 1080, full width 2000, step 40 and density
     * 2 give minScale 1080 / 1840 ≈ 0.587. At ratio 2, a point 100 px right of the layer's pan
     * centre moves pan.x by −100.
     */
    fun zoomAt(scale2: Float, pointX: Float, pointY: Float) {
        var scale2 = scale2
        if (animating) cancelAnimation()

        val transform = getTransformForEdit()

        val minScale = landscape.viewWidth / (fullWidth - parallaxStep.x * getScaleFactor() * 2)
        if (scale2 < minScale) {
            scale2 = minScale
        }

        val maxScale = minScale * (if (DebugFlags.verboseLogging) 8 else 4)
        if (scale2 > maxScale) {
            scale2 = maxScale
        }

        val ratio = scale2 / transform.scale
        transform.scale = scale2
        transform.pan.x = transform.pan.x - (pointX - landscape.viewWidth / 2f - transform.pan.x) * (ratio - 1)
        // Vertical zoom is anchored to effectiveHeight, the bottom edge the layer is aligned to.
        transform.pan.y = transform.pan.y - (ratio - 1) * (pointY - landscape.effectiveHeight - transform.pan.y)
        clampPan(transform)
        refreshAndNotify()
    }

    /**
     * Snapshots the current transform and copies the target, so later changes to the caller's
     * object do not affect the animation. A null target animates toward defaultTransform. At the
     * default speed of 0.001, the animation spans 1000 elapsed units.
     */
    fun animateTransform(transform: LandscapeTransform?, speed: Float = 0.001f, done: (() -> Unit)?) {
        if (animating) cancelAnimation()

        animationStart.assign(getCurrentTransform())
        var target = transform
        if (target != null) {
            val copy = LandscapeTransform()
            copy.assign(target)
            target = copy
        }
        animationTarget = target
        animationProgress = 0f
        animationSpeed = speed
        animating = true
        animationEnd = done
        context.renderer.frameTimer.tickEvent.addListener(frameListener)
    }

    /**
     * Places the layer directly and, unlike zoomAt, does not fire changedSignal.
     */
    fun panBy(dx: Float, dy: Float) {
        if (animating) cancelAnimation()

        val transform = getTransformForEdit()
        transform.pan.x = transform.pan.x + dx
        transform.pan.y = transform.pan.y + dy
        clampPan(transform)
        updateLayerTransform()
    }

    /**
     * Stores a copy of the given transform's pan and scale, so the caller's object is never
     * clamped or kept. Null clears the user transform and returns the layer to the default.
     */
    fun setUserTransform(transform: LandscapeTransform?) {
        if (transform == null) {
            landscape.transform = null
        } else {
            val transform2 = LandscapeTransform()
            transform2.pan.set(transform.pan)
            transform2.scale = transform.scale
            landscape.transform = transform2

            clampPan(transform2)
        }

        updateLayerTransform()
    }

    /**
     * Returns zero unless pan is compensated, skyScale3 is not NaN and a tilt offset exists.
     * Example: offset.x 20, density 2 and factor 5.01 give x = −200.4.
     */
    fun computePanOffset(skyScale3: Float): Vector2 {
        val dst = scratchPan
        dst.x = 0f
        dst.y = 0f

        val factor = getParallaxFactor(skyScale3)
        if (context.isPanCompensated() && !skyScale3.isNaN()) {
            val offset = panOffset
            if (offset != null) {
                dst.x = dst.x - offset.x * getScaleFactor() * factor
                dst.y = dst.y - offset.y * getScaleFactor() * factor
            }
        }
        return dst
    }

    /**
     * Fills and reuses the defaultTransform object and throws while the size is unknown. In mode 4
     * without auto sky mask it covers the stage with no pan. Otherwise it fits the width, widened
     * by the parallax margin when compensated, and then fits the orientation's undisclosed area.
     * pan.x centres the pivot, pan.y follows the pivot, and the result is clamped.
     */
    fun computeDefaultTransform(): LandscapeTransform {
        if (fullWidth == -1 || fullHeight == -1) {
            throw IllegalStateException("width or height is -1")
        }
        if (defaultTransform == null) {
            defaultTransform = LandscapeTransform()
        }
        val transform = checkNotNull(defaultTransform)

        val scaleFactor = getScaleFactor()
        val info = viewInfo.landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.")
        val infoPortrait = info.getOrientationInfo(1)
        val infoCurrent = info.getOrientationInfo(landscape.orientation)
        val stageModel = landscape.stage ?: throw IllegalStateException("Required value was null.")

        if (context.mode == 4 && !autoSkyMask) {
            transform.pan.x = 0f
            transform.pan.y = 0f

            val scaleX = stageModel.width.toFloat() / fullWidth
            val scaleY = stageModel.height.toFloat() / fullHeight
            // Taking the larger ratio makes the landscape cover the whole stage on both axes.
            transform.scale = max(scaleX, scaleY)
            return transform
        }

        transform.scale = stageModel.width.toFloat() / fullWidth

        if (context.isPanCompensated()) {
            // Example: a stage width of 1080 over 2000 − 40 × 2 × 2 = 1840 gives about 0.587,
            // leaving room for the tilt shift on both sides.
            transform.scale = stageModel.width / (fullWidth - parallaxStep.x * scaleFactor * 2f)
        }

        if (infoCurrent != null) {
            val undisclosedSize = infoCurrent.undisclosedSize
            val containerHeight = landscape.effectiveHeight - context.bottomMargin()

            // Example: 1080 / (900 × 2) = 0.6 and 1500 / (1000 × 2) = 0.75; the smaller value,
            // 0.6, is kept, and it is then raised to minScale if it falls below.
            val scaleX = landscape.viewWidth / (undisclosedSize.x * scaleFactor)
            transform.scale = scaleX
            val scaleY = containerHeight / (undisclosedSize.y * scaleFactor)
            if (scaleX > scaleY) {
                transform.scale = scaleY
            }
            val minScale = landscape.viewWidth / (fullWidth - parallaxStep.x * scaleFactor * 2f)
            if (transform.scale < minScale) {
                transform.scale = minScale
            }
        }

        if (infoCurrent != null) {
            // fullWidth / 2 is integer division, and the result is truncated to whole pixels.
            transform.pan.x = ((fullWidth / 2 - infoCurrent.pivot.x * scaleFactor) * transform.scale).toInt().toFloat()
        }

        // The vertical pivot comes from the current orientation, else from the portrait info.
        // Without either, pan.y keeps its previous value, which is 0 on a new object.
        var vPanPivot = Float.NaN
        if (infoCurrent != null) {
            vPanPivot = infoCurrent.pivot.y
        } else if (infoPortrait != null) {
            vPanPivot = infoPortrait.pivot.y
        }
        if (!vPanPivot.isNaN()) {
            transform.pan.y = ((fullHeight - vPanPivot * scaleFactor) * transform.scale).toInt().toFloat()
        }

        clampPan(transform)

        return transform
    }

    private val frameListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // Ticks arriving after disposal are ignored.
            if (disposed) return

            val elapsed = context.renderer.frameTimer.elapsed
            // Adds elapsed ticks times animationSpeed; at the default 0.001 a full animation takes
            // 1000 elapsed units. Past 1 progress is clamped to 1 and the done callback runs
            // after the final frame is applied.
            var progress = animationProgress + elapsed * animationSpeed
            val reachedEnd = progress > 1f
            if (reachedEnd) {
                progress = 1f
            }
            animationProgress = progress
            val factor = interpolator.getInterpolation(progress)
            val transform = getTransformForEdit()
            // The blend writes into the user transform, creating one from the default on the first
            // frame.
            val end = animationTarget ?: defaultTransform ?: throw IllegalStateException("Required value was null.")
            transform.scale = animationStart.scale + (end.scale - animationStart.scale) * factor
            transform.pan.x = animationStart.pan.x + (end.pan.x - animationStart.pan.x) * factor
            transform.pan.y = animationStart.pan.y + (end.pan.y - animationStart.pan.y) * factor
            updateLayerTransform()
            if (reachedEnd) markAnimationDone()
        }
    }

    /**
     * Records an exception when nothing is animating. Otherwise it jumps to the end state, copying
     * the target into the user transform or clearing it for a default target, and skips the done
     * callback.
     */
    private fun cancelAnimation() {
        if (!animating) {
            CrashReporting.recordException(IllegalStateException("Animation is not in progress"))
            return
        }
        val target = animationTarget
        if (target != null) {
            getTransformForEdit().assign(target)
        } else {
            setUserTransform(null)
        }
        stopAnimation()
    }

    /**
     * The listener is removed from the same tick event animateTransform added it to.
     */
    private fun stopAnimation() {
        animating = false
        context.renderer.frameTimer.tickEvent.removeListener(frameListener)
    }

    private fun refreshAndNotify() {
        updateLayerTransform()
        changedSignal.fire()
    }

    /**
     * Returns half of the amount by which the scaled landscape is wider than the screen, minus the
     * parallax margin when compensated, never below 0. Example: 2000 × 0.6 = 1200 against 1080
     * gives 60, and a margin of 40 × 2 × 0.6 = 48 leaves 12. With an unknown width, the view width
     * is returned.
     */
    private fun clampPanX(scale2: Float): Float {
        val lvw = landscape.viewWidth
        val lfw = fullWidth
        if (lfw == -1) return lvw.toFloat() // background size is not known yet

        val transformedWidth = if (lfw == -1) lvw.toFloat() else lfw * scale2

        val maxPanX = (transformedWidth - lvw) / 2

        return MathUtils.max(0f, if (context.isPanCompensated()) maxPanX - parallaxStep.x * getScaleFactor() * scale2 else maxPanX)
    }

    /**
     * Clamps pan.x to ±clampPanX. pan.y is first raised to its minimum and then lowered to its
     * maximum, so when the minimum exceeds the maximum, the maximum wins. Both y bounds scale with
     * density and the transform scale, and grow by the parallax margin when pan is compensated.
     */
    private fun clampPan(transform: LandscapeTransform) {
        val scale2 = transform.scale
        val lfh = fullHeight * scale2
        val info = viewInfo.landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.")
        val infoPortrait = info.getOrientationInfo(1)
        val infoCurrent = info.getOrientationInfo(landscape.orientation)

        val maxPanX = clampPanX(scale2)
        if (transform.pan.x < -maxPanX) {
            transform.pan.x = -maxPanX
        } else if (transform.pan.x > maxPanX) {
            transform.pan.x = maxPanX
        }

        // y pan
        var minPanY: Float
        // The manifest's minimum y pan only applies to "plugin" landscapes and is ignored under
        // verbose logging.
        if (info.type == "plugin" && !info.yMinPan.isNaN() && !DebugFlags.verboseLogging) {
            minPanY = info.yMinPan * getScaleFactor() * scale2
        } else {
            minPanY = 0f
        }

        if (context.isPanCompensated()) {
            minPanY = minPanY + parallaxStep.y * getScaleFactor() * scale2
        }

        if (transform.pan.y < minPanY) {
            transform.pan.y = minPanY
        }

        var maxPanY: Float
        if (!info.yMaxPan.isNaN()) {
            maxPanY = info.yMaxPan * getScaleFactor() * scale2
        } else if (!info.isPanDownAllowed && !DebugFlags.verboseLogging) {
            // When pan-down is not allowed, the limit matches the pan.y that
            // computeDefaultTransform derives from the same pivot, with the manifest height as the
            // fallback pivot.
            var pivotY = viewInfo.manifest.height.toFloat()
            if (infoCurrent != null) {
                pivotY = infoCurrent.pivot.y
            } else if (infoPortrait != null) {
                pivotY = infoPortrait.pivot.y
            }
            maxPanY = (fullHeight - pivotY * getScaleFactor()) * scale2
        } else {
            maxPanY = lfh
        }
        if (context.isPanCompensated()) {
            maxPanY = maxPanY + parallaxStep.y * getScaleFactor() * scale2
        }

        if (transform.pan.y > maxPanY) {
            transform.pan.y = maxPanY
        }
    }
}
