/*
 * Holds one Landscape at a time as its child, starting with a lazily built PlaceholderLandscape
 * that is reused and only disposed with the view. setLandscape swaps the child and announces the
 * swap on landscapeChanged. onRenderStart sizes and activates the landscape and, while autoFit is
 * on, applies the transform stored in its info for the current orientation. dispatchInfoUpdate
 * takes the opposite path: on the Clock thread it writes the scene's current transform back into
 * the info or the manifest, as infoType picks. A listener on the info's onChange lays the view out
 * again when a delta reports a full or manifest change.
 */
package landscape2

import app.ui3.ContainerPart
import app.core.Clock
import gl.particles.Vector2
import landscape.LandscapeContext
import placeholder.PlaceholderLandscape
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeView2(val context: LandscapeContext) : ContainerPart() {
    private var loaded = false
    @JvmField
    var landscapeChanged = EventDispatcher()
    private val infoEvent = EventDispatcher2()
    /**
     * Stays -1 until setOrientation is called, and goes to setOverrideHeight on every render
     * start.
     */
    private var landscapeOrientation = -1
    /**
     * Only "info" and "manifest" select a write target in dispatchInfoUpdate; any other value
     * makes it do nothing.
     */
    private var infoType = "info"
    private var autoFit = true

    /**
     * Must be declared before landscape, whose initializer reads it during construction.
     */
    private val lazyInfo = lazy {
        PlaceholderLandscape().apply {
            setContext(this@LandscapeView2.context)
        }
    }


    /**
     * Begins as the placeholder, and refreshLandscape switches back to it.
     */
    var landscape: Landscape = getInfo()
        private set

    fun refreshLandscape() {
        setLandscape(getInfo())
    }

    fun getInfoType(): String = infoType

    private var visibleHeight = -1

    /** The height the host's controls leave uncovered at the top of the view; the rest is the context's bottom margin. */
    fun setVisibleHeight(value: Int) {
        visibleHeight = value
        applyBounds()
    }

    /** Applies the visible height to the current bounds and renders the view again. */
    fun applyBounds() {
        val height = getHeight()
        // A negative value means no height has been set; NaN means the view has no layout yet.
        if (visibleHeight < 0 || height.isNaN()) return
        // Height 800, visible 600 and cap 150 give min(200, 150) = 150; a visible height of 900
        // gives 0.
        context.bottomMarginPx = minOf(maxOf(0f, height - visibleHeight), context.bottomMarginCapPx.toFloat())
        invalidate()
    }

    /** A transform the user sets is kept while the view fits the landscape from the stored one. */
    fun isSaveRequired(): Boolean = autoFit

    fun getInfo(): PlaceholderLandscape {
        return lazyInfo.value
    }

    fun getInfoEvent(): EventDispatcher2 {
        return infoEvent
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    private val touchController = LandscapeTouchController(this)

    private var navigationEnabled = true

    /** While false the touch controller ignores pan, zoom and taps (an editor page holds the view still). */
    fun isNavigationEnabled(): Boolean = navigationEnabled

    fun setNavigationEnabled(value: Boolean) {
        navigationEnabled = value
    }

    /** Shows or hides what is drawn over the landscape itself: the weather particles. */
    fun setDecorVisible(value: Boolean) {
        context.setParticlesVisible(value)
    }

    fun getTouchController(): LandscapeTouchController {
        return touchController
    }

    fun dispatchInfoUpdate() {
        val orientation = landscape.getOrientation()
        val road = landscape.getScene()
        // Nothing is written while the scene's landscape layer has no display object.
        if (road.landscapeLayer.dob == null) return
        val transform = road.getCurrentTransform()
        if (infoType == "info") {
            this.updateInfo(orientation, transform)
        } else if (infoType == "manifest") {
            this.updateManifest(orientation, transform)
        }
    }

    fun updateInfo(orientation: Int, transform: LandscapeTransform?) {
        val info = landscape.requireInfo()
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.mainInfo

        // A null transform clears the stored one; otherwise the stored one is created if missing
        // and filled by assign.
        Clock.threadController.post {
            val orientationInfo = mainInfo.getOrientationInfo(orientation)
            if (transform == null) {
                orientationInfo.transform = null
            } else {
                var landscapeTransform = orientationInfo.transform
                if (landscapeTransform == null) {
                    landscapeTransform = LandscapeTransform()
                    orientationInfo.transform = landscapeTransform
                }
                landscapeTransform.assign(transform)
            }
            mainInfo.invalidateAll()
            mainInfo.apply()
            LandscapeInfoCollection.apply()
        }
    }

    fun updateManifest(orientation: Int, transform: LandscapeTransform) {
        val road = landscape.getScene()
        val info = checkNotNull(landscape.info)
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.mainInfo
        val pixelScale = road.getScaleFactor()
        val halfWidth = road.getFullWidth() / 2.0f
        val panX: Float = transform.pan.x
        val scale = transform.scale
        // Turns the pan into a scene pivot: full width 2000, pan.x 200, scale 2 and scale factor 2
        // give (1000 - 100) / 2 = 450.
        val pivotX = (halfWidth - panX / scale) / pixelScale
        val roadHeight: Float = road.getFullHeight().toFloat()
        val panY: Float = transform.pan.y
        val pivotY = (roadHeight - panY / scale) / pixelScale
        val viewWidth = this.width
        val viewScale = transform.scale
        // Share of the scene width the view shows: a 1000 px view on width 2000 at scale 2 gives
        // 0.25, so undisclosedWidth is 250. The height uses the same ratio.
        val visibleRatio = viewWidth / (road.getFullWidth() * viewScale)
        val scaledWidth = road.getFullWidth() / pixelScale
        val undisclosedWidth = visibleRatio * scaledWidth
        val scaledHeight = road.getFullHeight() / pixelScale
        val undisclosedHeight = visibleRatio * scaledHeight
        // All numbers are computed before posting, so the task stores the transform as it was at
        // the call.
        Clock.threadController.post {
            val manifest = mainInfo.manifest
            manifest.modifySealed {
                var orientationInfo = manifest.getOrientationInfo(orientation)
                // A missing orientation entry starts with pivot 0,0 and size 100,100, which are
                // overwritten just below.
                if (orientationInfo == null) {
                    orientationInfo = LandscapeManifest.OrientationInfo()
                    orientationInfo.pivot = Vector2(0.0f, 0.0f)
                    orientationInfo.undisclosedSize = Point2(100.0f, 100.0f)
                    manifest.setOrientationInfo(orientation, orientationInfo)
                }
                val pivot = orientationInfo.pivot
                pivot.values[0] = pivotX
                val pivot2 = orientationInfo.pivot
                pivot2.values[1] = pivotY
                val undisclosedSize = orientationInfo.undisclosedSize
                undisclosedSize.x = undisclosedWidth
                val undisclosedSize2 = orientationInfo.undisclosedSize
                undisclosedSize2.y = undisclosedHeight
            }
            mainInfo.requestDelta().setManifest(true)
            mainInfo.apply()
        }
    }


    fun setInfoType(value: String) {
        // infoEvent fires only when the value actually changes.
        if (infoType == value) return
        infoType = value
        infoEvent.dispatch()
    }

    fun setLandscape(newLandscape: Landscape) {
        if (newLandscape == this.landscape) return
        val old = landscape
        // The old landscape stops feeding deltaListener and is deactivated. It is then disposed,
        // unless it is the placeholder, which is only detached so it can be shown again.
        old.requireInfo().onChange.removeEventListener(deltaListener)
        if (old.isActive()) {
            old.deactivate()
        }
        if (old != getInfo()) {
            old.dispose()
        } else {
            // Off stage the placeholder may already be detached (doStageRemoved).
            old.parent?.removeChild(old)
        }
        // Sizing needs a laid-out view; otherwise onRenderStart sizes it later.
        if (!this.width.isNaN() && !this.height.isNaN()) {
            newLandscape.setViewSize(width.toInt(), height.toInt())
            newLandscape.refreshRootPart()
        }
        val event = LandscapeChangeEvent()
        event.fromLandscape = old
        event.toLandscape = newLandscape
        // The field changes before the event, so listeners that read landscape, as
        // BaseLandscapeController does, see the new one.
        this.landscape = newLandscape
        this.addChild(newLandscape)
        newLandscape.isPlay = this.isPlay
        newLandscape.requireInfo().onChange.addEventListener(deltaListener)
        if (this.isActive()) {
            invalidateLayout()
            updateLayout()
        }
        landscapeChanged.dispatchEvent(event)
    }

    /**
     * When enabled, the road transform is taken from the landscape's
     * orientation info on layout; disabling clears the road transform.
     */
    fun setAutoFit(value: Boolean) {
        if (autoFit == value) return
        autoFit = value
        if (!value) {
            landscape.getScene().setUserTransform(null)
        }
        invalidateLayout()
    }

    fun setOrientation(value: Int) {
        if (landscapeOrientation == value) return
        landscapeOrientation = value
        landscape.setOverrideHeight(value)
        invalidateLayout()
    }

    override fun doBeforeChildrenDispose() {
        // Rendering stops before the landscape is deactivated and the children are disposed.
        this.context.renderer.isRenderAllowed = false
        if (landscape.isActive()) {
            landscape.deactivate()
        }
        super.doBeforeChildrenDispose()
    }

    override fun doDispose() {
        this.context.dispose()
        // setLandscape never disposes the placeholder, so it is disposed here unless that has
        // already happened.
        if (!getInfo().isDisposed) {
            getInfo().dispose()
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The landscape is added again each time the view enters the stage; doStageRemoved removes
        // it only if it was active.
        this.addChild(landscape)
        invalidateLayout()
        touchController.start()
    }

    override fun doStageRemoved() {
        touchController.stop()
        if (landscape.isActive()) {
            landscape.deactivate()
            removeChild(landscape)
        }
    }

    override fun onPlayChanged(play: Boolean) {
        context.setParticlesVisible(play)
        landscape.isPlay = play
    }

    override fun onActiveChanged(visible: Boolean) {
        if (visible) {
            invalidateLayout()
        }
    }

    override fun onRenderStart() {
        // Orientation is 1 when width < height and 2 otherwise, so a square view counts as 2.
        val orientation = if (width < height) 1 else 2
        val road = landscape.getScene()
        val landscapeInfo = landscape.requireInfo()
        val homePoint = landscapeInfo.getOrientationInfo(orientation)
        if (!this.isActive()) {
            return
        }
        if (width.isNaN() || height.isNaN()) {
            return
        }
        landscape.setViewSize(width.toInt(), height.toInt())
        landscape.setOverrideHeight(landscapeOrientation)
        var transform = homePoint.transform
        // Taken only on first activation.
        if (!landscape.isActive()) {
            landscape.activate()
            if (autoFit) {
                // On a non-interactive stage with user transforms allowed, the scene starts 5%
                // zoomed in from the stored or default transform and animates back, so scale 1.2
                // starts at 1.26. Otherwise the stored transform, possibly null, is set directly.
                if (!context.renderer.stage.isInteractive && road.isUserTransformAllowed()) {
                    if (transform == null) {
                        transform = road.defaultTransform ?: road.computeDefaultTransform()
                    }
                    var zoomInTransform = LandscapeTransform(transform)
                    zoomInTransform.scale *= 1.05f
                    road.setUserTransform(zoomInTransform)
                    road.animateTransform(transform, 0.000625f, null)
                } else {
                    road.setUserTransform(transform)
                }
            }
            landscape.refreshRootPart()
        } else if (autoFit) {
            road.setUserTransform(transform)
        }
        // Runs on every render that gets this far, while refreshRootPart runs only on first
        // activation.
        landscape.resetRootPart()
    }

    companion object


    private val deltaListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Layout is redone only for a LandscapeInfoDelta that reports a full or manifest
            // change.
            val value = event as Event
            val data = (value as DataEvent).data
            val delta = data as LandscapeInfoDelta
            if (delta.getAll() || delta.getManifest()) {
                invalidateLayout()
                updateLayout()
            }
        }
    }
}
