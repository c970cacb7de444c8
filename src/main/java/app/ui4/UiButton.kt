package app.ui4

import app.text2.FontStyle
import app.ui3.ContainerPart
import app.text2.TextField
import app.text2.TextFieldFactory
import i18n.Strings
import kotlin.math.max
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.Sized

/**
 * The stage's button: a skin behind an optional icon and label, laid out inside the paddings.
 * A press that is released over the button fires onClick with the button and calls onActivated;
 * every change between up and down fires onStateChange with the button. The style registry finds
 * its handler under the style name ("RsButton" unless set) and the instance name.
 */
open class UiButton : BaseControl() {
    @JvmField
    val onClick = EventDispatcher()

    @JvmField
    val onStateChange = EventDispatcher()

    private var state = STATE_UP
    private var myStyleName: String? = "RsButton"
    private var bounds: Bounds? = null
    private var fixedSize = false

    init {
        isInteractive = true
    }

    /**
     * Skin shown in every state unless a more specific one applies.
     */
    var upSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            updateSkin()
        }

    /**
     * Skin shown instead of upSkin while the button is disabled.
     */
    var disabledSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            updateSkin()
        }

    /**
     * Drawn above the skin while the button is selected (a ring round a toggled button).
     */
    var overlay: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            if (value != null) {
                value.isVisible = isSelected
                addChild(value)
            }
            invalidateLayout()
        }

    private var currentSkin: DisplayObject? = null

    var icon: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            if (value != null) addChild(value)
            applyColors()
            invalidateLayout()
        }

    var labelComponent: TextField? = null
        set(value) {
            if (field === value) return
            // A fresh label given over (a skin installs its own) takes the text the button already has.
            field?.let { removeChild(it); if (value != null && value.text.isEmpty()) value.text = it.text }
            field = value
            if (value != null) {
                fontStyle?.let { value.style = it }
                addChild(value)
            }
            applyColors()
            invalidateLayout()
        }

    var fontStyle: FontStyle? = null
        set(value) {
            if (field === value) return
            field = value
            if (value != null) labelComponent?.style = value
            // A text set before the button had its style (the theme gives it on the stage) shows now.
            if (value != null) pendingText?.let { pendingText = null; setText(it) }
            invalidateLayout()
        }

    private var pendingText: String? = null

    var topPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    var bottomPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    var leftPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    var rightPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    /**
     * The padding on the side where lines start: the left one, the right one in right-to-left
     * languages.
     */
    var startPadding: Float
        get() = if (Strings.isRtl) rightPadding else leftPadding
        set(value) {
            if (Strings.isRtl) rightPadding = value else leftPadding = value
        }

    var endPadding: Float
        get() = if (Strings.isRtl) leftPadding else rightPadding
        set(value) {
            if (Strings.isRtl) leftPadding = value else rightPadding = value
        }

    /**
     * Sets all four paddings; reads the top one.
     */
    var padding: Float
        get() = topPadding
        set(value) {
            topPadding = value
            bottomPadding = value
            leftPadding = value
            rightPadding = value
        }

    /**
     * Space between the icon and the label.
     */
    var iconGap = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    /**
     * ICON_ALIGN_START puts the icon before the label, ICON_ALIGN_TOP above it, ICON_ALIGN_END
     * after it.
     */
    var iconAlign = ICON_ALIGN_START
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    /**
     * ALIGN_START keeps the content at the start padding, ALIGN_CENTER centres it.
     */
    var horizontalAlign = ALIGN_CENTER
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    var isIconVisible = true
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    /**
     * When true, the icon is drawn flipped left to right (arrows in right-to-left languages).
     */
    var iconMirrored = false
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }

    /**
     * A back or forward arrow: its icon follows the reading direction, flipped in right-to-left
     * languages.
     */
    var useSkewPreset = false
        set(value) {
            field = value
            iconMirrored = value && Strings.isRtl
        }

    /**
     * Theme keys of the icon and label alpha and colour; null uses full alpha and lightColor.
     */
    var alphaKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            applyColors()
        }

    var colorKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            applyColors()
        }

    /**
     * Icon and label colour when no colorKey is set.
     */
    var lightColor = 0xffffff
        set(value) {
            if (field == value) return
            field = value
            applyColors()
        }

    var isToggleable = false

    var isSelected = false
        set(value) {
            if (field == value) return
            field = value
            overlay?.isVisible = value
            invalidateLayout()
        }

    fun getState(): Int = state

    override fun getStyleName(): String? = myStyleName

    open fun setStyleName(value: String?) {
        if (myStyleName == value) return
        myStyleName = value
    }

    fun getLabel(): TextField? = labelComponent

    /**
     * The label, created with the button's font style on first use.
     */
    fun ensureLabel(): TextField {
        labelComponent?.let { return it }
        val style = fontStyle ?: throw IllegalStateException("fontStyle is not set, control=$this")
        val label = TextFieldFactory.create(style)
        labelComponent = label
        return label
    }

    fun setText(text: String) {
        if (labelComponent == null && fontStyle == null) {
            pendingText = text
            return
        }
        ensureLabel().text = text
    }

    /**
     * The line on the stage that the skin compares the button's bottom edge with; see Bounds.
     */
    fun setBounds(value: Bounds?) {
        if (bounds === value) return
        bounds?.onChange?.remove(::onBoundsChange)
        bounds = value
        value?.onChange?.add(::onBoundsChange)
        updateSkinTheme()
    }

    /**
     * A fixed-size button keeps the size that its style's minimum gives, whatever its label and
     * icon measure.
     */
    fun setFixedSize(value: Boolean) {
        if (fixedSize == value) return
        fixedSize = value
        invalidateLayout()
    }

    /**
     * Called when a press is released over the button, after onClick.
     */
    protected open fun onActivated() {
    }

    /**
     * The activation key (D-pad centre, Enter) on a focused button clicks it.
     */
    override fun onActivateKey(event: PixiKeyEvent) {
        if (isWorldEnabled) click()
    }

    private fun onBoundsChange(value: Any?) {
        updateSkinTheme()
    }

    private fun setState(value: Int) {
        if (state == value) return
        state = value
        (currentSkin as? IPressable)?.isPressed = value == STATE_DOWN
        onStateChange.dispatch(this)
    }

    private fun click() {
        if (isToggleable) isSelected = !isSelected
        onClick.dispatch(this)
        onActivated()
    }

    override fun handleMotion(event: PixiEvent): Boolean {
        if (!isWorldEnabled) return super.handleMotion(event)
        when {
            event.isDown -> setState(STATE_DOWN)
            event.isMove -> {
                // Sliding off the button releases it without a click; sliding back presses again.
                if (state == STATE_DOWN && !isHit) setState(STATE_UP)
            }
            event.isUp -> {
                val wasDown = state == STATE_DOWN
                setState(STATE_UP)
                if (wasDown && isHit && !event.isCancelled) click()
            }
        }
        return super.handleMotion(event) || state == STATE_DOWN
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            super.isWorldEnabled = value
            updateSkin()
            applyColors()
        }

    override fun doStageAdded() {
        super.doStageAdded()
        applyColors()
        updateSkinTheme()
    }

    override fun doStageRemoved() {
        setState(STATE_UP)
        super.doStageRemoved()
    }

    override fun doDispose() {
        bounds?.onChange?.remove(::onBoundsChange)
        bounds = null
        super.doDispose()
    }

    private fun selectSkin(): DisplayObject? {
        val disabled = disabledSkin
        if (!isWorldEnabled && disabled != null) return disabled
        return upSkin
    }

    private fun updateSkin() {
        val skin = selectSkin()
        val old = currentSkin
        if (old === skin) return
        if (old != null) removeChild(old)
        currentSkin = skin
        if (skin != null) {
            if (skin is IPressable) skin.isPressed = state == STATE_DOWN
            // Index 0 keeps the skin behind the icon and label.
            addChildAt(skin, 0)
        }
        invalidateLayout()
    }

    /**
     * A pulse skin whose bottom edge reaches past the bounds line ignores the theme, so it stays
     * readable over the HUD.
     */
    private fun updateSkinTheme() {
        val skin = currentSkin as? PulseHighlight ?: return
        val line = bounds?.bottom ?: return
        if (stage == null) return
        skin.ignoreTheme = line != -1 && _worldTransform[5] + getHeight() > line
    }

    private fun applyColors() {
        val uiManager = stage?.uiManager
        var color = lightColor
        var alpha = 1f
        if (uiManager != null) {
            colorKey?.let { color = uiManager.getIntProperty(it) }
            alphaKey?.let { alpha = uiManager.getFloatProperty(it) }
        }
        // A disabled button shows its icon and label at half the alpha.
        if (!isWorldEnabled) alpha *= 0.5f
        icon?.let {
            it.color = color
            it.alpha = alpha
        }
        labelComponent?.let {
            it.setMultColor(color)
            it.alpha = alpha
        }
    }

    private fun sizeOf(dob: DisplayObject?): Pair<Float, Float> {
        if (dob == null || !dob.isVisible) return Pair(0f, 0f)
        if (dob is Sized) return Pair(dob.getWidth(), dob.getHeight())
        return Pair(0f, 0f)
    }

    override fun onValidate() {
        val icon = if (isIconVisible) this.icon else null
        this.icon?.isVisible = isIconVisible
        val label = labelComponent
        val (iconW, iconH) = sizeOf(icon)
        val (labelW, labelH) = sizeOf(label)
        val gap = if (icon != null && label != null && label.text.isNotEmpty()) iconGap else 0f

        // Content box: icon and label side by side, or the icon above the label.
        val contentW: Float
        val contentH: Float
        if (iconAlign == ICON_ALIGN_TOP) {
            contentW = max(iconW, labelW)
            contentH = iconH + gap + labelH
        } else {
            contentW = iconW + gap + labelW
            contentH = max(iconH, labelH)
        }
        val measuredW = max(contentW, contentWidth) + leftPadding + rightPadding
        val measuredH = max(contentH, contentHeight) + topPadding + bottomPadding
        if (fixedSize) {
            applySize(getMinWidth(), getMinHeight(), false)
        } else {
            applySize(measuredW, measuredH, false)
        }
        val w = getWidth()
        val h = getHeight()

        val innerW = w - leftPadding - rightPadding
        val innerH = h - topPadding - bottomPadding
        val rtl = Strings.isRtl
        var startX = if (horizontalAlign == ALIGN_START) 0f else (innerW - contentW) / 2
        startX += leftPadding
        if (horizontalAlign == ALIGN_START && rtl) startX = leftPadding + innerW - contentW
        val top = topPadding + (innerH - contentH) / 2

        if (iconAlign == ICON_ALIGN_TOP) {
            placeIcon(icon, startX + (contentW - iconW) / 2, top, iconW)
            label?.let {
                it.x = startX + (contentW - labelW) / 2
                it.y = top + iconH + gap
            }
        } else {
            // The icon goes on the start side (the right one in right-to-left languages), or on the
            // end side for ICON_ALIGN_END.
            val iconFirst = (iconAlign != ICON_ALIGN_END) != rtl
            val iconX = if (iconFirst) startX else startX + labelW + gap
            val labelX = if (iconFirst) startX + iconW + gap else startX
            placeIcon(icon, iconX, topPadding + (innerH - iconH) / 2, iconW)
            label?.let {
                it.x = labelX
                it.y = topPadding + (innerH - labelH) / 2
            }
        }

        currentSkin?.let {
            it.x = 0f
            it.y = 0f
            DisplayUtil.setSizeIfResizable(it, w, h)
            if (it is ContainerPart) it.updateLayout()
        }
        overlay?.let { DisplayUtil.setSizeIfResizable(it, w, h) }
        updateSkinTheme()
    }

    private fun placeIcon(icon: DisplayObject?, x: Float, y: Float, width: Float) {
        icon ?: return
        if (iconMirrored) {
            icon.scaleX = -1f
            icon.x = x + width
        } else {
            icon.scaleX = 1f
            icon.x = x
        }
        icon.y = y
    }

    companion object {
        const val STATE_UP = 1
        const val STATE_DOWN = 2

        const val ICON_ALIGN_START = 0
        const val ICON_ALIGN_TOP = 1
        const val ICON_ALIGN_END = 2

        const val ALIGN_START = 0
        const val ALIGN_CENTER = 1
    }
}
