/*
 * Shows either a full view or a mini view, with a shared highlight skin behind the active one, and
 * animates between them. startTransition places the target view and aims the skin's rectangle
 * tween at its bounds. When the full view's cache is empty, it also moves the full view's text
 * field into this control and aims a point tween at it. setTransitionProgress drives the fades and
 * tweens. resetLayout returns the text field to its old parent and ends the transition. Outside a
 * transition, onValidate lays out the active view and skin itself. Pointer events set the pressed
 * look and fire selectionSignal on a completed tap.
 */
package scene

import app.flags.AppBuildInfo
import app.ui4.BaseControl
import app.ui4.Bounds
import app.ui4.PulseHighlight
import app.ui3.ContainerPart
import gl.particles.Vector2
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import alrorel.tween.PointTween
import alrorel.tween.RectTween
import alrorel.tween.ValueTween
import app.landscape.ui2.TemperatureIndicator

/**
 * Container supporting switching between full view and mini view.
 */
class InspectorFolder(val fullView: MomentViewBase, val miniView: TemperatureIndicator) : BaseControl() {
    companion object {
        /**
         * Full view alpha runs only over the last sixteenth of progress: 0.9375 gives 0, 0.96875
         * gives (0.96875 - 0.9375) * 16 = 0.5, and 1 gives 1.
         */
        private const val PEEK_PROGRESS_PART = 0.0625f
        /**
         * Mini view alpha is (0.125 - progress) * 8, clamped to 0..1: progress 0 gives 1, 0.0625
         * gives 0.5, and anything from 0.125 up gives 0.
         */
        private const val COLLAPSE_PROGRESS_PART = 0.125f
        /**
         * While transitionState is INITIALIZED, onValidate positions the view and skin. During
         * TRANSITION it leaves them to the tweens.
         */
        private const val INITIALIZED: Int = 1
        private const val TRANSITION: Int = 2
    }

    /**
     * Must be assigned before doInit, which adds it at child index 0 and builds
     * skinRectangleTransition on its position and size.
     */
    lateinit var skin: PulseHighlight

    /**
     * Currently active view
     */
    lateinit var view: BaseControl
    private var pressed = false
    /**
     * True only inside onValidate, so size changes caused by validation itself do not trigger
     * another invalidate through motionListener.
     */
    private var updating = false
    private var padding = 0
    private var scrollLimit: Bounds? = null
    /**
     * Created in doInit, so startTransition and setTransitionProgress need the control to be
     * initialized first.
     */
    private lateinit var skinRectangleTransition: RectTween
    /**
     * Non-null only while the full view's text field is parented to this control; restoreLayout
     * checks it to decide whether to move the field back.
     */
    private var skinTransition: PointTween? = null
    private var previousParent: BaseControl? = null
    /**
     * Set by requestLayout and cleared at the end of onValidate.
     */
    private var layoutRequested = false
    private var fullViewActive = false
    private var styleNameText: String = "InspectorFolder"
    private var rtl = false

    /** Right-to-left text: the view stands at the start (left) edge instead of the end. */
    fun applyRtl() {
        if (rtl) return
        rtl = true
        invalidate()
    }

    /**
     * Dispatched when the folder is tapped.
     */
    @JvmField
    var selectionSignal = EventDispatcher()
    /**
     * Fires after each effective change in setFullViewActive.
     */
    private var stateSignal = EventDispatcher()
    private var transitionState: Int

    private val fullAlphaWrapper = ValueTween(fullView.alphaWrapper)
    private val miniAlphaWrapper = ValueTween(miniView.alphaWrapper)

    /**
     * Attached to the active view's onSizeChanged by setFullViewActive, so the folder re-lays
     * itself out when that view resizes.
     */
    private val motionListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            if (!updating) {
                invalidate()
            }
        }
    }

    /**
     * Reads MomentViewBase.cacheSize. When it is zero, the transitions animate the full view's
     * text field between its own spot and the mini text's spot.
     */
    private fun hasInnerItems(): Boolean {
        return fullView.cacheSize > 0
    }

    /**
     * Registered on onMotion in doInit; routes down, move and up events to the press handlers.
     */
    private val pointerListener = ObjectEventListener<PixiEvent> { e ->
        if (e.isDown) {
            handlePress(e)
        } else if (e.isMove) {
            handleDragMove(e)
        } else if (e.isUp) {
            handleRelease(e)
        }
    }

    private val transformListener = ObjectEventListener<Any?> {
        updateScrollLimit()
    }

    val isFullViewActive: Boolean
        get() = fullViewActive

    init {
        name = "InspectorFolder"
        transitionState = INITIALIZED
        fullAlphaWrapper.setStart(0f)
        fullAlphaWrapper.setEnd(1f)
        miniAlphaWrapper.setStart(0f)
        miniAlphaWrapper.setEnd(1f)
        isInteractive = true
    }

    /**
     * Ends a transition. If the text field was moved here, it goes back to (0, 0) in its old
     * parent and the mini text shows again. Then the inactive view is hidden and the active one is
     * fully opaque. previousParent is set in the same branch that creates skinTransition, so the
     * null check holds after a transition.
     */
    private fun restoreLayout() {
        if (skinTransition != null) {
            val fullSkin = fullView.skin
            miniView.txt.isVisible = true
            fullSkin.x = 0f
            fullSkin.y = 0f
            val oldParent = checkNotNull(previousParent)
            oldParent.addChild(fullSkin)
            oldParent.invalidate()
            oldParent.validateLayout()
        }
        fullView.isInteractive = true
        fullView.invalidate()
        fullView.validateLayout()
        if (fullViewActive) {
            fullView.alpha = 1f
            miniView.isVisible = false
        } else {
            miniView.alpha = 1f
            fullView.isVisible = false
        }
        transitionState = INITIALIZED
    }

    fun cancelPress() {
        setPressed(false)
    }

    private fun handlePress(e: PixiEvent) {
        if (!e.consumed) {
            setPressed(true)
        }
    }

    private fun handleRelease(e: PixiEvent) {
        // Fires only if the press began here, the pointer still hits the control, the event is
        // unconsumed and its action is not 3.
        if (pressed && isHit && !e.consumed && e.action != 3) {
            selectionSignal.dispatchEvent(null)
        }
        // Cleared whether or not the tap fired.
        setPressed(false)
    }

    private fun handleDragMove(e: PixiEvent) {
        // Re-checks isHit so the pressed look drops when the pointer leaves the control mid-press.
        updateHitState()
    }

    /**
     * Treats _worldTransform[5] as the control's world top; a bottom of -1 means no limit. For
     * example, a top of 400 with height 120 against bottom 500 gives 520 > 500, so ignoreTheme is
     * true.
     */
    private fun updateScrollLimit() {
        var ignoreTheme = scrollLimit?.let {
            it.bottom != -1 && _worldTransform[5] + height > it.bottom
        } ?: false
        skin.ignoreTheme = ignoreTheme
    }

    fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        updateHitState()
    }

    /**
     * Moves transformListener from the old bounds' dispatcher to the new one; null just detaches.
     * Off stage, the check waits for updateWorldTransform.
     */
    fun setScrollLimit(value: Bounds?) {
        if (scrollLimit == value) return
        scrollLimit?.dispatcher?.removeEventListener(transformListener)
        scrollLimit = value
        value ?: return
        value.dispatcher?.addEventListener(transformListener)
        if (stage != null) updateScrollLimit()
    }

    private fun updateHitState() {
        val isSet = pressed && isHit
        skin.isPressed = isSet
    }

    /**
     * Progress 0 stands for the mini layout and 1 for the full layout. The tweens run from the
     * current layout to the target, so they are reversed while the full view is still active,
     * meaning when leaving it. This holds only if fullViewActive does not change mid-transition.
     */
    fun setTransitionProgress(progress: Float) {
        fullAlphaWrapper.setProgress(max(0f, (progress - (1 - PEEK_PROGRESS_PART)) * 1 / PEEK_PROGRESS_PART))
        miniAlphaWrapper.setProgress(min(1f, max(0f, (-progress + COLLAPSE_PROGRESS_PART) * 1 / COLLAPSE_PROGRESS_PART)))
        skinRectangleTransition.setProgress(if (fullViewActive) 1 - progress else progress)
        skinTransition?.setProgress(if (fullViewActive) 1 - progress else progress)
    }

    /**
     * view is lateinit and first set in doStageAdded, so this must not run before the control
     * reaches the stage.
     */
    fun setFullViewActive(value: Boolean) {
        if (fullViewActive == value) return
        fullViewActive = value

        val target = if (value) fullView else miniView

        // The full view takes input only while it is the active view.
        fullView.isInteractive = value
        if (view !== target) {
            // Removing first keeps the listener registered once on target, even if it was already
            // there.
            target.onSizeChanged.removeEventListener(motionListener)
            view.isVisible = false
            if (target.parent !== this) addChild(target)
            target.isVisible = true
            target.alpha = 1f
            view = target
            target.onSizeChanged.addEventListener(motionListener)
        }
        invalidate()
        revalidate()
        stateSignal.dispatchEvent(null)
    }

    var padding_: Int
        get() = padding
        set(value) {
            if (padding == value) return
            padding = value
            invalidate()
        }

    /**
     * Disables full view input until restoreLayout. Callers then drive setTransitionProgress and
     * finish with resetLayout.
     */
    fun startTransition(toFullView: Boolean) {
        fullView.isInteractive = false
        if (toFullView) {
            transitionToFullView()
            return
        }
        transitionToMiniView()
    }

    /**
     * Places the full view at its final x and width, then aims the skin's rectangle tween from its
     * current bounds to the full view's bounds.
     */
    private fun transitionToFullView() {
        transitionState = TRANSITION
        if (fullView.parent !== this) {
            addChild(fullView)
        }
        fullView.isVisible = true
        val x: Int
        val itemWidth: Int
        // In wide layouts the full view keeps its own width and is right-aligned (left-aligned in
        // right-to-left mode). In narrow
        // layouts it fills the width inside padding on both sides.
        if (!AppBuildInfo.Flags.isNarrowLayout) {
            fullView.validateLayout()
            val parameters = fullView.width.toInt()
            itemWidth = parameters
            // Example: width 400, full view width 250, padding 10 gives x = 400 - 250 - 10 = 140,
            // or 10 in right-to-left mode.
            x = if (rtl) padding else (width - parameters - padding).toInt()
        } else {
            // Example: width 400 and padding 10 give width 380 at x = 10.
            itemWidth = width.toInt() - padding * 2
            x = padding
            fullView.validateLayout()
        }
        fullView.x = x.toFloat()
        fullView.setWidth(itemWidth.toFloat())
        fullView.validateLayout()
        val parameters = fullView.height.toInt()
        val itemHeight = parameters

        skinRectangleTransition.setStart(skin.x, skin.y, skin.getWidth(), skin.getHeight())
        skinRectangleTransition.setEnd(x.toFloat(), 0f, itemWidth.toFloat(), itemHeight.toFloat())

        val fullSkin = fullView.skin
        val miniText = miniView.txt

        // Records the text field's home position in this control's coordinates. It then reparents
        // the field here, starts it at the mini text's spot and tweens it home. The mini text is
        // hidden so only the moving field shows.
        if (!hasInnerItems()) {
            val point = Vector2(0f, 0f)
            fullSkin.localToGlobal(point, point)
            globalToLocal(point, point)
            // These shadow the outer x and hold the tween's end point, not the view's x.
            val x = point.values()[0]
            val y = point.values()[1]
            val parent = fullSkin.parent as BaseControl
            parent.removeChild(fullSkin)
            previousParent = parent
            addChild(fullSkin)
            point.values()[0] = 0f
            point.values()[1] = 0f
            miniText.localToGlobal(point, point)
            globalToLocal(point, point)
            fullSkin.x = point.values()[0]
            fullSkin.y = point.values()[1]
            // An existing PointTween is reused, so its start and end are reset on every
            // transition.
            var pointTween = skinTransition
            if (pointTween == null) {
                pointTween = PointTween(fullSkin.xWrapper, fullSkin.yWrapper)
                skinTransition = pointTween
            }
            pointTween.setStart(fullSkin.x, fullSkin.y)
            pointTween.setEnd(x, y)
            miniText.isVisible = false
        } else {
            skinTransition = null
        }
        fullView.alpha = 0f
        invalidate()
    }

    /**
     * Places the mini view at its final spot and aims the skin's rectangle at its bounds.
     */
    private fun transitionToMiniView() {
        transitionState = TRANSITION
        if (miniView.parent !== this) addChild(miniView)
        miniView.isVisible = true
        miniView.validateLayout()

        // Right-aligned unless right-to-left: for example, width 300, mini width 80 and padding 10
        // give x = 210.
        val x = if (rtl) padding else (width - miniView.width - padding).toInt()

        val itemWidth = miniView.width.toInt()
        val itemHeight = miniView.height.toInt()

        miniView.x = x.toFloat()
        miniView.y = 0f
        skinRectangleTransition.setStart(skin.x, skin.y, skin.getWidth(), skin.getHeight())
        skinRectangleTransition.setEnd(x.toFloat(), 0f, itemWidth.toFloat(), itemHeight.toFloat())

        if (!hasInnerItems()) {
            val fullSkin = fullView.skin
            val miniText = miniView.txt
            miniText.isVisible = false
            val point = Vector2(0f, 0f)
            // The field's position is converted before removeChild, while it is still under its
            // old parent. It keeps its on-screen spot here and then tweens to the mini text's
            // spot.
            fullSkin.localToGlobal(point, point)
            globalToLocal(point, point)
            fullSkin.x = point.values()[0]
            fullSkin.y = point.values()[1]
            val parent = fullSkin.parent as BaseControl
            parent.removeChild(fullSkin)
            previousParent = parent
            addChild(fullSkin)
            point.values()[0] = 0f
            point.values()[1] = 0f
            miniText.localToGlobal(point, point)
            globalToLocal(point, point)
            var pointTween = skinTransition
            if (pointTween == null) {
                pointTween = PointTween(fullSkin.xWrapper, fullSkin.yWrapper)
                skinTransition = pointTween
            }
            pointTween.setStart(fullSkin.x, fullSkin.y)
            pointTween.setEnd(point.values()[0], point.values()[1])
        } else {
            skinTransition = null
        }

        // The full view stays visible and opaque while the mini view fades in; restoreLayout hides
        // whichever view ends up inactive.
        fullView.isVisible = true
        fullView.alpha = 1f
        miniView.alpha = 0f
        invalidate()
    }

    /**
     * Marks that a layout was requested; the flag is cleared on the next validation.
     */
    fun requestLayout() {
        layoutRequested = true
    }

    public override fun getStyleName(): String {
        return styleNameText
    }

    /**
     * Uses the same x and width rules as the transitions. It always sets this control's height to
     * the view's height and keeps its own width.
     */
    override fun onValidate() {
        if (stage == null) return

        val x: Int
        val itemWidth: Int

        updating = true
        if (fullViewActive) {
            if (!AppBuildInfo.Flags.isNarrowLayout) {
                view.validateLayout()
                val parameters = view.width.toInt()
                itemWidth = parameters
                x = if (rtl) padding else (width - parameters - padding).toInt()
            } else {
                itemWidth = width.toInt() - padding * 2
                x = padding
                view.validateLayout()
            }
            view.setWidth(itemWidth.toFloat())
        } else {
            view.validateLayout()
            x = if (rtl) padding else (width - view.width - padding).toInt()
            val parameters = view.width.toInt()
            itemWidth = parameters
        }

        val parameters = view.height.toInt()
        val itemHeight = parameters

        if (transitionState == INITIALIZED) {
            view.x = x.toFloat()
            view.y = 0f

            DisplayUtil.setPositionAndSize(skin, x, 0, itemWidth, itemHeight)

            (skin as ContainerPart).updateLayout()
        }

        // The scroll-limit check depends on height, so it is refreshed after the size is applied.
        applySize(width, itemHeight.toFloat(), false)

        updating = false
        layoutRequested = false

        updateScrollLimit()
    }

    fun resetLayout() {
        restoreLayout()
    }

    /**
     * The folder disposes both views, unless one is already disposed.
     */
    override fun doDispose() {
        onMotion.removeEventListener(pointerListener)
        scrollLimit?.dispatcher?.removeEventListener(transformListener)
        fullView.onSizeChanged.removeEventListener(motionListener)
        miniView.onSizeChanged.removeEventListener(motionListener)
        if (!fullView.isDisposed) fullView.dispose()
        if (!miniView.isDisposed) {
            miniView.dispose()
        }
    }

    override fun doInit() {
        // Index 0 keeps the skin drawn behind whichever view is added later.
        addChildAt(skin, 0)
        skinRectangleTransition = RectTween(skin.xWrapper, skin.yWrapper, skin.getWidthAccessor(), skin.getHeightAccessor())
        setConsumesMotion(true)
        onMotion.addEventListener(pointerListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Picks the active view from fullViewActive; this is where the lateinit view is first set.
        view = if (fullViewActive) fullView else miniView
        addChild(view)
    }

    override fun doStageRemoved() {
        if (view.parent === this) {
            removeChild(view)
        }
        super.doStageRemoved()
    }

    /**
     * A drag cancels the press, so it never counts as a tap.
     */
    override fun dragged() {
        super.dragged()
        cancelPress()
    }

    /**
     * Only the active view's area counts as a hit; the point is shifted into that view's
     * coordinates.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        return view.hitTest(x - view.x, y - view.y)
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateScrollLimit()
    }
}
