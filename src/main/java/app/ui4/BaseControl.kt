/*
 * Base for UI controls that defer their layout. Setters, size changes and child changes mark the
 * control invalid and ask the stage's ui manager to schedule validation; validateLayout later runs
 * onValidate once and clears the pending flags. The size comes from explicit width or height when
 * set, otherwise from a requested size clamped between the min and max bounds; it is stored in
 * layoutWidth/layoutHeight and reported through onSizeChanged. The first time the control is added
 * to a stage, it is styled and initialized. Each stage add then attaches the key listener only
 * while the control is focused, and the motion listener only while it is interactive. Alpha fades
 * use one reusable tween, which hides the control when a fade ends at zero.
 */
package app.ui4

import animator.Animation
import animator.Tween
import animator.Tweens
import app.core.Log2
import core.Property
import kotlin.math.max
import kotlin.math.min
import landscape.pixi.tween.DisplayObjectTweens
import i18n.Strings
import math.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Sized

/**
 * Width and height read back the clamped layout size, not the raw size that was requested.
 */
open class BaseControl: DisplayObjectContainer(), Sized {
    @JvmField
    protected var layoutPending = false
    @JvmField
    protected var renderPending = false
    /**
     * Key into the style registry; the default null makes applyHandlers skip styling for this
     * control.
     */
    open fun getStyleName(): String? = null
    /**
     * When true, the control registers with the stage's control tracker on stage add and
     * unregisters on stage removal.
     */
    private var focusOnStage = false
    /**
     * Mirrors whether keyListener is attached to the stage frame event, so the listener is added
     * or removed only once.
     */
    private var keyListening = false

    /**
     * Enables the mirrored hit area when the layout direction is right-to-left.
     */
    @JvmField
    var edgeHitEnabled = false

    /**
     * Gets or sets the width of the control as requested by the developer.
     * If the value is NaN (default), the width of the control will
     * be determined by its measurement rules. If the value is not NaN,
     * the control will be sized explicitly to the exact width specified,
     * and its measurement rules will be ignored.
     */
    @JvmField
    var explicitWidth = Float.NaN

    /**
     * Gets or sets the height of the control as requested by the developer.
     * If the value is NaN (default), the height of the control will
     * be determined by its measurement rules. If the value is not NaN,
     * the control will be sized explicitly to the exact height specified,
     * and its measurement rules will be ignored.
     */
    @JvmField
    protected var explicitHeight = Float.NaN

    /**
     * Final width used for layout.
     */
    @JvmField
    var layoutWidth = 0f
    @JvmField
    protected var layoutHeight = 0f
    /**
     * Clamp bounds for a requested size; applySize ignores them on any axis that has an explicit
     * size.
     */
    private var minWidth = 0f
    private var minHeight = 0f
    private var maxWidth = Int.MAX_VALUE.toFloat()
    private var maxHeight = Int.MAX_VALUE.toFloat()
    @JvmField
    var contentWidth = 0f
    @JvmField
    var contentHeight = 0f

    /**
     * Positive values shrink the rectangle that hitTest falls back to. hitPaddingX trims the start
     * side, and hitPaddingEdge trims the end side (both sides in the right-to-left case).
     */
    private var hitPaddingX = 0f
    private var hitPaddingEdge = 0f
    /**
     * Returned by handleMotion, so it decides whether each motion event is marked stopped.
     */
    private var consumesMotion = false

    /**
     * Last alpha requested from setAlphaAnimated; if it already equals the current alpha, no fade
     * starts.
     */
    private var targetAlpha = 0f
    private var alphaTween: Tween? = null
    /**
     * Used when the alpha tween is created, and pushed to an existing tween by setFadeDuration.
     */
    private var fadeDuration = 500L

    private var initialized = false
    /**
     * Starts true, so a new control is not validated until something invalidates it.
     */
    private var validated = true
    private var focused = false
    @JvmField
    var onVisibleChanged = EventDispatcher()
    @JvmField
    var onSizeChanged = EventDispatcher()
    @JvmField
    var onInitialized = EventDispatcher()

    /**
     * Created on first dispatch and then reused for every visibility change.
     */
    private val visibleChangedEvent by lazy { ControlEventDispatcher(this) }
    private val sizeChangedEvent: Event by lazy { ControlEventDispatcher(this) }

    init {
        color = 0xffffff
    }

    private val widthProperty: Property<Any> = object : Property<Any> {
        override fun set(v: Any) {
            setWidth((v as Number).toFloat())
        }

        override fun get(): Float {
            return getWidth()
        }
    }

    private val heightProperty: Property<Any> = object : Property<Any> {
        override fun set(v: Any) {
            setHeight((v as Number).toFloat())
        }

        override fun get(): Float {
            return getHeight()
        }
    }

    init {
        // Construction is allowed only on the thread that threadController reports as current; any
        // other thread throws.
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }

    /**
     * Attached to the stage frame event only while the control is focused (see updateKeyListener).
     */
    private val keyListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val event = value as PixiKeyEvent
            val keyCode = event.keyCode
            val action = event.action
            // Activation key codes: D-pad center, Enter, gamepad A and right thumb button
            if (action == 0
                    && (keyCode == 23
                    || keyCode == 66
                    || keyCode == 96
                    || keyCode == 107)) {
                // Activation needs action 0, so any other action on key code 66 falls through to
                // onKey.
                onActivateKey(event)
            } else {
                onKey(event)
            }
        }
    }

    /**
     * Hides the control when a fade ends at near-zero alpha. After a cancel, the next end callback
     * is ignored once and the flag is reset.
     */
    private val animationListener: Animation.Listener = object : Animation.Listener {
        private var cancelled = false
        override fun onAnimationEnd(animation: Animation) {
            if (cancelled) {
                cancelled = false
                return
            }
            // A fade to a nonzero target leaves the control visible.
            if (MathUtil.approxEquals(alpha, 0f)) {
                isVisible = false
            }
        }

        override fun onAnimationCancel(animation: Animation) {
            cancelled = true
        }
    }

    /**
     * Stores handleMotion's result in event.stopped, so returning true stops the event from
     * reaching parent containers.
     */
    private fun processMotion(event: PixiEvent?) {
        checkNotNull(event)
        val value = handleMotion(event)
        event.stopped = value
    }

    /**
     * Does nothing while off stage; doStageAdded calls it again once a stage exists.
     */
    private fun updateKeyListener() {
        val stage = stage ?: return
        val focusedNow = isFocused
        if (keyListening == focusedNow) return
        keyListening = focusedNow
        if (focusedNow) {
            stage.frameEvent.addListener(keyListener)
        } else {
            stage.frameEvent.removeListener(keyListener)
        }
    }

    private fun updateMotionListener() {
        // The has-check makes repeated calls no-ops, so processMotion is never added twice.
        val listen = isInteractive && stage != null
        if (onMotion.has(::processMotion) == listen) return
        if (listen) {
            onMotion.add(::processMotion)
        } else {
            onMotion.remove(::processMotion)
        }
    }

    private fun invalidateRender() {
        renderPending = true
        invalidate()
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    protected open fun getMaxHeight(): Float {
        return maxHeight
    }

    /**
     * Set custom fade duration
     * @param duration
     */
    fun setFadeDuration(duration: Long) {
        if (fadeDuration == duration) return
        fadeDuration = duration
        alphaTween?.duration = duration
    }

    /**
     * If set to true, control sets focus to in on stage event.
     * @param value
     */
    fun setFocusOnStage(value: Boolean) {
        if (focusOnStage == value) {
            return
        }
        focusOnStage = value
        // Off stage only the flag changes; doStageAdded does the registration later.
        stage?.let { stage ->
            stage.uiManager.requireControlTracker().registerItem(this, value)
        }
    }

    open fun setFocused(value: Boolean) {
        if (focused == value) return
        focused = value
        stage?.let { stage ->
            val navigator = stage.uiManager.requireControlTracker()
            // The tracker follows this control's flag: true makes this control the tracker's
            // focused one, and false sets the tracker's focused control to null.
            if (value) navigator.focused = this
            else navigator.focused = null
        }
        invalidateLayout()
        updateKeyListener()
    }

    fun getMaxWidth(): Float {
        return maxWidth
    }

    /**
     * These bounds setters only invalidate; the new clamp takes effect at the next applySize call.
     */
    fun setMaxWidth(value: Float) {
        if (maxWidth == value) return
        maxWidth = value
        invalidate()
    }

    fun getMinHeight(): Float {
        return minHeight
    }

    fun setMinHeight(value: Float) {
        if (minHeight == value) return
        minHeight = value
        invalidate()
    }

    fun getMinWidth(): Float {
        return minWidth
    }

    fun setMinWidth(value: Float) {
        if (minWidth == value) return
        minWidth = value
        invalidate()
    }

    /**
     * Updating the size and invalidating the control if needed
     */
    protected fun applySize(width: Float, height: Float, invalidateFlag: Boolean): Boolean {
        // An explicit size wins; otherwise the request is clamped. For example, with min 42, max
        // 100 and a request of 30, w = min(100, max(42, 30)) = 42.
        var w = if (!explicitWidth.isNaN()) explicitWidth else min(getMaxWidth(), max(getMinWidth(), width))
        val h = if (!explicitHeight.isNaN()) explicitHeight else min(getMaxHeight(), max(getMinHeight(), height))
        var changed = false
        if (layoutWidth != w) {
            layoutWidth = w
            changed = true
        }
        if (layoutHeight != h) {
            layoutHeight = h
            changed = true
        }
        if (changed) {
            if (invalidateFlag) {
                invalidate()
            }
            if (invalidateFlag) {
                invalidateRender()
            }
            // Size listeners fire on every actual change, even when invalidateFlag is false.
            onSizeChanged.dispatch(sizeChangedEvent)
        }
        return changed
    }

    /**
     * Stops any fade still playing, then fades from the current alpha toward value.
     */
    fun setAlphaAnimated(value: Float) {
        alphaTween?.let {
            if (it.isPlaying()) {
                it.stop()
            }
        }
        if (targetAlpha != value) {
            targetAlpha = value
        }
        if (targetAlpha == alpha) return
        // The control is made visible first, so a fade-in from hidden shows; animationListener
        // hides it again if the fade ends at zero.
        if (!isVisible) isVisible = true
        // The tween is built once and reused. If DisplayObjectTweens returns null, only the
        // visibility change happens.
        if (alphaTween == null) {
            val ticker = Tweens.defaultTicker()
            alphaTween = DisplayObjectTweens.alphaTween(this)?.apply {
                addListener(animationListener)
                setTicker(ticker)
                duration = fadeDuration
            }
        }
        alphaTween?.let { tween ->
            tween.target = value
            tween.start()
        }
    }

    /**
     * Set extra hit padding to the edge of the button.
     * @param value
     */
    fun setHitPaddingEdge(value: Float) {
        hitPaddingEdge = value
    }

    /**
     * Set extra hit padding to the start side of the button.
     * @param value
     */
    fun setHitPaddingX(value: Float) {
        hitPaddingX = value
    }

    /**
     * If true, all the motion will be consumed in this control and motion will not be processed by parent containers.
     * @param value
     */
    fun setConsumesMotion(value: Boolean) {
        consumesMotion = value
    }

    /** Lays the control out now if it is out of date; the same as validateLayout. */
    fun validate() = validateLayout()

    /**
     * validated is set before onValidate, so an invalidate during onValidate leaves it false and
     * schedules another pass. Disposed or already-valid controls are skipped.
     */
    open fun validateLayout() {
        threadController.checkThread()
        if (validated || isDisposed) return
        validated = true
        invokeValidate()
        layoutPending = false
        renderPending = false
    }

    override fun setSize(width: Float, height: Float) {
        // Both axes become explicit, so the min and max bounds no longer apply to this size.
        explicitWidth = width
        explicitHeight = height
        applySize(width, height, true)
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        // Adding or removing a child marks the layout pending.
        invalidateLayout()
    }

    override fun doDispose() {
        alphaTween?.let {
            it.dispose()
            it.stop()
        }
        alphaTween = null
        super.doDispose()
    }

    protected open fun doInit() {
    }

    override fun doSetInteractive(value: Boolean) {
        super.doSetInteractive(value)
        updateMotionListener()
    }

    /**
     * Each add invalidates so that the new stage schedules a validation pass, and re-registers
     * focus and the listeners; initialize runs only on the first add.
     */
    override fun doStageAdded() {
        if (!initialized) {
            initialize()
        }
        invalidate()
        if (focusOnStage) {
            checkNotNull(stage).uiManager.requireControlTracker().registerItem(this, true)
        }
        updateKeyListener()
        updateMotionListener()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        // Removed directly instead of through updateKeyListener, because focus can still be true
        // here.
        if (keyListening) {
            stage.frameEvent.removeListener(keyListener)
            keyListening = false
        }
        if (focusOnStage) {
            stage.uiManager.requireControlTracker().registerItem(this, false)
        }
        updateMotionListener()
    }

    override fun getHeight(): Float {
        return layoutHeight
    }

    override fun getWidth(): Float {
        return layoutWidth
    }

    fun revalidate() {
        validateLayout()
    }

    /**
     * Falls back to a rectangle of max(width, contentWidth) by max(height, contentHeight) when the
     * base hit test fails. For example, width 40 and contentWidth 60 give finalHalfWidth = min(0,
     * 20 - 30) = -10 and finalWidth = 60, so x must lie in (-10 + hitPaddingX, 50 -
     * hitPaddingEdge).
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val width = getWidth()
        val finalHalfWidth = min(0f, width / 2 + 0 - contentWidth / 2)
        val height = getHeight()
        val finalHalfHeight = min(0f, height / 2 + 0 - contentHeight / 2)
        val finalWidth = max(width, contentWidth)
        val finalHeight = max(height, contentHeight)
        val value = super.hitTest(x, y)
        if (value) return true
        // With edgeHitEnabled under right-to-left, the range becomes (finalHalfWidth - finalWidth
        // + hitPaddingEdge, finalHalfWidth - hitPaddingEdge); with the numbers above and no
        // padding, that is (-70, -10).
        if (edgeHitEnabled && Strings.isRtl) {
            val xx = finalHalfWidth - hitPaddingEdge
            return x < xx && x > finalHalfWidth - finalWidth + hitPaddingEdge && y > finalHalfHeight && y < finalHalfHeight + finalHeight
        }
        return x > hitPaddingX + finalHalfWidth && x < finalHalfWidth + finalWidth - hitPaddingEdge && y > finalHalfHeight && y < finalHalfHeight + finalHeight
    }

    protected open fun handleMotion(event: PixiEvent): Boolean {
        return consumesMotion
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Listeners are notified only on an actual change.
            if (super.isVisible == value) return
            super.isVisible = value
            onVisibleChanged.dispatch(visibleChangedEvent)
        }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            // An enablement change marks the layout pending.
            invalidateLayout()
        }

    protected open fun onActivateKey(event: PixiKeyEvent) {

    }

    protected open fun onKey(event: PixiKeyEvent) {

    }

    protected open fun onValidate() {
    }

    protected fun invokeValidate() {
        onValidate()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateLayout()
    }

    override fun setHeight(value: Float) {
        // The height becomes explicit and the current layout width is kept; a near-equal value
        // returns early.
        if (MathUtil.approxEquals(explicitHeight, value)) return
        explicitHeight = value
        applySize(layoutWidth, value, true)
    }

    override fun setWidth(value: Float) {
        // The width becomes explicit and the current layout height is kept.
        if (MathUtil.approxEquals(explicitWidth, value)) return
        explicitWidth = value
        applySize(value, layoutHeight, true)
    }

    /**
     * Applies the registered style handlers and runs [doInit] once.
     */
    fun initialize() {
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        if (initialized) {
            Log2.warn("RsControl.init() control is already initialized(), skipped, control=" + this)
            return
        }
        // The registry comes from PixiStage.current(), which must be non-null. Handlers run before
        // doInit so that doInit sees the styled values.
        val styles: StyleRegistry = checkNotNull(PixiStage.current()).uiManager.requireRoot()
        styles.applyHandlers(this)
        // Set before doInit, so a nested initialize call only logs a warning.
        initialized = true
        doInit()
        onInitialized.dispatch(null)
    }

    open fun invalidate() {
        validated = false
        // Off stage only the flag is cleared; doStageAdded invalidates again to schedule the pass.
        if (stage == null) return
        threadController.checkThread()
        checkNotNull(stage).uiManager.scheduleValidation(this)
    }

    open fun invalidateLayout() {
        layoutPending = true
        invalidate()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    fun hasFocus(): Boolean {
        // Unlike isFocused, this asks the stage's tracker and checks this control against its
        // focused control with DisplayUtil.isDescendantOf; it throws when the control is off
        // stage.
        val navigator = checkNotNull(stage).uiManager.requireControlTracker()
        val focusedControl = navigator.focused
        return DisplayUtil.isDescendantOf(this, focusedControl)
    }

    /**
     * Whether this control is focused.
     */
    open val isFocused: Boolean
        get() = focused

    companion object
}
