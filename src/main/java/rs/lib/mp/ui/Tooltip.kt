/*
 * Shows a text tooltip beside a target rectangle, fading its alpha in and out with one reused
 * tween and removing itself from its parent once fully faded out. show sets a pending flag and
 * fades in; refresh, the timeout timer and an up motion event clear it and fade out; an anchor
 * that turns invisible hides the tooltip at once. The IconLabel content is built only when the
 * tooltip reaches the stage, so fontStyle must be set before then, and setTooltipSkin must run
 * before positionAtTarget or setTooltipColor. Each detach dispatches a TooltipEvent on changed.
 */
package rs.lib.mp.ui

import animator.Tween
import animator.Animation
import app.ui4.BaseControl
import app.layout.ContainerLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import app.text2.FontStyle
import app.text2.TextFieldFactory
import app.time.Timer
import landscape.pixi.tween.DisplayObjectTweens
import kotlin.math.max
import kotlin.math.min

/**
 * Tooltip that fades in and out beside a target rectangle and removes itself
 * from its parent once hidden.
 */
class Tooltip: SkinnedContainer() {
    private lateinit var _tooltipSkin: TooltipSkin
    val tooltipSkin: TooltipSkin
        get() = _tooltipSkin
    private var text: String? = null
    private var iconLabel: IconLabel? = null
    lateinit var fontStyle: FontStyle
    private var targetBounds: Rectangle? = null
    private var fadeAnimation: Tween? = null
    private var timer: Timer? = null

    private var anchor: BaseControl? = null
    private var showPending = false
    @JvmField
    public var updateMode = UPDATE_MODE_SHOW
    @JvmField
    public var changed = EventDispatcher()
    private val tooltipStyleName = "RsTooltip"

    private val tooltipEvent = TooltipEvent()

    /**
     * Placement relative to the target: 3 above it, 4 below it.
     */
    var align = 4
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var edgeMargin = 8
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var spacing = 8
    private var arrowOffset = 2
    private val fadeDuration: Long = 1000
    private var timeout: Long = -1

    /**
     * Any up motion event hides the tooltip: refresh clears showPending, so updateVisibility fades
     * toward zero.
     */
    private val motionListener = object: ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val event = o as PixiEvent
            if (event.isUp) {
                updateMode = Tooltip.UPDATE_MODE_REFRESH
                refresh()
            }
        }
    }

    private val timerListener = object: ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateMode = Tooltip.UPDATE_MODE_HIDE
            refresh()
        }
    }

    private val anchorListener = object: ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateVisibility()
        }
    }

    init {
        super.isVisible = false
        this.alpha = 0f
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val uiManager = requireStage().uiManager
        val scale = uiManager.scale
        val textField = TextFieldFactory.createTextField(fontStyle)
        val label = IconLabel(textField)
        (label.layout as ContainerLayout).setItemSpacing(spacing * scale)
        // Text set before staging is held in text and applied here, since setText only reaches the
        // label once it exists.
        this.text?.let {
            label.text = it
        }
        this.content = label
        val maxWidth = this.getMaxWidth()
        if (!maxWidth.isNaN()) {
            label.textField.setMaxWidth(maxWidth - spacing * 2 * scale)
        }
        iconLabel = label
        // A timeout of -1 creates no timer; any other value starts one whose event fades the
        // tooltip out.
        if (timeout != -1L) {
            this.timer = Timer(timeout, 1)
            val timer = this.timer!!
            timer.event.add(timerListener)
            timer.start()
        }
        // The anchor listener is added on staging, or in setAnchor when already staged, and
        // removed again in doStageRemoved.
        this.anchor?.onVisibleChanged?.add(anchorListener)
        this.onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        this.onMotion.remove(motionListener)
        timer?.event?.remove(timerListener)
        this.timer = null
        // A running fade is stopped and disposed, so the next fade after restaging builds a new
        // tween.
        this.fadeAnimation?.let {
            it.stop()
            it.dispose()
            this.fadeAnimation = null
        }
        super.doStageRemoved()
        anchor?.onVisibleChanged?.remove(anchorListener)
        detach()
    }

    /**
     * Setting visibility here snaps alpha to 1 or 0; fade code writes super.isVisible instead so
     * the tween keeps control of alpha.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(z) {
            super.isVisible = z
            alpha = (if (z) 1f else 0f)
        }

    override fun getStyleName(): String {
        return tooltipStyleName
    }

    fun refresh() {
        showPending = false
        // An invisible anchor detaches the tooltip immediately, without a fade.
        anchor?.let {
            if (!it.isVisible) {
                detach()
                return
            }
        }
        updateVisibility()
    }

    fun show() {
        this.showPending = true
        updateVisibility()
    }

    fun setAnchor(value: BaseControl?) {
        this.anchor = value
        if (stage != null) {
            value?.onVisibleChanged?.add(anchorListener)
        }
    }

    fun setText(value: String?) {
        text = value
        val label = iconLabel ?: return
        label.text = value
    }

    fun setTimeout(value: Long) {
        this.timeout = value
    }

    fun setTooltipSkin(value: TooltipSkin) {
        this._tooltipSkin = value
        this.defaultSkin = value
    }

    fun setTooltipColor(color: Int) {
        tooltipSkin.color = color
    }

    fun positionAtTarget(r: Rectangle) {
        targetBounds = r;
        val stage = requireStage()
        val uiManager = stage.uiManager
        val scale = uiManager.scale
        // Shadows the property with the margin in pixels; example: 8 at scale 2 is 16.
        var edgeMargin = (edgeMargin * scale).toInt()
        // Layout is validated first so getWidth and getHeight are current before centering.
        this.validateLayout()
        var x = (r.x + r.width / 2 - this.getWidth() / 2).toInt()
        var y: Int
        when (align) {
            3 -> {
                // above the target
                y = (r.y - this.getHeight()).toInt() - (tooltipSkin.pointer.getHeight() + arrowOffset * scale).toInt()
            }
            4 -> {
                // below the target
                y = (r.y + r.height).toInt() + (tooltipSkin.pointer.getHeight()  + arrowOffset * scale).toInt()
            }
            else -> throw Error("Unexpected align=$align")
        }

        // x centers the tooltip on the target and is then clamped into the stage margins; y is
        // clamped the same way. Example at scale 1: target x 0 width 20, tooltip width 100 gives x
        // = 10 - 50 = -40, raised to 8.
        if (x < edgeMargin) x = edgeMargin
        x = min(x, (stage.width - this.getWidth() - edgeMargin).toInt())

        y = max(edgeMargin, y)
        y = min(y, (stage.height - this.getHeight() - edgeMargin).toInt())

        this.x = x.toFloat()
        this.y = y.toFloat()

        val pointerMinX = 20 * scale
        // The arrow aims at the target's center relative to the tooltip, kept at least pointerMinX
        // from the left; in the example above 10 - 8 = 2 becomes 20.
        tooltipSkin.setArrowX(max(pointerMinX,min(r.x + r.width / 2 - x , max(0f, this.getWidth() - pointerMinX))))
        tooltipSkin.setAlign(align)
    }

    private fun updateVisibility() {
        // A visible anchor lets the pending flag decide; an invisible one stops any running fade
        // and hides at once.
        var show = showPending
        this.anchor?.let {
            show = show && it.isVisible
            if (!it.isVisible) {
                val tween = fadeAnimation
                if (tween != null && tween.playing) {
                    tween.stop()
                }
                this.isVisible = false
                return
            }
        }
        animateVisibility(show)
    }

    private fun animateVisibility(show: Boolean) {
        // Nothing to do when already hidden and asked to hide.
        if (!this.isVisible && !show) return;
        var tween = fadeAnimation
        if (tween != null && tween.playing) {
            tween.stop()
        }
        if (tween == null) {
            // The tween is created once and reused; later calls only retarget and replay it.
            tween = DisplayObjectTweens.alphaTween(this)
            tween.setDuration(fadeDuration)
            this.fadeAnimation = tween
            tween.addListener(object: Animation.Listener {
                // Stopping a tween reports a cancel before its end; the flag lets that end pass.
                private var cancelled = false

                override fun onAnimationCancel(animation: Animation) {
                    cancelled = true
                }

                override fun onAnimationEnd(animation: Animation) {
                    if (cancelled) {
                        cancelled = false
                        return
                    }
                    // After a completed fade, visibility follows the final alpha, and a tooltip
                    // that faded to zero removes itself.
                    super@Tooltip.isVisible = this@Tooltip.alpha != 0f
                    if (!this@Tooltip.isVisible) {
                        this@Tooltip.detach()
                    }
                }
            })
        }
        tween.setTargetValue(if (show) 1f else 0f)
        if (show) {
            // Made visible before fading in so the rising alpha is seen; hiding waits for the end
            // listener instead.
            super@Tooltip.isVisible = true
        }
        tween.play()
    }

    private fun detach() {
        // Removal and the event happen on every detach, whether reached by fade, anchor or stage
        // removal.
        parent?.removeChild(this)
        changed.dispatch(tooltipEvent)
    }

    inner class TooltipEvent: Event("RsTooltip") {
        val tooltip get() = this@Tooltip
    }

    companion object {
        public const val UPDATE_MODE_SHOW = 0
        public const val UPDATE_MODE_HIDE = 1
        public const val UPDATE_MODE_REFRESH = 2
    }
}
