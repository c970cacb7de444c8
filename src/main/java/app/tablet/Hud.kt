package app.tablet

import app.ui4.BaseControl
import app.ui4.ScrollMotion
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.QuadShape
import yo.lib.mp.model.options.UiOptions

/**
 * The home screen's heads-up layer: the header, panels and buttons drawn over the landscape, on a
 * translucent background band. It is either expanded (shown) or collapsed; the choice is kept in
 * UiOptions.hud.isVisible, and every change is told to [onExpand] or [onCollapse] and to the
 * added [Listener]s.
 */
class Hud : BaseControl() {

    /** Told of every change of the expanded state, with the new state. */
    interface Listener {
        fun onChange(value: Boolean)
    }

    private val listeners = mutableListOf<Listener>()

    /** Dispatched when the hud expands. */
    val onExpand = EventDispatcher()

    /** The pages of the bar along the bottom inset, which the TV remote turns. */
    val bottomInsetBar = ScrollMotion()

    /** Dispatched when the hud collapses. */
    val onCollapse = EventDispatcher()

    private var expanded = true
    private var buttonsEnabled = true
    private var tutorialComplete = true
    private var topOffset = 0f
    private var backgroundHeight = 0f

    /** The rendering surface's height in pixels, as the window last reported it. */
    var surfaceHeight = 0
        private set

    /** The translucent band behind the hud's top part, the first child so it draws below the rest. */
    val background = QuadShape().apply {
        name = "hudBackground"
        setVertexRgbAlpha(0, 0x000000, 0.4f)
        setVertexRgbAlpha(1, 0x000000, 0.4f)
        setVertexRgbAlpha(2, 0x000000, 0f)
        setVertexRgbAlpha(3, 0x000000, 0f)
    }

    init {
        name = "hud"
        addChild(background)
    }

    fun isExpanded(): Boolean = expanded

    /** The same as [isExpanded]: the hud is open. */
    fun isOpen(): Boolean = expanded

    fun isCollapsed(): Boolean = !expanded

    fun setOpen(value: Boolean) = setExpanded(value)

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        background.isVisible = value
        invalidate()
        if (value) onExpand.fire(this) else onCollapse.fire(this)
        listeners.toList().forEach { it.onChange(value) }
    }

    fun expand() = setExpanded(true)

    fun collapse() {
        // The stored option is the source of truth; refreshVisibility applies it.
        UiOptions.hud.isVisible = false
        setExpanded(false)
    }

    /** Applies the stored option (UiOptions.hud.isVisible) to the hud. */
    fun refreshVisibility() {
        setExpanded(UiOptions.hud.isVisible)
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * The hud's buttons work only while this is true and the tutorial is complete; a disabled hud
     * ignores touches.
     */
    fun setButtonsEnabled(value: Boolean) {
        if (buttonsEnabled == value) return
        buttonsEnabled = value
        updateInteractive()
    }

    fun setTutorialComplete(value: Boolean) {
        if (tutorialComplete == value) return
        tutorialComplete = value
        updateInteractive()
    }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
            super.isEnabled = value
            updateInteractive()
        }

    private fun updateInteractive() {
        isInteractive = isEnabled && buttonsEnabled && tutorialComplete
    }

    /** The background band's height, from the hud's top edge. */
    fun setBackgroundHeight(height: Number) {
        val h = height.toFloat()
        if (backgroundHeight == h) return
        backgroundHeight = h
        invalidate()
    }

    /** How far the hud's content starts below the stage's top edge (the header's inset). */
    fun setTopOffset(value: Float) {
        if (topOffset == value) return
        topOffset = value
        invalidate()
    }

    fun setSurfaceHeight(height: Int) {
        if (surfaceHeight == height) return
        surfaceHeight = height
        invalidate()
    }

    override fun onValidate() {
        super.onValidate()
        background.x = 0f
        background.y = -topOffset
        background.width = width
        background.height = maxOf(0f, backgroundHeight + topOffset)
    }
}
