/*
 * Wraps one content control, insets it by the four paddings, sizes itself to content plus padding
 * and keeps a state-dependent skin as child 0, behind the content. Skin and state setters only
 * mark the skin dirty and invalidate; the skin itself is swapped in onValidate or when currentSkin
 * is read. Content size changes re-invalidate the container through skinListener, except during
 * onValidate. Changes of source and world-transform updates set ignoreTheme on a PulseHighlight
 * default skin.
 */
package rs.lib.mp.ui

import app.ui4.BaseControl
import app.ui4.Bounds
import app.ui4.IPressable
import app.ui4.PulseHighlight
import app.ui3.ContainerPart
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import i18n.Strings

/**
 * A container with skinned visual part supporting various states. e.g. pressed, focused, etc
 *
 */
open class SkinnedContainer: BaseControl {
    /** Fires when a control in the container runs its action, with the view the action opens (null: none). */
    val onAction = EventDispatcher()

    /**
     * Swapping content moves the size listener from the old control to the new one; assigning the
     * same instance does nothing.
     */
    var content: BaseControl? = null
        set(value) {
            if (field === value) return
            val old = field
            if (old != null) {
                old.onSizeChanged.remove(skinListener)
                removeChild(old)
            }
            field = value
            if (value != null) {
                addChild(value)
                value.onSizeChanged.add(skinListener)
            }
            invalidate()
        }

    private var _currentSkin: DisplayObject? = null

    val currentSkin: DisplayObject?
        get() {
            if (isSkinDirty) updateCurrentSkin()
            return _currentSkin
        }

    var paddingTop = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var paddingBottom = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var paddingLeft = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var paddingRight = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * Returns true if skin needs update.
     */
    var isSkinDirty = false
        private set

    /**
     * True only inside onValidate; skinListener checks it so content resized by layout does not
     * queue another invalidation.
     */
    protected var layingOut = false

    /**
     * Skin used in any state other than specified.
     */
    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            isSkinDirty = true
            invalidate()
        }

    /** The skin of the normal (not pressed) state, the same as [defaultSkin]. */
    var upSkin: DisplayObject?
        get() = defaultSkin
        set(value) { defaultSkin = value }

    /** The background skin, the same as [defaultSkin]. */
    var backgroundSkin: DisplayObject?
        get() = defaultSkin
        set(value) { defaultSkin = value }

    /**
     * Skin used when container is in pressed state.
     */
    private var pressedSkin: DisplayObject? = null

    /**
     * Skin used when container is in focused state.
     */
    var focusedSkin: DisplayObject? = null
        set(value) {
            field = value
            isSkinDirty = true
            invalidate()
        }

    /**
     * When not null, its changes update the flag of an alpha default skin telling whether
     * the container reaches past the source's anchor.
     */
    var source: Bounds? = null
        set(value) {
            if (field === value) return
            val old = field
            if (old != null) old.onChange?.remove(sourceListener)
            field = value
            // The listener moves to the new source and updateAlpha runs at once; setting null only
            // detaches the listener and leaves ignoreTheme as it was.
            if (value != null) {
                value.onChange.add(sourceListener)
                updateAlpha()
            }
        }
    /**
     * Pressed state, passed on to the current skin when it is pressable.
     */
        open var isPressed = false
        set(value) {
            if (field == value) return
            field = value
            // Only the skin already shown gets the new state; invalidateSkin lets a later update
            // pick a different skin for that state.
            val skin = _currentSkin
            if (skin is IPressable) {
                skin.isPressed = value
            }
            this.invalidateSkin()
        }

    private val skinListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            if (layingOut) return
            this@SkinnedContainer.invalidate()
        }
    }

    private val sourceListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateAlpha()
        }
    }

    private val skinName = "RsSkinnedContainer"

    protected constructor() {
    }

    constructor(content: BaseControl?) {
        this.content = content
    }

    /**
     * In right-to-left text with edgeHitEnabled the start side is the right, so the value goes to
     * paddingRight; otherwise it goes to paddingLeft.
     */
    public fun setPaddingStart(value: Float) {
        if (edgeHitEnabled && Strings.isRtl) {
            paddingRight = value
        } else {
            paddingLeft = value
        }
    }

    public fun invalidateSkin() {
        isSkinDirty = true
        invalidate()
    }

    protected open fun layoutEmpty() {
    }

    /**
     * Later checks win: focusedSkin over pressedSkin over defaultSkin, and a null state skin falls
     * back to the earlier choice. Example: pressed and focused with only defaultSkin and
     * focusedSkin set gives focusedSkin.
     */
    protected open fun selectSkin(): DisplayObject? {
        var skin = defaultSkin
        if (isPressed) {
            val pressedSkin = this.pressedSkin
            if (pressedSkin != null) skin = pressedSkin
        }
        if (this.isFocused) {
            val focusedSkin = this.focusedSkin
            if (focusedSkin != null) skin = focusedSkin
        }
        return skin
    }


    protected fun updateCurrentSkin() {
        // The flag is cleared before the currentSkin getter below is read, so that read returns
        // _currentSkin without re-entering this method.
        isSkinDirty = false
        val skin = selectSkin()
        val old = currentSkin
        if (old === skin) return;
        if (old != null) {
            removeChild(old)
        }
        _currentSkin = skin;
        // The new skin is synced here because the isPressed setter only reaches the skin that was
        // shown when the state changed.
        if (skin is IPressable) {
            skin.isPressed = this.isPressed;
        }
        if (skin != null) {
            this.addChildAt(skin, 0)
        }
    }

    private fun updateAlpha() {
        val source = this.source ?: return
        val skin = this.defaultSkin
        // Only a PulseHighlight default skin with a non-zero normalAlphaOverride is touched;
        // anything else returns unchanged.
        if (skin !is PulseHighlight) return
        val alphaOverride = skin.normalAlphaOverride
        if (alphaOverride == 0f) return
        val anchor = source.anchorY
        val screenSpaceY = _worldTransform[5] + this.getHeight()
        // An anchorY of -1 always gives false; otherwise the flag is true when the value named
        // screenSpaceY passes the anchor. Example: anchor 500, transform value 480, height 40
        // gives 520, so true.
        skin.ignoreTheme = anchor != -1 && screenSpaceY > anchor
        return
    }


    override fun onValidate() {
        layingOut = true
        var expectedWidth = explicitWidth
        val expectedHeight = explicitHeight
        val content = this.content;
        if (content != null) {
            if (!expectedWidth.isNaN()) {
                // An explicit size reaches content minus padding, e.g. explicitWidth 200 with
                // paddings 10 and 10 gives 180; a NaN size leaves content to size itself.
                content.setWidth(expectedWidth - (paddingLeft + paddingRight))
            }
            if (!expectedHeight.isNaN()) {
                content.setHeight(expectedHeight - (paddingTop + paddingBottom))
            }
            content.validateLayout()
            content.x = paddingLeft
            content.y = paddingTop
            // The container's size is rebuilt from the content's validated size, so content that
            // ignores the set width still gets exact padding around it.
            expectedWidth = content.getWidth() + paddingLeft + paddingRight
            val expectedHeight2 = content.getHeight() + paddingTop + paddingBottom
            applySize(expectedWidth, expectedHeight2, false)
        } else {
            this.layoutEmpty()
        }
        if (this.isSkinDirty) updateCurrentSkin()
        val currentSkin = this.currentSkin
        if (currentSkin != null) {
            // With edgeHitEnabled in right-to-left text the skin is shifted left by the full
            // width; otherwise it starts at 0.
            currentSkin.x = if (this.edgeHitEnabled && Strings.isRtl) -expectedWidth else 0f
            DisplayUtil.setSizeIfResizable(currentSkin, this.layoutWidth, this.layoutHeight)
            if (currentSkin is ContainerPart) currentSkin.updateLayout()
        }
        layingOut = false
    }

    override fun getStyleName(): String {
        return skinName
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateAlpha()
    }

    override fun invalidate() {
        super.invalidate()
        // Invalidation is pushed down to content so its layout reruns together with the
        // container's.
        content?.invalidate()
    }

    override fun invalidateLayout() {
        super.invalidateLayout()
        // A layout change also forces skin reselection and resizing.
        invalidateSkin()
    }
}
